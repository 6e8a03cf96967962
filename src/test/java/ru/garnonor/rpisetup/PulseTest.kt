/*
 * Exercises the VPN tab against a Python API server from stubs/pulse/server.py, whose accounts
 * come from a temporary JSON file, and a Pi whose state the tests steer with files under
 * /tmp/rpisetup-pi. clean() runs before and after each test, removing the WireGuard config, key
 * and pulse state paths and resetting the serial, so each test begins with an unconfigured board.
 * launchWithApi() waits for the server and points the app at it, login() fills the account form,
 * and connectedWithAccount() chains connecting, the script scan and login. The tests follow an
 * install through the journal stages stored in noBackupFilesDir/pulse/installation: reserved,
 * applied, cancelled and re-queried jobs.
 */
package ru.garnonor.rpisetup

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jcraft.jsch.HostKeyRepository
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.garnonor.rpisetup.ssh.UnknownDeviceKey

/** VPN tab against the RPIPulse stand-in (stubs/pulse/server.py) and the stand-in Pi. */
@RunWith(AndroidJUnit4::class)
class PulseTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A free port from the OS, kept for the whole test, so a restarted server listens on the same
     * address the app uses.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * Two accounts: admin with role admin, and viewer with role viewer, which the tests expect to
     * be refused access.
     */
    private val users = Files.createTempFile("users", ".json").toFile().apply {
        writeText(JSONObject()
            .put("admin", JSONObject().put("password", "admin-pw").put("role", "admin"))
            .put("viewer", JSONObject().put("password", "viewer-pw").put("role", "viewer"))
            .toString())
    }
    private fun startServer() = ProcessBuilder("python3", "stubs/pulse/server.py", "$port", users.path).start()
    /**
     * A var because the outage test replaces it with a freshly started process.
     */
    private var server = startServer()
    private lateinit var model: AppViewModel
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Also writes serial 1234abcd, which the app reports as device id 000000001234abcd,
     * zero-padded to 16 characters. The handshake and unreachable files are removed so that no
     * earlier test's network state carries over.
     */
    private fun clean() { sh("rm -rf /etc/wireguard/wg0.conf /etc/wireguard/rpipulse.key /etc/rpipulse /tmp/rpisetup-pi/handshake /tmp/rpisetup-pi/unreachable; echo 1234abcd > /tmp/rpisetup-pi/serial") }
    @Before fun start() { clean() }
    @After fun stop() { closeApp(); server.destroy(); clean() }

    private fun launchWithApi(): AppViewModel {
        // Waiting here matters after a restart, when the new process may not be listening yet.
        waitForPort(port)
        model = launchApp(mapOf("pulse.apiBase" to "http://127.0.0.1:$port/api")).model()
        return model
    }

    private fun login(user: String, password: String) {
        // Waiting for both flags keeps typing from landing while an earlier check or connection
        // task is still running.
        compose.waitFor { !model.pulse.busy && !model.taskRunning }
        compose.type("Логин VPN", user); compose.type("Пароль", password)
        compose.click("Проверить VPN-аккаунт")
        compose.waitFor { !model.pulse.busy }
    }

    @Test
    fun accountCheckLogoutAndRestoredSession() {
        launchWithApi()
        compose.click("VPN")
        login("admin", "wrong")
        // A wrong password is reported as a revoked or expired session.
        assertEquals("Сессия отозвана или истекла. Войдите снова.", model.pulse.error)
        login("viewer", "viewer-pw")
        assertEquals("Учётная запись не имеет доступа к RPIPulse", model.pulse.error)
        login("admin", "admin-pw")
        compose.waitForText("Аккаунт: admin")
        closeApp()
        // A relaunch must restore the admin session without a new login.
        launchWithApi()
        compose.click("VPN")
        compose.waitForText("Аккаунт: admin")
        waitPulse()
        compose.click("Выйти")
        compose.waitForText("Проверить VPN-аккаунт")
        assertEquals("", model.pulse.username)
    }

    private fun connectedWithAccount() {
        launchWithApi()
        compose.connect()
        compose.waitLog(model, "Найдено скриптов")
        compose.waitFor { !model.taskRunning }
        compose.click("VPN")
        compose.waitForText("VPN ещё не настроен")
        login("admin", "admin-pw")
        compose.waitForText("Аккаунт: admin")
    }

    private fun waitPulse() = compose.waitFor(60_000) { !model.pulse.busy }

    @Test
    fun installRunsThroughItsStagesAndTheRowsBecomeRequests() {
        connectedWithAccount()
        assertEquals("eth0", model.pulse.options.wan)
        // LAN interface ifb0 replaces Не используется. Install stays disabled until a paper
        // profile is picked, and the first profile gives subnets 13, 14.
        compose.click("Не используется"); compose.click("ifb0")
        compose.onNodeWithText("Установить VPN и RPIPulse").assertIsNotEnabled()
        compose.click("RPIPulse 1")
        assertEquals("13, 14", model.pulse.options.subnets)
        // RPIPulse is down: the refresh fails before anything is recorded; after its restart an install runs through.
        server.destroy(); server.waitFor()
        compose.click("Установить VPN и RPIPulse")
        waitPulse()
        // No pending record means nothing was journaled while the server was down.
        assertEquals(null, model.pulse.pending)
        server = startServer(); waitForPort(port)
        // Logging out and in again gives the restarted server a session before the retry.
        compose.click("Выйти")
        login("admin", "admin-pw")
        compose.click("Установить VPN и RPIPulse")
        waitPulse()
        // The failure message is the pulse error, so a failed install shows its cause.
        assertEquals(model.pulse.error, "VPN и RPIPulse установлены", model.pulse.status)
        assertEquals("applied", model.pulse.pending!!.stage)
        val conf = File("/etc/wireguard/wg0.conf").readText()
        assertTrue(conf, conf.contains("Address = 10.0.100.2/16") && conf.contains("PostUp = ip addr replace 192.168.13.1/24 dev ifb0"))
        compose.click("Проверить сейчас")
        // The status follows the handshake file; the end of this test removes it and expects the
        // not-established message.
        compose.waitForText("VPN работает")

        // A registered board: rows become requests with access through VPN.
        compose.waitFor { model.pulse.editor.deviceId == "000000001234abcd" }
        // Pressed again on the installed board: the job and network are checked, no new address is asked.
        waitPulse()
        compose.click("Продолжить / проверить RPIPulse")
        waitPulse()
        assertEquals(model.pulse.error, "VPN и RPIPulse установлены", model.pulse.status)
        assertTrue(File("/etc/wireguard/wg0.conf").readText().contains("Address = 10.0.100.2/16"))
        // S 13 duplicates an existing row, so saving stays disabled until the value is changed to
        // 20.
        compose.click("Добавить S")
        compose.type("S (0–255)", "13")
        compose.onNodeWithText("Сохранить с доступом через VPN").assertIsNotEnabled()
        compose.type("S (0–255)", "20")
        compose.click("Сохранить с доступом через VPN")
        waitPulse()
        compose.waitForText("Сохранено, ожидает подключения · revision 1")
        assertEquals(listOf(13, 14, 20), model.pulse.editor.rows.map { it.subnet })
        // Subnet S maps to LAN address 192.168.S.1/24, here with S = 20.
        assertEquals("192.168.20.1/24", model.pulse.editor.rows.last().lanIp)
        // Seventeen distinct subnets, 0 through 16, exceed the limit of sixteen.
        compose.runOnUiThread { model.pulse.changeRows((0..16).toList()) }
        assertEquals("Не более 16 разных подсетей (0–255)", model.pulse.error)

        // The paper profile is applied to the read board as one more request.
        compose.click("Бумага")
        compose.runOnUiThread { model.paperDigital = true }
        compose.click("Применить к плате с подтверждением")
        waitPulse()
        // The digital paper profile appends 1 and 15 to the saved rows and raises the revision
        // from 1 to 2.
        assertEquals(listOf(13, 14, 20, 1, 15), model.pulse.editor.rows.map { it.subnet })
        assertEquals(2L, model.pulse.editor.revision)

        // Without the handshake file the VPN counts as configured but not connected.
        sh("rm -f /tmp/rpisetup-pi/handshake")
        compose.click("VPN")
        compose.click("Проверить сейчас")
        compose.waitForText("VPN настроен, но соединение не установлено")
    }

    @Test
    fun aReservationSurvivesARestartAndCanBeCancelled() {
        connectedWithAccount()
        // A board that cannot take the VPN config: the address stays reserved.
        sh("touch /etc/rpipulse")
        compose.click("Не используется"); compose.click("ifb0")
        compose.click("RPIPulse 2")
        compose.click("Установить VPN и RPIPulse")
        waitPulse()
        // The address was reserved before the board failed, so the journal stops at enrolled.
        assertEquals("enrolled", model.pulse.pending!!.stage)
        compose.waitForText("Адрес зарезервирован, VPN ещё не устанавливался")
        closeApp()
        launchWithApi()
        // After the relaunch the board's address is entered again before the reservation is
        // revisited.
        compose.type("IP", "127.0.0.1")
        compose.click("VPN")
        compose.waitForText("Адрес зарезервирован, VPN ещё не устанавливался")
        waitPulse()
        // Cancelling moves the journal to cancelled and reports the reservation as cancelled.
        compose.click("Отменить заявку")
        waitPulse()
        assertEquals("cancelled", model.pulse.pending!!.stage)
        assertEquals("Резерв отменён", model.pulse.status)
    }

    @Test
    fun cancellingPreparationStopsBeforeAnAddressIsAsked() {
        connectedWithAccount()
        compose.click("Не используется"); compose.click("ifb0")
        compose.click("Все бумаги")
        compose.click("Установить VPN и RPIPulse")
        // Cancelling right after the install click stops it during preparation, before any address
        // is requested, so no journal entry remains.
        compose.click("Отменить подготовку")
        waitPulse()
        assertEquals("Подготовка отменена; адрес не запрашивался", model.pulse.status)
        assertEquals(null, model.pulse.pending)
    }

    @Test
    fun aDamagedJournalBlocksANewInstall() {
        // Unparseable JSON in the installation journal. The app must flag it and block a new
        // install.
        File(context.noBackupFilesDir, "pulse").apply { mkdirs() }.resolve("installation").writeText("{broken")
        launchWithApi()
        compose.click("VPN")
        compose.waitFor { model.pulse.journalError }
        compose.waitForText("Не прочитать защищённый журнал; новая выдача адреса заблокирована")
        compose.onNodeWithText("Установить VPN и RPIPulse").assertIsNotEnabled()
    }

    @Test
    fun aJobLeftUncheckedIsQueriedByTheUser() {
        connectedWithAccount()
        // The VPN server does not answer, so the network check fails after the job was sent.
        sh("echo 127.0.0.1 > /tmp/rpisetup-pi/unreachable")
        compose.click("Установить VPN и RPIPulse")
        waitPulse()
        assertEquals("Ключ, WG-IP или handshake не совпали", model.pulse.error)
        compose.waitForText("Задача RPIPulse сохранена на сервере")
        // Querying the saved job reports job 1 as applied and moves the journal to applied.
        compose.click("Проверить состояние")
        waitPulse()
        assertEquals("Задача 1: applied", model.pulse.status)
        assertEquals("applied", model.pulse.pending!!.stage)
        // A submission whose answer was lost: the job is sent again and the server's own job comes back.
        closeApp()
        val journal = File(context.noBackupFilesDir, "pulse/installation")
        // Forcing stage job-unknown makes the journal look like a submission whose answer was
        // never recorded.
        journal.writeText(JSONObject(journal.readText()).put("stage", "job-unknown").toString())
        launchWithApi()
        compose.type("IP", "127.0.0.1")
        compose.click("VPN")
        waitPulse()
        compose.click("Повторить проверку")
        waitPulse()
        // The same job 1 comes back, so the resend did not create a second job.
        assertEquals("Задача 1: applied", model.pulse.status)
        assertEquals("applied", model.pulse.pending!!.stage)
    }

    @Test
    fun aKeyTheUserConfirmsIsTrusted() {
        launchWithApi()
        compose.click("VPN")
        compose.waitFor { !model.pulse.busy }
        // An arbitrary key: the test only checks that the bytes it trusted are the bytes stored.
        val key = byteArrayOf(1, 2, 3)
        model.pulse.unknownKey = UnknownDeviceKey("127.0.0.1:2299", key)
        compose.click("Доверять ключу")
        compose.waitForText("SSH-ключ сохранён. Нажмите установку ещё раз.")
        assertEquals(HostKeyRepository.OK, model.pulse.deviceKeys("127.0.0.1", 2299).check("127.0.0.1", key))
    }
}
