package ru.garnonor.rpisetup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Marks [AppViewModel.taskStatus] as idle in the finally path after apply, regardless of how
 * the coroutine body completed. Runs on [Dispatchers.Main].
 */
internal suspend fun setTaskStatusIdle(model: AppViewModel) = withContext(Dispatchers.Main) {
    // Always written on Main, whatever dispatcher the apply ran on.
    model.taskStatus = TaskStatus.IDLE
}
