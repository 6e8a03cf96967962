/*
 * Saves the editor's proposed rows and applies the result on the main dispatcher.
 */
package ru.garnonor.rpisetup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.garnonor.rpisetup.pulse.ProfileEditor

suspend fun PulseController.persistProfile(
    snapshot: ProfileEditor,
    numbers: List<Int>,
    aliases: List<String>,
) {
    // The proposed rows are built once and saved once.
    val proposed = snapshot.proposed(numbers, aliases)
    // Refresh runs before saveRows, so the save uses the API's refreshed state.
    api.refresh()
    val people = api.saveRows(snapshot.deviceId, proposed)
    // UI-facing state changes only after the save returns.
    withContext(Dispatchers.Main) { acceptSavedProfile(snapshot, people) }
}
