package ru.garnonor.rpisetup.core

/**
 * Пути на устройстве. По умолчанию — штатные места в /home/pi.
 */
data class RemotePaths(
    val vpnScript: String = "/home/pi/vpn_client.bash",
    val digitalPaper: String = "/home/pi/DigitalGarnonor",
    val analogPaper: String = "/home/pi/mediamtx_viewer",
)
