package ru.garnonor.rpisetup

/** Сбрасывает статус SSH-задачи и текущий выполняемый скрипт. */
internal suspend fun AppViewModel.finishSshTask() {
    // Both are cleared together, so no script shows as running once idle.
    taskStatus = TaskStatus.IDLE
    cmdRunningScript = null
}
