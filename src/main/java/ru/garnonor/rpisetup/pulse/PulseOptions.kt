package ru.garnonor.rpisetup.pulse

import org.json.JSONArray
import org.json.JSONObject

/**
 * VPN tab choices: the account name, the board's Internet (wan) and device (lan) interfaces, the
 * paper subnets S (192.168.S.0/24) and the subnet templates of the two papers.
 */
data class PulseOptions(
    val username: String = "",
    val wan: String = "eth0",
    val lan: String = "",
    val withLan: Boolean = false,
    val subnets: String = "",
    val edited: Boolean = false,
    val analogTemplate: String = "13, 14",
    val digitalTemplate: String = "1, 15",
    val ledChecks: Boolean = false,
) {
    fun json(): JSONObject = JSONObject().put("username", username).put("wan", wan).put("lan", lan)
        .put("with_lan", withLan).put("subnets", subnets).put("edited", edited)
        .put("analog_template", analogTemplate).put("digital_template", digitalTemplate).put("led_checks", ledChecks)

    /** The install request for [publicKey]; throws when the interfaces or subnets are not usable. */
    fun request(publicKey: String): JSONObject {
        require(wan.isNotBlank()) { "Выберите интерфейс Интернета" }
        require(!withLan || (lan.isNotBlank() && lan != wan)) { "Интерфейс устройств должен отличаться от интерфейса Интернета" }
        val numbers = if (withLan) Subnets.numbers(subnets) else emptyList()
        require(!withLan || numbers.isNotEmpty()) { "Укажите подсети устройств" }
        return JSONObject().put("public_key", publicKey).put("internet_iface", wan)
            .apply { if (withLan) put("lan_interface", lan) }
            .put("subnets", JSONArray(numbers.map { "192.168.$it.0/24" }))
            .put("led_checks", ledChecks)
    }

    companion object {
        fun from(j: JSONObject) = PulseOptions().let { d ->
            PulseOptions(
                j.optString("username", d.username), j.optString("wan", d.wan), j.optString("lan", d.lan),
                j.optBoolean("with_lan", d.withLan), j.optString("subnets", d.subnets), j.optBoolean("edited", d.edited),
                j.optString("analog_template", d.analogTemplate), j.optString("digital_template", d.digitalTemplate),
                j.optBoolean("led_checks", d.ledChecks),
            )
        }
    }
}
