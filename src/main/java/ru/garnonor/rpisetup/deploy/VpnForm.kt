/*
 * Holds every input for a VPN deployment: the server's address and credentials, node and group
 * IDs, mode, instance number and optional LAN settings.
 */
package ru.garnonor.rpisetup.deploy

import ru.garnonor.rpisetup.core.DeviceType
import ru.garnonor.rpisetup.core.VirtualNs
import ru.garnonor.rpisetup.core.VpnMode

/**
 * nodeId stays a String and VpnTools.laptop parses it with toIntOrNull, so non-numeric text fails
 * validation instead of throwing.
 */
data class VpnForm(
    val serverIp: String,
    val serverPass: String,
    val serverKey: String,
    val serverPort: Int,
    val serverUser: String,
    val deviceType: DeviceType,
    val autoAssignIds: Boolean,
    val nodeId: String,
    val groupId: Int,
    val internetIface: String,
    val mode: VpnMode,
    val virtualNs: VirtualNs,
    val instance: Int,
    val withLan: Boolean,
    val lanSupernet: String,
    val lanMac: String,
)
