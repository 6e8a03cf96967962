package ru.garnonor.rpisetup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The finishing touch of every update branch: clears the busy flag on the main thread.
internal suspend fun AppViewModel.downloadAppUpdateFinished() {
    // Written on Main regardless of the caller's dispatcher.
    withContext(Dispatchers.Main) {
        updateBusy = false
    }
}
