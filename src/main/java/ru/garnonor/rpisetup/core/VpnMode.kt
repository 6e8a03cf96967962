/*
 * Lists VPN modes as flag-and-label pairs; fromFlag turns a flag string back into a mode.
 */
package ru.garnonor.rpisetup.core

// Режим VPN.
enum class VpnMode(val flag: String, val labelRu: String) {
    VIRTUAL(
        "virtual",
        "Виртуальные IP (как сейчас)",
    ),
    SERVER_PER_PI(
        "server-per-pi",
        "1 сервер — 1 малинка",
    ),
    REAL(
        "real",
        "Один конфиг, реальные IP",
    );

    companion object {
        /**
         * Null or unmatched flags default to VIRTUAL.
         */
        fun fromFlag(value: String?): VpnMode =
            entries.firstOrNull { it.flag == value } ?: VIRTUAL
    }
}
