package ru.garnonor.rpisetup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Stores the device's relay version on the main thread.
internal suspend fun AppViewModel.applyRelayVersion(version: String?) {
    // A null version is stored as is, replacing the previous one.
    withContext(Dispatchers.Main) {
        deviceRelayVersion = version
    }
}
