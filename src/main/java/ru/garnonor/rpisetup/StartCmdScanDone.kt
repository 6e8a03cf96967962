package ru.garnonor.rpisetup

/**
 * Replaces the model's script list with the scan results, marks the scan as done and logs the
 * count.
 */
fun startCmdScanDone(model: AppViewModel, found: List<String>) {
    model.cmdScripts.clear(); model.cmdScripts.addAll(found)
    model.cmdScannedOnce = true; model.log.info("Найдено скриптов: ${found.size}")
}
