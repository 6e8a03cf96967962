package ru.garnonor.rpisetup.core

/**
 * Immutable settings; change them with copy(). The default port 22 is also the first entry of
 * scanPorts.
 */
data class SshSettings(
    val username: String = "pi",
    val password: String = "raspberry",
    val port: Int = 22,
    // Порты для расширенного сканирования.
    val scanPorts: List<Int> = listOf(22, 2222),
    val sweepSubnets: Boolean = true,
    val deepProbe: Boolean = false,
    // Остановиться сразу после первого найденного Pi.
    val stopOnFirstPi: Boolean = false,
    // Таймаут при сканировании (мс).
    val scanTimeoutMs: Int = 300,
    // TCP-порт control-протокола.
    val controlPort: Int = 5199,
    val scanTargets: String = "",
)
