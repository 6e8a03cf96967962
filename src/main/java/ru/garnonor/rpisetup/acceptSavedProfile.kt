/*
 * Accepts a saved snapshot's device id and profile with the people returned by saving.
 */
package ru.garnonor.rpisetup

import org.json.JSONObject

import ru.garnonor.rpisetup.pulse.ProfileEditor

fun PulseController.acceptSavedProfile(snapshot: ProfileEditor, people: JSONObject) {
    accept(snapshot.deviceId, snapshot.profile, people)
}
