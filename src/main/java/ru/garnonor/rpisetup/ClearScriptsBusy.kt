package ru.garnonor.rpisetup

/** Clears the scripts busy flag after a Forgejo connection check. */
internal suspend fun clearScriptsBusy(model: AppViewModel) {
    // No result is passed in, so the flag clears whatever the outcome.
    model.scriptsBusy = false
}
