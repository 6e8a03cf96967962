/*
 * Maps device-type flag strings to enum entries that carry Russian display labels.
 */
package ru.garnonor.rpisetup.core

enum class DeviceType(val flag: String, val labelRu: String) {
    RPI("rpi", "rpi — малинка (LAN, форвардинг, виртуальные подсети)"),
    LAPTOP("laptop", "laptop — только VPN, без локальной сети");

    companion object {
        /**
         * Unknown flags fall back to RPI, so fromFlag("pc") returns RPI.
         */
        fun fromFlag(value: String): DeviceType =
            entries.firstOrNull { it.flag == value } ?: RPI
    }
}
