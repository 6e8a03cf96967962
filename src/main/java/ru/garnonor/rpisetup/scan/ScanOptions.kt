package ru.garnonor.rpisetup.scan

/** Параметры сканирования. */
data class ScanOptions(
    val ports: List<Int> = listOf(22),
    val deepProbe: Boolean = false,
    val username: String = "",
    val password: String = "",
    val connectTimeoutMs: Int = 300,
    val concurrency: Int = 160,
    val sweepSubnets: Boolean = true,
    val stopOnFirstPi: Boolean = false,
    val extraTargets: String = "",
)
