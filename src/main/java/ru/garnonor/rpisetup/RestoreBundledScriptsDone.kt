package ru.garnonor.rpisetup

/** Завершение восстановления эталонных скриптов. */
fun restoreBundledScriptsDone(model: AppViewModel) {
    // Clears scriptsBusy once the restore has finished.
    model.scriptsBusy = false
}
