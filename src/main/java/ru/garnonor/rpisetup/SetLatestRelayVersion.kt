package ru.garnonor.rpisetup

/**
 * Sets [AppViewModel.latestRelayVersion] to the given relay version string.
 */
internal suspend fun setLatestRelayVersion(model: AppViewModel, version: String) {
    // Writes on the caller's dispatcher, with no switch to Main here.
    model.latestRelayVersion = version
}
