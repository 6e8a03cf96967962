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
import ru.garnonor.rpisetup.core.DeviceType
import ru.garnonor.rpisetup.core.LogBuffer
import ru.garnonor.rpisetup.core.ScriptRepository
import ru.garnonor.rpisetup.core.VirtualNs
import ru.garnonor.rpisetup.core.VpnMode
import ru.garnonor.rpisetup.deploy.ServerKey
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
    private val form = VpnForm("127.0.0.1", "raspberry", "", 51820, "pi", DeviceType.LAPTOP, false, "7", 3, "ifb0",
        VpnMode.VIRTUAL, VirtualNs.GROUP_NODE, 1, false, "", "auto")

    private fun clean() { sh("rm -rf ${serverState.path}/* /etc/wireguard/wg0.conf /etc/wireguard/client_*.key /home/pi/.ssh/authorized_keys") }
    @Before fun start() { clean() }
    @After fun stop() { clean() }

    private fun <T> on(port: Int, block: (SshClient) -> T): T =
        SshClient("127.0.0.1", port, "pi", "raspberry").use { it.connect(); block(it) }
    private fun server(block: (SshClient) -> Unit) = on(PI_PORT + 1, block)

    private fun refused(expected: String, block: () -> Unit) {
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
        refused("Этот VPN IP уже занят. Выберите другой Node/Group ID.") { server { VpnTools.laptop(it, form, "") } }
        // A per-Pi instance gets its own folder and port.
        server { VpnTools.setupServer(it, scripts, form.copy(mode = VpnMode.SERVER_PER_PI, instance = 5), false, log) }
        assertTrue(File(serverState, "paper5/wg0.conf").readText().contains("ListenPort = 51825"))
        refused("Порт экземпляра больше 65535") { server { VpnTools.setupServer(it, scripts, form.copy(mode = VpnMode.SERVER_PER_PI, serverPort = 65535, instance = 5), false, log) } }
    }

    @Test
    fun phoneKeyIsGeneratedInstalledAndLogsIn() {
        val file = File(context.filesDir, "keys/id_ed25519")
        val public = ServerKey.generate(file)
        on(PI_PORT) { ServerKey.install(it, public) }
        on(PI_PORT) { ServerKey.install(it, public) }
        assertEquals(1, File("/home/pi/.ssh/authorized_keys").readLines().count { it == public })
        SshClient("127.0.0.1", PI_PORT, "pi", "", privateKey = file.path).use { ssh ->
            ssh.connect()
            assertEquals("pi", ssh.exec("id -un").second.trim())
        }
        refused("Failed requirement.") { on(PI_PORT) { ServerKey.install(it, "ssh-rsa AAAA rpisetup-mobile") } }
    }

    @Test
    fun mdnsFindsNothingWhereTheHostAnnouncesNothing() {
        // Robolectric's NsdManager announces no service, so discovery ends empty after its timeout.
        assertEquals(emptyList<MdnsDiscovery.Found>(), runBlocking { MdnsDiscovery(context).discover(200, log) })
    }
}
