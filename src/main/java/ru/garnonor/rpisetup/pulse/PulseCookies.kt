/*
 * Holds OkHttp cookies in one shared in-memory list, and every method is synchronized on the
 * instance. json and restore round-trip that list through the same field names for persistence.
 */
package ru.garnonor.rpisetup.pulse

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

class PulseCookies : CookieJar {
    private val cookies = mutableListOf<Cookie>()
    @Synchronized override fun saveFromResponse(url: HttpUrl, incoming: List<Cookie>) {
        incoming.forEach { cookie ->
            cookies.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path }
            if (cookie.expiresAt > System.currentTimeMillis()) cookies += cookie
        }
    }
    /**
     * Expired cookies can stay in the list but are never sent.
     */
    @Synchronized override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies.filter { it.expiresAt > System.currentTimeMillis() && it.matches(url) }
    @Synchronized fun clear() = cookies.clear()
    /**
     * Expired cookies are written too, since nothing filters them out.
     */
    @Synchronized fun json(): JSONArray = JSONArray().also { array -> cookies.forEach { cookie -> array.put(JSONObject().put("name", cookie.name).put("value", cookie.value).put("domain", cookie.domain).put("path", cookie.path).put("expires", cookie.expiresAt).put("secure", cookie.secure).put("httpOnly", cookie.httpOnly).put("hostOnly", cookie.hostOnly)) } }
    @Synchronized fun restore(array: JSONArray) {
        // The list is cleared first, so a missing key throws partway through and leaves only the
        // cookies read before it.
        cookies.clear()
        repeat(array.length()) { index ->
            val item = array.getJSONObject(index)
            val builder = Cookie.Builder().name(item.getString("name")).value(item.getString("value")).path(item.getString("path")).expiresAt(item.getLong("expires"))
            // hostOnly chooses between hostOnlyDomain and domain, so a restored cookie matches the
            // same hosts as before.
            if (item.getBoolean("hostOnly")) builder.hostOnlyDomain(item.getString("domain")) else builder.domain(item.getString("domain"))
            if (item.getBoolean("secure")) builder.secure()
            if (item.getBoolean("httpOnly")) builder.httpOnly()
            cookies += builder.build()
        }
    }
}
