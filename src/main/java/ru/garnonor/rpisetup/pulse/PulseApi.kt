/*
 * Wraps a JSON HTTP API at a fixed base URL, with a cookie-based session. login, restore and
 * refresh each fetch the user profile, set the install and network permissions from its role, and
 * save the cookies and username to the optional store. Every call goes through request, which
 * refuses redirects, clears the session on 401, turns error codes into messages, caps bodies at 1
 * MiB and parses JSON. saveRows needs canManageNetwork, which only a successful login, restore or
 * refresh sets.
 */
package ru.garnonor.rpisetup.pulse

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class PulseApi(private val store: PulseStore?, private val base: String = "https://pulse.example:8000/api") {
    private val cookies = PulseCookies()
    /**
     * Redirects are not followed, so request can reject them as errors. Automatic retries are off,
     * so a failed POST is never silently sent twice.
     */
    private val http = OkHttpClient.Builder().cookieJar(cookies).followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).connectTimeout(12, TimeUnit.SECONDS).readTimeout(45, TimeUnit.SECONDS).callTimeout(45, TimeUnit.SECONDS).build()
    var username = ""; private set
    var canInstall = false; private set
    var canManageNetwork = false; private set
    /**
     * Any role other than the three listed throws. admin and superadmin get both rights. A client
     * gets a right only when its flag is exactly Boolean true.
     */
    private fun role(profile: JSONObject) { val value = profile.optString("role"); require(value in setOf("admin","superadmin","client")) { "Учётная запись не имеет доступа к RPIPulse" }; canInstall = value in setOf("admin", "superadmin") || profile.opt("can_install_rpi") == true; canManageNetwork = value in setOf("admin","superadmin") || profile.opt("can_manage_rpi_network") == true }
    private fun persist() = store?.saveJson("session", JSONObject().put("origin", base).put("username", username).put("cookies", cookies.json()))
    /**
     * Cookies are cleared first so no earlier session mixes in. If the role is refused, the server
     * session is ended as far as possible and local state is wiped before rethrowing.
     */
    fun login(user: String, password: String) { cookies.clear(); username = ""; request("POST", "/auth/login/", JSONObject().put("username", user.trim()).put("password", password)); val profile = request("GET", "/users/me/"); try { role(profile) } catch (e: Exception) { runCatching { logout() }; cookies.clear(); store?.delete("session"); throw e }; username = profile.optString("username", user.trim()); persist() }
    /**
     * A saved session is reused only for the same base. If refresh fails, the username is reset,
     * but the restored cookies stay in the jar.
     */
    fun restore() { val saved = store?.json("session") ?: return; require(saved.getString("origin") == base) { "Сессия принадлежит другому серверу" }; cookies.restore(saved.getJSONArray("cookies")); username = saved.getString("username"); try { refresh() } catch (e: Exception) { username = ""; throw e } }
    fun refresh() { request("POST", "/auth/refresh/", JSONObject()); val profile = request("GET", "/users/me/"); try { role(profile) } catch (e: Exception) { cookies.clear(); username = ""; store?.delete("session"); throw e }; username = profile.optString("username", username); persist() }
    /**
     * The finally block drops local state even when the logout request itself fails.
     */
    fun logout() { try { request("POST", "/auth/logout/", JSONObject()) } finally { cookies.clear(); username = ""; store?.delete("session") } }

    internal fun request(method: String, path: String, body: JSONObject? = null): JSONObject {
        // A single leading slash keeps base + path on the same host. "//x" is refused.
        require(path.startsWith("/") && !path.startsWith("//"))
        val request = Request.Builder().url(base + path).header("Accept", "application/json").method(method, body?.toString()?.toRequestBody("application/json".toMediaType())).build()
        try {
        http.newCall(request).execute().use { response ->
            if (response.code == 401) { username = ""; cookies.clear(); store?.delete("session") }
            if (response.code in 300..399) error("Перенаправление API запрещено")
            if (response.code == 409) {
                // peekBody reads at most 8192 bytes without consuming the body. A non-blank
                // detail.message is stripped of control characters and cut to 400 characters.
                val detail = runCatching { JSONObject(response.peekBody(8192).string()).optJSONObject("detail") }.getOrNull()
                detail?.optString("message")?.takeIf { it.isNotBlank() }?.let { message -> error("Конфликт: ${message.filter { !it.isISOControl() }.take(400)}") }
            }
            if (!response.isSuccessful) error(when (response.code) { 401 -> "Сессия отозвана или истекла. Войдите снова."; 403 -> "Недостаточно прав или устройство принадлежит другому пользователю."; 409 -> "Конфликт устройства или параметров. Существующая конфигурация не заменена."; 503 -> "Сервис установки временно недоступен (HTTP 503)."; else -> "RPIPulse отклонил запрос (HTTP ${response.code})." })
            // Saving after each success stores any cookies the server rotated.
            if (username.isNotEmpty()) persist()
            if (response.code == 204) return JSONObject()
            // Reads only until the limit is passed, so an oversized body is rejected below without being read whole
            val bytes = response.body?.byteStream()?.use { source ->
                val buffer = ByteArrayOutputStream(); val chunk = ByteArray(8192)
                // The loop ends once more than 1048576 bytes are buffered, so at most one chunk
                // past the limit is read before the check below.
                while (buffer.size() <= 1048576) {
                    val read = source.read(chunk); if (read < 0) break; buffer.write(chunk, 0, read)
                }
                buffer.toByteArray()
            } ?: ByteArray(0)
            require(bytes.size <= 1048576) { "Ответ API слишком большой" }
            // A literal null body becomes an empty object. The raw bytes are zeroed after parsing.
            return try { val text = String(bytes, Charsets.UTF_8); if (text.trim() == "null") JSONObject() else JSONObject(text) } catch (e: Exception) { error("Некорректный JSON в ответе API; исход запроса неизвестен") } finally { bytes.fill(0) }
        }
        } catch (e: IOException) {
            // Timeouts are IOExceptions too, so they end up here.
            error("Ответ RPIPulse не получен. Исход запроса неизвестен; выдача адреса автоматически не повторяется.")
        }
    }
    fun enroll(request: JSONObject): JSONObject = this.request("POST", "/rpi-setup/enrollment/", request).also { store?.saveJson("enrollment-response", it) }
    fun cancel(token: String) { request("POST", "/rpi-setup/enrollment/cancel/", JSONObject().put("token", token)) }
    /**
     * HttpUrl is used only to percent-encode the key and IP into the query string.
     */
    private fun identityPath(endpoint: String, key: String, ip: String) = "/rpi-setup/$endpoint/?${"$base/rpi-setup/$endpoint/".toHttpUrl().newBuilder().addQueryParameter("public_key", key).addQueryParameter("wg_ip", ip).build().encodedQuery}"
    fun bootstrap(key: String, ip: String) = request("GET", identityPath("bootstrap", key, ip))
    fun submit(job: JSONObject): JSONObject {
        val response = request("POST", "/rpi-setup/jobs/", job)
        return PulseContract.job(response, job)
    }
    /**
     * The public key and wg_ip of the submitted job identify it when polling.
     */
    fun job(job: JSONObject) = PulseContract.job(request("GET", identityPath("jobs", job.getString("public_key"), job.getString("wg_ip"))), job)
    /**
     * Exactly 16 hex characters, so the id goes into the path without escaping.
     */
    private fun device(id: String) { require(id.matches(Regex("[0-9a-fA-F]{16}"))) }
    fun profile(id: String): JSONObject { device(id); return request("GET", "/rpi/$id/lan-profile/") }
    /**
     * Returns null when the reply has no revision.
     */
    fun queue(id: String): JSONObject? { device(id); return request("GET", "/rpi/$id/virtual-subnets/").takeIf { it.has("revision") } }
    /**
     * Checked locally from the last role check, before any request is sent.
     */
    fun saveRows(id: String, rows: List<NetworkRow>): JSONObject { device(id); check(canManageNetwork) { "Нет разрешения на изменение сети платы" }; return request("POST", "/rpi/$id/virtual-subnets/", JSONObject().put("rows", org.json.JSONArray(rows.map(NetworkRow::json)))) }
}
