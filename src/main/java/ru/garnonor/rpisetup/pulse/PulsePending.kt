package ru.garnonor.rpisetup.pulse

import org.json.JSONObject

/**
 * The installation record of one board, kept in [PulseStore] as "installation": the board's
 * address, the request sent for enrollment, the key and VPN address it was given, the expiry of
 * the reservation, the RPIPulse job and the [stage] reached (see pulseStage).
 */
class PulsePending(val json: JSONObject) {
    var stage: String
        get() = json.getString("stage")
        set(value) { json.put("stage", value) }
    val host: String get() = json.getString("host")
    val request: JSONObject get() = json.getJSONObject("request")
    val deviceId: String get() = json.getString("device_id")
    val publicKey: String get() = json.getString("public_key")
    val wgIp: String get() = json.optString("wg_ip")
    val job: JSONObject? get() = json.optJSONObject("job")
    val expired: Boolean get() = json.getLong("expires_at") <= System.currentTimeMillis()

    /** A submitted job whose result is not known to be applied yet. */
    val watchesJob: Boolean get() = job != null && stage in setOf("job-submitted", "job-unknown", "installing")

    /** An address reservation that has not been used for a VPN yet and has not expired. */
    val canCancel: Boolean get() = stage in setOf("enrolled", "enrollment-invalid") && !expired

    fun copy() = PulsePending(JSONObject(json.toString()))
}
