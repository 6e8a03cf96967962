package ru.garnonor.rpisetup

/**
 * Marks the latest relay version as unavailable by showing a Russian "Git unavailable" phrase.
 */
internal suspend fun setLatestRelayUnavailable(model: AppViewModel) {
    // The same field holds either a version or this display text.
    model.latestRelayVersion = "Git недоступен"
}
