/*
 * Forwards an inspected device's id, profile and optional queue to the owner's accept method,
 * which runs inside the owner's scope.
 */
package ru.garnonor.rpisetup

import org.json.JSONObject

// AcceptInspected принимает проверенный профиль
internal class AcceptInspected(
    private val owner: PulseController,
    private val id: String?,
    private val profile: JSONObject,
    private val queue: JSONObject?
) {
    suspend operator fun invoke() {
        with(owner) {
            // The id!! assertion throws NullPointerException when id is null, so accept is never
            // reached in that case.
            accept(
                id!!,
                profile,
                queue
            )
        }
    }
}
