/*
 * Checks VPN enrollment data from the server and from the user. Each function either passes or
 * returns the checked value, or fails through require with an IllegalArgumentException that
 * carries a Russian message. enrollmentAddress and expiry pull one address and one deadline out of
 * an enrollment reply. job and network check that a later server reply matches the pending
 * request.
 */
package ru.garnonor.rpisetup.pulse

import java.time.Instant
import java.util.Base64
import org.json.JSONObject

object PulseContract {
    const val BASE = "https://pulse.example:8000/api"
    const val WG_API = "https://pulse.example:8443"
    const val WEBSITE = "https://pulse.example"

    /**
     * Passes only text that Base64-decodes to exactly 32 bytes; a decode error becomes false
     * through runCatching, so malformed text fails the same require.
     */
    fun key(key: String) { require(runCatching { Base64.getDecoder().decode(key).size == 32 }.getOrDefault(false)) { "Неверный публичный ключ WireGuard" } }
    fun wgIp(ip: String) {
        val p = ip.split('.').map { it.toIntOrNull() ?: -1 }
        require(p.size == 4 && p[0] == 10 && p[1] == 0 && p[2] in 100..254 && p[3] in 2..254) { "WG-IP вне диапазона установки" }
    }

    fun enrollmentAddress(j: JSONObject): String {
        val profile = j.optJSONObject("profile") ?: JSONObject()
        val values = sequenceOf(j.optString("wg_ip"), profile.optString("wg_ip"), profile.optString("vpn_ip"))
            .filter { it.isNotBlank() && it != "null" }.map { it.substringBefore('/') }.toMutableList()
        if (profile.has("group_id") && profile.has("node_id")) values += "10.0.${profile.getInt("group_id")}.${profile.getInt("node_id")}"
        require(values.isNotEmpty()) { "Ответ enrollment не содержит выделенный адрес" }
        values.forEach(::wgIp)
        require(values.distinct().size == 1) { "Адреса enrollment противоречат друг другу" }
        return values.first()
    }
    fun expiry(j: JSONObject): Long {
        val value = j.opt("expires_at")
        val seconds = (value as? Number)?.toDouble()
        // Only a JSON number passes, so a numeric string fails; toLong later drops any fraction.
        require(seconds != null && seconds.isFinite() && seconds > 0.0 && seconds < 253_402_300_800.0) { "Срок действия должен быть числом секунд Unix" }
        val instant = Instant.ofEpochSecond(seconds.toLong()); require(instant.isAfter(Instant.now())) { "Временное разрешение истекло" }
        // 1700000000.9 seconds becomes 1700000000000 milliseconds.
        return instant.toEpochMilli()
    }

    /**
     * Returns the same object unchanged once device_id and wg_ip match the request, status is 1 to
     * 64 letters, digits, underscores or hyphens, and job_id exists.
     */
    fun job(j: JSONObject, request: JSONObject): JSONObject { require(j.getString("device_id") == request.getString("device_id") && j.getString("wg_ip") == request.getString("wg_ip")) { "Задача принадлежит другому устройству" }; val state = j.getString("status"); require(state.matches(Regex("[A-Za-z0-9_-]{1,64}")) && j.has("job_id")) { "Неверный статус задачи" }; return j }

    fun network(live: JSONObject, pending: PulsePending): JSONObject {
        val n = live.getJSONObject("network"); val r = pending.request
        require(live.getString("public_key") == pending.publicKey && live.getJSONArray("addresses").strings().contains(pending.wgIp) && live.getBoolean("handshake")) { "Ключ, WG-IP или handshake не совпали" }
        // opt makes an absent lan_interface on both sides count as a match.
        require(n.getInt("version") == 1 && n.getString("wan_interface") == r.getString("internet_iface") && n.opt("lan_interface") == r.opt("lan_interface")) { "Роли WAN/LAN не совпали с заявкой" }
        val expected = r.getJSONArray("subnets").strings().toSet(); val actualList = n.getJSONArray("lan_addresses").strings().map { val m = Regex("192\\.168\\.(0|[1-9][0-9]{0,2})\\.([1-9][0-9]{0,2})/24").matchEntire(it); require(m != null && m.groupValues[1].toInt() <= 255 && m.groupValues[2].toInt() <= 254) { "Неверный LAN alias" }; "192.168.${m.groupValues[1]}.0/24" }
        require(actualList.toSet() == expected && actualList.size == expected.size) { "Подтверждены не все LAN-подсети" }; return n
    }
}
