package ru.garnonor.rpisetup

import ru.garnonor.rpisetup.scan.ScanHit

/** Добавляет один найденный хост в список результатов. */
internal suspend fun AppViewModel.addScanHit(h: ScanHit) {
    // Unlike applyScanHits, this neither sorts the list nor changes task status.
    addHit(h)
}
