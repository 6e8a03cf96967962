package ru.garnonor.rpisetup

/** Сбрасывает статус фоновой задачи сканирования. */
internal suspend fun AppViewModel.resetScanTaskStatus() {
    // Only the status is reset; found hosts stay in the list.
    taskStatus = TaskStatus.IDLE
}
