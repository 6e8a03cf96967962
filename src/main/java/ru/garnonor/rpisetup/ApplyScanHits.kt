package ru.garnonor.rpisetup

import ru.garnonor.rpisetup.scan.ScanHit

/** Добавляет найденные устройства в список и сортирует его по рангу. */
internal suspend fun AppViewModel.applyScanHits(hits: List<ScanHit>) {
    for (h in hits) addHit(h)
    // Sorting is skipped for an empty or single-entry list.
    if (scanResults.size > 1) scanResults.sortBy { it.rank() }
    taskStatus = TaskStatus.IDLE
    log.info("Выберите хост и нажмите «Подключиться»")
}
