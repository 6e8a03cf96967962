package ru.garnonor.rpisetup

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** VPN tab against the RPIPulse stand-in (stubs/pulse/server.py) and the stand-in Pi. */
@RunWith(AndroidJUnit4::class)
class PulseTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val port = ServerSocket(0).use { it.localPort }
    private val users = Files.createTempFile("users", ".json").toFile().apply {
        writeText(JSONObject()
            .put("admin", JSONObject().put("password", "admin-pw").put("role", "admin"))
            .put("viewer", JSONObject().put("password", "viewer-pw").put("role", "viewer"))
            .put("client", JSONObject().put("password", "client-pw").put("role", "client").put("can_install_rpi", true))
            .toString())
    }
    private val server = ProcessBuilder("python3", "stubs/pulse/server.py", "$port", users.path).start()
    private lateinit var model: AppViewModel

    @After fun stop() { closeApp(); server.destroy(); sh("rm -rf /etc/wireguard/wg0.conf /etc/rpipulse /tmp/rpisetup-pi/handshake") }

    private fun launchWithApi(): AppViewModel {
        for (i in 0 until 100) { if (runCatching { java.net.Socket("127.0.0.1", port).close() }.isSuccess) break; Thread.sleep(50) }
        model = launchApp(mapOf("pulse.apiBase" to "http://127.0.0.1:$port/api")).model()
        return model
    }

    private fun login(user: String, password: String) {
        compose.type("Логин VPN", user); compose.type("Пароль", password)
        compose.click("Проверить VPN-аккаунт")
        compose.waitFor { !model.pulse.busy }
    }

    @Test
    fun accountCheckLogoutAndRestoredSession() {
        launchWithApi()
        compose.click("VPN")
        login("admin", "wrong")
        assertEquals("Сессия отозвана или истекла. Войдите снова.", model.pulse.error)
        login("viewer", "viewer-pw")
        assertEquals("Учётная запись не имеет доступа к RPIPulse", model.pulse.error)
        login("admin", "admin-pw")
        compose.waitForText("Аккаунт: admin")
        closeApp()
        launchWithApi()
        compose.click("VPN")
        compose.waitForText("Аккаунт: admin")
        compose.click("Выйти")
        compose.waitForText("Проверить VPN-аккаунт")
        assertEquals("", model.pulse.username)
    }
}
