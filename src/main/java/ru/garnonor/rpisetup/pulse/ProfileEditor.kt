/*
 * Holds an immutable snapshot of a device's profile and server queue entry, replaced through
 * accept, and builds proposed network rows from chosen subnet numbers. proposed reuses the rows
 * loaded by the last accept, and status turns the queue's status text into a label.
 */
package ru.garnonor.rpisetup.pulse

import org.json.JSONObject

data class ProfileEditor(
    val deviceId: String = "", val profile: JSONObject = JSONObject(),
    val queue: JSONObject? = null, val revision: Long = 0, val rows: List<NetworkRow> = emptyList(),
) {
    fun accept(id: String, p: JSONObject, q: JSONObject?): ProfileEditor {
        // The id must be exactly 16 hex digits, or require throws IllegalArgumentException.
        require(id.matches(Regex("[0-9a-fA-F]{16}")))
        if (q != null && q.getString("device_id") != id) throw IllegalArgumentException("Профиль другой платы")
        val rev = q?.getLong("revision") ?: 0L
        // An older revision for the same device does not replace the current state
        if (deviceId == id && rev < revision) return this
        // Rows come from the queue's rows first, then the profile's mappings, and otherwise an
        // empty list.
        val server = q?.optJSONArray("rows")?.let(::networkRows) ?: p.optJSONArray("mappings")?.let(::networkRows) ?: emptyList()
        return copy(deviceId = id, profile = p, queue = q, revision = rev, rows = server)
    }

    fun proposed(values: List<Int>, aliases: List<String>): List<NetworkRow> {
        // Subnet numbers must be unique, with no more than 16 of them.
        require(values.distinct().size == values.size && values.size <= 16)
        val lanLocals = rows.map { it.lanIp }
        // Host parts of known 192.168.x.y/24 addresses; a new row needs exactly one
        val candidates = (aliases + lanLocals).mapNotNull { Regex("192\\.168\\.\\d{1,3}\\.(\\d{1,3})/24").matchEntire(it)?.groupValues?.get(1)?.toInt() }.filter { it in 1..254 }.distinct()
        return values.map { value -> rows.firstOrNull { it.subnet == value } ?: NetworkRow("192.168.$value.0/24", candidates.singleOrNull()?.let { "192.168.$value.$it/24" } ?: throw IllegalArgumentException("Нет однозначного LAN-адреса в metadata. Уточните профиль на сайте RPIPulse; адрес не угадан по WG-IP")) }
    }

    val status get() = when (queue?.optString("status")) {
        "queued", "waiting_access" -> "Сохранено, ожидает подключения"
        "applied" -> "Применено"
        "error" -> "Ошибка применения — профиль сохранён"
        else -> "Текущий профиль"
    }
}
