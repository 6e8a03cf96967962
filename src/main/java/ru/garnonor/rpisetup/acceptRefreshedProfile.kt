/*
 * Passes a refreshed profile and optional people JSON straight to accept.
 */
package ru.garnonor.rpisetup

import org.json.JSONObject

fun PulseController.acceptRefreshedProfile(id: String, fresh: JSONObject, people: JSONObject?) {
    accept(id, fresh, people)
}
