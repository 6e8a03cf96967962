package ru.garnonor.rpisetup

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import ru.garnonor.rpisetup.core.AppSettings
import ru.garnonor.rpisetup.core.DeviceType
import ru.garnonor.rpisetup.core.LogBuffer
import ru.garnonor.rpisetup.core.ScriptRepository
import ru.garnonor.rpisetup.core.VirtualNs
import ru.garnonor.rpisetup.core.VpnMode
import ru.garnonor.rpisetup.deploy.ServerKey
import ru.garnonor.rpisetup.deploy.SubnetDeploy
import ru.garnonor.rpisetup.deploy.VpnDeploy
import ru.garnonor.rpisetup.deploy.VpnForm
import ru.garnonor.rpisetup.deploy.VpnTools
import ru.garnonor.rpisetup.scan.MdnsDiscovery
import ru.garnonor.rpisetup.ssh.SshClient

/** The deploy package's VPN calls against the stand-in Pi (PI_PORT) and the stand-in VPN server (PI_PORT + 1). */
@RunWith(AndroidJUnit4::class)
class VpnDeployTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val scripts = ScriptRepository(context).apply { restoreBundled() }
    private val log = LogBuffer()
    private val serverState = File("/tmp/rpisetup-pi/server/wireguard")
    /**
     * A laptop in VIRTUAL mode with node "7" and group 3, which the tests expect to give the VPN
     * address 10.0.3.7. 51820 is the port expected in the client's endpoint.
     */
    private val form = VpnForm("127.0.0.1", "raspberry", "", 51820, "pi", DeviceType.LAPTOP, false, "7", 3, "ifb0",
        VpnMode.VIRTUAL, VirtualNs.GROUP_NODE, 1, false, "", "auto")

    private fun clean() { sh("rm -rf ${serverState.path}/* /etc/wireguard/wg0.conf /etc/wireguard/client_*.key /home/pi/.ssh/authorized_keys " +
        "/tmp/rpisetup-pi/ip /tmp/rpisetup-pi/handshake /home/pi/vpn_client.bash /home/pi/check_wg.bash /home/pi/DigitalGarnonor " +
        "/etc/systemd/system/vpn-client.service /tmp/rpisetup-pi/units/vpn-client.service*") }
    private val settings = AppSettings()
    /**
     * Uses the same node and group IDs for a Raspberry Pi, for the board-side deploy and autostart
     * calls.
     */
    private val pi = form.copy(deviceType = DeviceType.RPI, nodeId = "7", groupId = 3, internetIface = "ifb0")
    @Before fun start() { clean() }
    @After fun stop() { clean() }

    /**
     * Opens a password login, connects, runs block and closes the client however block ends.
     */
    private fun <T> on(port: Int, block: (SshClient) -> T): T =
        SshClient("127.0.0.1", port, "pi", "raspberry").use { it.connect(); block(it) }
    private fun server(block: (SshClient) -> Unit) = on(PI_PORT + 1, block)

    private fun refused(expected: String, block: () -> Unit) {
        // fail throws AssertionError, which is not an Exception, so a block that does not throw
        // fails the test. Any throw must carry exactly the expected message.
        try { block(); fail("not refused") } catch (e: Exception) { assertEquals(expected, e.message) }
    }

    @Test
    fun serverSetupAndLaptopPeers() {
        server { VpnTools.setupServer(it, scripts, form, false, log) }
        val publicKey = File(serverState, "server_public.key").readText().trim()
        assertTrue(log.text(), log.text().contains("Публичный ключ сервера: $publicKey"))
        val config = on(PI_PORT + 1) { VpnTools.laptop(it, form, "192.168.1.0/24") }
        assertTrue(config, config.contains("Address = 10.0.3.7/16") && config.contains("PublicKey = $publicKey") &&
            config.contains("Endpoint = 127.0.0.1:51820"))
        assertTrue(File(serverState, "wg0.conf").readText().contains("AllowedIPs = 10.0.3.7/32"))
        // A second peer with the same node and group is refused because that VPN address is
        // already taken.
        refused("Этот VPN IP уже занят. Выберите другой Node/Group ID.") { server { VpnTools.laptop(it, form, "") } }
        // A per-Pi instance gets its own folder and port.
        server { VpnTools.setupServer(it, scripts, form.copy(mode = VpnMode.SERVER_PER_PI, instance = 5), false, log) }
        // Instance 5 on base port 51820 listens on 51825, in its own folder paper5.
        assertTrue(File(serverState, "paper5/wg0.conf").readText().contains("ListenPort = 51825"))
        // 65535 plus instance 5 gives 65540, past the largest port, so setup is refused.
        refused("Порт экземпляра больше 65535") { server { VpnTools.setupServer(it, scripts, form.copy(mode = VpnMode.SERVER_PER_PI, serverPort = 65535, instance = 5), false, log) } }
    }

    @Test
    fun phoneKeyIsGeneratedInstalledAndLogsIn() {
        val file = File(context.filesDir, "keys/id_ed25519")
        val public = ServerKey.generate(file)
        on(PI_PORT) { ServerKey.install(it, public) }
        on(PI_PORT) { ServerKey.install(it, public) }
        // Installing the same key twice must leave exactly one line for it in authorized_keys.
        assertEquals(1, File("/home/pi/.ssh/authorized_keys").readLines().count { it == public })
        // An empty password with the private key path shows that the installed key alone logs in.
        SshClient("127.0.0.1", PI_PORT, "pi", "", privateKey = file.path).use { ssh ->
            ssh.connect()
            assertEquals("pi", ssh.exec("id -un").second.trim())
        }
        // A key of another form is refused with Kotlin's default require message.
        refused("Failed requirement.") { on(PI_PORT) { ServerKey.install(it, "ssh-rsa AAAA rpisetup-mobile") } }
    }

    @Test
    fun mdnsFindsNothingWhereTheHostAnnouncesNothing() {
        // Robolectric's NsdManager announces no service, so discovery ends empty after its timeout.
        assertEquals(emptyList<MdnsDiscovery.Found>(), runBlocking { MdnsDiscovery(context).discover(200, log) })
    }

    @Test
    fun piVpnClientThenANewLanSubnetInVirtualIpMode() {
        on(PI_PORT) { VpnDeploy.deploy(it, settings, scripts, pi, log) }
        assertTrue(log.text(), log.text().contains("Настройка VPN завершена успешно"))
        val conf = File("/etc/wireguard/wg0.conf").readText()
        assertTrue(conf, conf.contains("Address = 10.0.3.7/16") && conf.contains("-d 192.3.7.0/24 -j NETMAP --to 192.168.1.0/24") &&
            conf.contains("-d 192.3.10.0/24 -j NETMAP --to 192.168.14.0/24"))
        // An octet of 300 fails the server IP format check.
        refused("Неверный формат IP сервера: 300.1.1.1 (ожидается X.X.X.X)") {
            on(PI_PORT) { VpnDeploy.deploy(it, settings, scripts, pi.copy(serverIp = "300.1.1.1"), log) }
        }

        server { VpnTools.setupServer(it, scripts, form, false, log) }
        SshClient("127.0.0.1", PI_PORT, "pi", "raspberry").use { board -> board.connect()
            SshClient("127.0.0.1", PI_PORT + 1, "pi", "raspberry").use { vpn -> vpn.connect()
                // Adding a LAN takes both open sessions: the board's wg0.conf and the server's
                // peer entry each receive the change. Adding the same subnet again is refused.
                SubnetDeploy.add(board, vpn, settings, scripts, "192.168.30.0/24", log)
                refused("Подсеть уже настроена") { SubnetDeploy.add(board, vpn, settings, scripts, "192.168.30.0/24", log) }
            }
        }
        assertTrue(File("/etc/wireguard/wg0.conf").readText().contains("-d 192.3.11.0/24 -j NETMAP --to 192.168.30.0/24"))
        val client = File("/etc/wireguard/client_public.key").readText().trim()
        val peer = File(serverState, "wg0.conf").readText()
        assertTrue(peer, peer.contains("PublicKey = $client\nAllowedIPs = 10.0.3.7/32,192.168.1.7/32,") && peer.contains("192.3.11.0/24"))
        // The board's address on the new LAN ends in its node ID, 7.
        assertTrue(File("/home/pi/DigitalGarnonor/bash/lan_ips.ifb1").readText().contains("192.168.30.7/24"))
    }

    @Test
    fun firstBootSetupIsLeftForTheNextBoot() {
        on(PI_PORT) { VpnTools.autostart(it, scripts, settings, pi, log) }
        val check = File("/home/pi/check_wg.bash")
        // The script must hold a guard for /etc/wireguard being absent and must carry the server
        // IP.
        assertTrue(check.readText().contains("if [ ! -d /etc/wireguard ]; then") && check.readText().contains("--server-ip '127.0.0.1'"))
        // Only the owner may read and write the script.
        assertEquals("-rw-------", sh("stat -c %A ${check.path}").trim())
        // The unit must be enabled, so the script runs on the next boot.
        assertEquals("enabled", sh("stubs/pi/bin/systemctl is-enabled vpn-client.service").trim())
        // Without a node ID or automatic ID assignment from the server, autostart is refused.
        refused("Укажите Node ID или включите автоназначение ID с сервера") {
            on(PI_PORT) { VpnTools.autostart(it, scripts, settings, pi.copy(nodeId = ""), log) }
        }
    }
}
