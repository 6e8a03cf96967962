package ru.garnonor.rpisetup

/** Clears the software update busy flag after an update check. */
internal suspend fun clearUpdateBusy(model: AppViewModel) {
    // No result is passed in, so the flag clears whatever the outcome.
    model.updateBusy = false
}
