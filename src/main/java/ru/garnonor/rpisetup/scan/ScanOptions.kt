package ru.garnonor.rpisetup.scan

import ru.garnonor.rpisetup.ssh.DeviceHostKeys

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
    /** Device key store of a host and port; the login probe checks the host key against it. */
    val hostKeys: (String, Int) -> DeviceHostKeys,
)
