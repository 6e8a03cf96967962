/*
 * Groups the settings sections into one immutable data class; each section defaults to a fresh
 * default instance, and unitTemplate to empty.
 */
package ru.garnonor.rpisetup.core

data class AppSettings(
    val ssh: SshSettings = SshSettings(),
    val vpn: VpnSettings = VpnSettings(),
    val control: ControlDefaults = ControlDefaults(),
    val remote: RemotePaths = RemotePaths(),
    val forgejo: ForgejoSettings = ForgejoSettings(),
    val server: RemoteSettings = RemoteSettings(),
    val receiver: ReceiverSettings = ReceiverSettings(),
    val unitTemplate: String = "",
)
