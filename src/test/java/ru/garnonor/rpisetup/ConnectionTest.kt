package ru.garnonor.rpisetup

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Connection tab against the stand-in Pi (stubs/pi/start.sh, 127.0.0.1:PI_PORT). */
@RunWith(AndroidJUnit4::class)
class ConnectionTest {
    @get:Rule val compose = createEmptyComposeRule()
    @After fun close() = closeApp()
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val keys get() = File(context.noBackupFilesDir, "device-keys.json")

    @Test
    fun scanListsTheStandInAsPiAndATapFillsTheForm() {
        // The scan is limited to one port on one target, so exactly one hit is expected.
        val model = launchApp(mapOf("ssh.scanPorts" to "$PI_PORT", "ssh.scanTargets" to "127.0.0.1")).model()
        compose.click("Сканировать сеть")
        compose.waitForText("127.0.0.1:$PI_PORT")
        compose.waitFor(10_000) { !model.taskRunning }
        // The hit is logged with its banner, and a banner naming Debian marks it as likely a Pi.
        assertTrue(model.log.text(), model.log.text().contains(Regex("127\\.0\\.0\\.1:$PI_PORT — SSH-2\\.0-OpenSSH\\S* Debian.*\\[похоже на малинку]")))
        assertTrue(model.scanResults.single().likelyPi)
        compose.click("127.0.0.1:$PI_PORT")
        // Tapping a hit only fills IP and port; no connection is made.
        assertEquals("127.0.0.1" to PI_PORT, model.connIp to model.connPort)
        assertFalse(model.sshConnected)
    }

    @Test
    fun loginProbeOfAScanChecksTheDeviceKeyLikeAConnect() {
        // The stand-in VPN server's banner names no Debian, so only the login probe can judge it.
        val model = launchApp(mapOf("ssh.scanPorts" to "${PI_PORT + 1}", "ssh.scanTargets" to "127.0.0.1", "ssh.deepProbe" to true)).model()
        compose.click("Сканировать сеть")
        compose.waitFor { !model.taskRunning && model.log.text().contains("Проверка входом по SSH") }
        assertFalse(model.scanResults.single().likelyPi)
        // The login probe stores the server key under its host:port like a connect would.
        assertTrue(JSONObject(keys.readText()).has("127.0.0.1:${PI_PORT + 1}"))
    }

    @Test
    fun stopScanEndsARunningScan() {
        // A port that accepts and never sends a banner keeps the scan waiting for its timeout.
        ServerSocket(0).use { silent ->
            val model = launchApp(mapOf("ssh.scanPorts" to "${silent.localPort}", "ssh.scanTargets" to "127.0.0.1",
                "ssh.scanTimeoutMs" to 5000)).model()
            compose.click("Сканировать сеть")
            // Stop is clicked while the scan still waits on the silent port, so the scan ends with
            // no results and the task idle.
            compose.click("Стоп скан")
            compose.waitLog(model, "Остановка сканирования")
            assertEquals(TaskStatus.IDLE, model.taskStatus)
            compose.onNodeWithText("Сканировать сеть").assertExists()
            assertTrue(model.scanResults.isEmpty())
        }
    }

    @Test
    fun connectLearnsTheBoardAndDisconnectClearsIt() {
        val model = launchApp().model()
        // The user nobody fails, and the login moves on to pi as the second of three attempts.
        compose.connect(user = "nobody")
        compose.waitLog(model, "SSH подключение установлено")
        val log = model.log.text()
        assertTrue(log, log.contains("Вход: nobody (1/3)") && log.contains("Вход: pi (2/3)"))
        assertTrue(log, log.contains("Пользователь: pi; домашний каталог: /home/pi"))
        assertEquals("pi", model.connUser)
        // The user that logged in is written back to the settings under ssh.username.
        assertEquals("pi", context.getSharedPreferences("rpi_setup_settings", 0).getString("ssh.username", null))
        compose.waitLog(model, "Найдено скриптов:")
        // After connecting, interfaces and relay version are read in the background; the wait
        // covers both.
        compose.waitFor(10_000) { !model.taskRunning && model.vpnIfaceOptions.isNotEmpty() && model.deviceRelayVersion != "не прочитана" }
        assertFalse(model.vpnIfaceOptions.contains("lo"))
        // The text shown when the board has no relay version file.
        assertEquals("без номера / файл не найден", model.deviceRelayVersion)
        assertTrue(JSONObject(keys.readText()).has("127.0.0.1:$PI_PORT"))
        compose.click("Отключиться")
        assertFalse(model.sshConnected)
        // Disconnecting clears the interface and script lists read from the board.
        assertTrue(model.vpnIfaceOptions.isEmpty() && model.cmdScripts.isEmpty())
    }

    @Test
    fun wrongPasswordAndEmptyIpAreRefused() {
        val scenario = launchApp()
        val model = scenario.model()
        compose.type("IP", "")
        // The button is disabled for an empty IP, so startConnect is called directly to reach its
        // own check.
        compose.onNodeWithText("Подключиться").assertIsNotEnabled()
        scenario.onActivity { model.startConnect() }
        compose.waitLog(model, "ОШИБКА: Укажите IP малинки")
        compose.connect(password = "wrong")
        // A wrong password ends in the SSH library's auth failure message, with up to 30 s
        // allowed.
        compose.waitFor(30_000) { !model.taskRunning && model.log.text().contains("ОШИБКА: Auth fail") }
        assertFalse(model.sshConnected)
    }

    @Test
    fun cancelEndsAConnectQuietly() {
        ServerSocket(0).use { silent ->
            val model = launchApp().model()
            // The silent port accepts but never answers, so the connect hangs at the first login
            // until cancelled.
            compose.type("IP", "127.0.0.1"); compose.type("Порт", "${silent.localPort}")
            compose.click("Подключиться")
            compose.waitLog(model, "Вход: pi")
            compose.click("Отмена")
            compose.waitLog(model, "Подключение отменено")
            // The pause lets late callbacks of the cancelled connect arrive before the state is
            // checked.
            Thread.sleep(500)
            compose.waitForIdle()
            assertEquals(TaskStatus.IDLE, model.taskStatus)
            assertFalse(model.sshConnected)
            assertFalse(model.log.text(), model.log.text().contains("ОШИБКА"))
        }
    }

    @Test
    fun changedDeviceKeyIsRefusedUntilForgotten() {
        val model = launchApp().model()
        keys.parentFile!!.mkdirs()
        // A stored key that differs from the server's makes the connect fail with the changed-key
        // error.
        keys.writeText(JSONObject().put("127.0.0.1:$PI_PORT", "AAAA").toString())
        compose.connect()
        compose.waitFor(30_000) { model.log.text().contains("ОШИБКА: SSH-ключ устройства изменился") }
        assertFalse(model.sshConnected)
        compose.click("Забыть ключ устройства")
        // Forgetting removes the entry for this host:port, so the next connect trusts and stores
        // the server's real key.
        compose.waitFor(10_000) { !model.taskRunning && !JSONObject(keys.readText()).has("127.0.0.1:$PI_PORT") }
        compose.click("Подключиться")
        compose.waitLog(model, "SSH подключение установлено")
        assertTrue(JSONObject(keys.readText()).getString("127.0.0.1:$PI_PORT") != "AAAA")
    }
}
