/*
 * Restores the probe host, the last probe JSON and, for a saved device id, the editor's profile
 * and queue. Any exception, such as malformed stored JSON, becomes a failed Result, and fields
 * assigned before it stay set.
 */
package ru.garnonor.rpisetup

import org.json.JSONObject

// LoadPreferences читает сохранённый сетевой кэш устройства
internal class LoadPreferences(
    private val owner: PulseController,
) {
    suspend operator fun invoke(): Result<Unit> {
        return runCatching {
            with(owner) {
                probeHost = preferences.getString("network-host", "").orEmpty()

                probe = preferences.getString("network-probe", null)?.let(::JSONObject)

                val id = preferences.getString("network-id", "").orEmpty()
                // профиль и очередь читаются только при известном устройстве
                if (id.isNotEmpty()) {
                    // A missing profile falls back to an empty object, and a missing queue is
                    // passed as null.
                    editor = editor.accept(
                        id,
                        JSONObject(preferences.getString("network-profile", "{}")!!),
                        preferences.getString("network-queue", null)?.let(::JSONObject)
                    )
                }
            }
        }
    }
}
