/*
 * Holds control defaults; the multicast group defaults to the IPv4 multicast address 224.0.0.1.
 */
package ru.garnonor.rpisetup.core

data class ControlDefaults(
    val multicastGroup: String = "224.0.0.1",
)
