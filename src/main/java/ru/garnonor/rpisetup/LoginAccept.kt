/*
 * Passes the id, profile and optional queue received after login to the owner's accept method;
 * here the id's type is non-null.
 */
package ru.garnonor.rpisetup

import org.json.JSONObject

// LoginAccept принимает профиль после входа
internal class LoginAccept(
    private val owner: PulseController,
    private val id: String,
    private val profile: JSONObject,
    private val queue: JSONObject?
) {
    suspend operator fun invoke() {
        with(owner) {
            accept(
                id,
                profile,
                queue
            )
        }
    }
}
