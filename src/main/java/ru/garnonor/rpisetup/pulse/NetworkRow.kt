/*
 * Converts network mapping rows between JSON and NetworkRow values; json writes an absent virtual
 * network as JSON null, which from reads back as null.
 */
package ru.garnonor.rpisetup.pulse

import org.json.JSONArray
import org.json.JSONObject

data class NetworkRow(val realNet: String, val lanIp: String, val virtualNet: String? = null) {
    val subnet: Int get() = Subnets.number(realNet)

    fun json(): JSONObject = JSONObject().put("real_net", realNet).put("lan_ip", lanIp).put("virtual_net", virtualNet ?: JSONObject.NULL)

    companion object {
        // A blank or literal "null" virtual_net becomes null; a missing real_net or lan_ip makes
        // getString throw.
        fun from(j: JSONObject) = NetworkRow(j.getString("real_net"), j.getString("lan_ip"), j.optString("virtual_net").takeIf { it.isNotBlank() && it != "null" })
    }
}

fun networkRows(array: JSONArray): List<NetworkRow> = (0 until array.length()).map { NetworkRow.from(array.getJSONObject(it)) }
