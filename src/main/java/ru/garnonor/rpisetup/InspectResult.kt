/*
 * Applies a device probe JSON to the controller. It stores the probe, resets editing state when
 * the serial differs, derives WAN/LAN options, then persists the network cache.
 */
package ru.garnonor.rpisetup

import org.json.JSONObject
import ru.garnonor.rpisetup.pulse.ProfileEditor
import ru.garnonor.rpisetup.pulse.PulseOptions

// InspectResult принимает состояние устройства
internal class InspectResult(
    private val owner: PulseController,
    private val value: JSONObject
) {
    suspend operator fun invoke() {
        with(owner) {
            probe = value

            // A different serial means another device, so the profile editor and the row being
            // edited are discarded.
            if (editor.deviceId != value.optString("serial")) {
                editor = ProfileEditor()
                rowEdit = null
            }

            // With a network object, a JSON null lan_interface comes back from optString as
            // "null", which is mapped to blank with withLan false. Without one, only wan changes,
            // keeping the old value when empty.
            options = value
                .optJSONObject("network")
                ?.let { network ->
                    options.copy(
                        wan = network.getString("wan_interface"),
                        lan = network.optString("lan_interface").takeUnless { it == "null" }.orEmpty(),
                        withLan = !network.isNull("lan_interface")
                    )
                }
                ?: options.copy(
                    wan = value.optString("wan").ifEmpty { options.wan }
                )

            // Called last so the cache holds the freshly derived options.
            saveNetworkCache()
        }
    }
}
