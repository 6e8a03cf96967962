package ru.garnonor.rpisetup.core

/**
 * Every field has a default, so VpnSettings() gives a complete configuration and copy() changes
 * single fields. Subnets holds CIDR ranges as one comma-separated string. Generated equality and
 * toString include the ssh password.
 */
data class VpnSettings(
    val serverIp: String = "203.0.113.17",
    val serverPass: String = "CHANGE_ME",  // пароль ssh
    val serverKey: String = "",             // путь к ssh-ключу
    val serverPort: Int = 51820,
    val serverUser: String = "root",
    val deviceType: DeviceType = DeviceType.RPI,
    val autoAssignIds: Boolean = false,     // true => ID назначает сервер
    val nodeId: String = "",
    val groupId: Int = 0,
    val internetIface: String = "eth1",
    val mode: VpnMode = VpnMode.VIRTUAL,
    val virtualNs: VirtualNs = VirtualNs.GROUP_NODE,
    val instance: Int = 1,
    val withLan: Boolean = false,
    val lanSupernet: String = "192.168.128.0/17",
    val lanMac: String = "auto",
    val customSubnets: Boolean = false,
    val subnets: String = "192.168.1.0/24,192.168.13.0/24,192.168.15.0/24,192.168.14.0/24",
    /** true = не спрашивать, загружать старый или новый ключ. */
    val skipKeyChoicePrompt: Boolean = true,
    /** false (по умолчанию) = повторно использовать уже созданный ключ WireGuard,
     *  true = принудительно сгенерировать новый ключ. */
    val forceNewKeys: Boolean = false,
    /** ID конкретного ранее созданного WireGuard-ключа; пустая строка — не задан. */
    val wireguardKeyId: String = "",
    val autostart: Boolean = false,
    val firstBoot: Boolean = false,
)
