/*
 * Deploys the app's bundled scripts to a Pi reached through connect(), then checks the results on
 * this machine's filesystem and through the systemctl script in stubs/pi/bin. Each test starts and
 * ends with clean(), so no unit or deployed directory is left over from another test. connected()
 * launches the app, connects, waits for the script scan and opens Бумага; apply() presses
 * Применить and waits for a success line or an error. The tests cover the digital paper and its
 * PyInstaller build, a unit that fails to start, the analog paper with each receiver kind, the
 * reset with its path checks, and the subnet preview.
 */
package ru.garnonor.rpisetup

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.garnonor.rpisetup.control.ControlClient

/** Paper tab: deploys of the bundled stand-ins to the stand-in Pi (stubs/pi). */
@RunWith(AndroidJUnit4::class)
class PaperTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Resolved to an absolute path once, so commands run through sh use this script whatever their
     * working directory or PATH.
     */
    private val systemctl = File("stubs/pi/bin/systemctl").absolutePath
    private lateinit var model: AppViewModel

    /**
     * Stops each unit the tests can install and removes its unit file. The .service* glob also
     * removes any .service.d drop-in directory. The deployed directories are then deleted. \$u is
     * escaped so that the shell, not Kotlin, expands it.
     */
    private fun clean() = sh("for u in udp-relay mediamtx-viewer fpvctl vrx12-web vrx33-web vrx58-web; do $systemctl stop \$u; " +
        "rm -rf /etc/systemd/system/\$u.service*; done; rm -rf /home/pi/DigitalGarnonor /home/pi/mediamtx_viewer /opt/fpvctl")

    @Before fun start() { clean() }
    @After fun stop() { closeApp(); clean() }

    /**
     * values override settings for this launch. Waiting for Найдено скриптов and an idle task
     * keeps the Paper tab from being used while the connection scan still runs.
     */
    private fun connected(values: Map<String, Any> = emptyMap()) {
        model = launchApp(values).model()
        compose.connect()
        compose.waitLog(model, "Найдено скриптов")
        compose.waitFor { !model.taskRunning }
        compose.click("Бумага")
    }

    /**
     * The wait ends on either the expected line or ОШИБКА, so a failed deploy stops early rather
     * than after 120 s. The assertion then prints the whole log as its message.
     */
    private fun apply(done: String) {
        compose.waitFor { !model.taskRunning }
        compose.click("Применить")
        compose.waitFor(120_000) { !model.taskRunning && model.log.text().let { it.contains(done) || it.contains("ОШИБКА") } }
        assertTrue(model.log.text(), model.log.text().contains(done))
    }

    /**
     * Trimmed output of is-active, such as active or inactive.
     */
    private fun active(unit: String) = sh("$systemctl is-active $unit").trim()

    @Test
    fun digitalPaperIsDeployedAndItsVersionRead() {
        connected()
        compose.click("Проверить версию и обновления")
        // Before any deploy the board reports no version, and with no paper ticked Применить stays
        // disabled.
        compose.waitForText("main.py на плате: без номера / файл не найден")
        compose.onNodeWithText("Применить").assertIsNotEnabled()
        compose.tick("1. Цифровая бумага")
        apply("Цифровая бумага настроена успешно")
        assertEquals("active", active("udp-relay"))
        // The sudoers drop-in must allow the relay switch script under the deployed directory.
        assertTrue(File("/etc/sudoers.d/udp-relay").readText().contains("/home/pi/DigitalGarnonor/relay/relay_on.sh"))
        val unit = File("/etc/systemd/system/udp-relay.service").readText()
        assertTrue(unit, unit.contains("ExecStart=/usr/bin/python3 -u /home/pi/DigitalGarnonor/Python/main.py") &&
            unit.contains("User=pi") && unit.contains("Environment=RELAY_CONFIG=/home/pi/DigitalGarnonor/relay.config.json"))
        // The running relay answers version on control port 5199 with the same string as the app's
        // bundled copy.
        assertEquals("2.0-stand-in", ControlClient.sendCommand("127.0.0.1", 5199, "version"))
        compose.click("Проверить версию и обновления")
        compose.waitForText("main.py на плате: 2.0-stand-in")
        compose.waitForText("Встроенный / локальный: 2.0-stand-in")

        // With the PyInstaller build ticked, ExecStart switches to the built binary. The trailing
        // newline in the check rules out extra arguments.
        compose.tick("Собрать Python на плате (PyInstaller)")
        apply("Цифровая бумага настроена успешно")
        assertTrue(File("/etc/systemd/system/udp-relay.service").readText().contains("ExecStart=/home/pi/DigitalGarnonor/dist/main\n"))
        assertEquals("2.0-stand-in", ControlClient.sendCommand("127.0.0.1", 5199, "version"))
    }

    @Test
    fun aUnitThatDoesNotStayActiveEndsInDiagnostics() {
        // The unit template override runs /bin/false, so the service exits at once. @@USER@@ is a
        // placeholder for the user.
        connected(mapOf("unit.template" to "[Service]\nUser=@@USER@@\nExecStart=/bin/false\n"))
        compose.tick("1. Цифровая бумага")
        compose.click("Применить")
        // The failure is reported as not active after start, and the journalctl output for the
        // unit follows it.
        compose.waitLog(model, "ОШИБКА: udp-relay.service не active после запуска", 60_000)
        assertTrue(model.log.text().contains("--- journalctl -u udp-relay.service ---"))
    }

    @Test
    fun analogPaperWithFpvAndEachReceiverKind() {
        connected()
        compose.tick("2. Аналоговая бумага")
        compose.tick("Установить пульт джойстика FPV")
        // Clicking the current choice, Не устанавливать пульт, and then FLYTO 1.2 ГГц selects the
        // receiver that deploys as vrx12-web.
        compose.click("Не устанавливать пульт"); compose.click("FLYTO 1.2 ГГц")
        compose.type("Кнопка канала (BCM)", "4")
        apply("Пульт установлен")
        assertEquals(listOf("active", "active", "active"), listOf(active("mediamtx-viewer"), active("fpvctl"), active("vrx12-web")))
        assertTrue(File("/home/pi/mediamtx_viewer/bin/mediamtx").isFile)
        assertTrue(File("/etc/systemd/system/fpvctl.service").readText().contains("ExecStart=/opt/fpvctl/dist/fpvctl/fpvctl"))
        val dropin = File("/etc/systemd/system/vrx12-web.service.d/rpi-setup.conf").readText()
        // For this receiver the pin is written as VRX12_BUTTON_PIN together with the gpiochip0
        // device, and no CHAN_PIN entry appears.
        assertTrue(dropin, dropin.contains("VRX12_BUTTON_PIN=4") && dropin.contains("VRX12_GPIO_CHIP=/dev/gpiochip0") && !dropin.contains("CHAN_PIN"))
        compose.click("Открыть пульт")
        // Открыть пульт must open the receiver's port on the board's address. Robolectric records
        // the started intent, which is read here through shadowOf.
        assertEquals("http://127.0.0.1:${model.settings.receiver.port}/",
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity.dataString)

        // Toggling this option switches fpvctl from the built binary to the Python app in its
        // virtualenv, as checked below.
        compose.tick("Упакованная аналоговая бумага (Python-обёртки)")
        compose.click("FLYTO 1.2 ГГц"); compose.click("GEPRC MATEN 3.3 ГГц")
        // The 3.3 ГГц receiver takes separate band and channel pins; channel 3 later appears as
        // VRX33_CHAN_PIN=3.
        compose.type("BAND (BCM)", "2"); compose.type("CHANNEL (BCM)", "3")
        // A second receiver beside a running one is refused.
        apply("Уже работает vrx12-web: GPIO могут пересекаться")
        // Stopping vrx12-web clears the conflict, so the same settings then install.
        sh("$systemctl stop vrx12-web")
        apply("Пульт установлен")
        assertEquals("active", active("vrx33-web"))
        assertTrue(File("/etc/systemd/system/vrx33-web.service.d/rpi-setup.conf").readText().contains("VRX33_CHAN_PIN=3"))
        assertTrue(File("/etc/systemd/system/fpvctl.service").readText().contains("ExecStart=/opt/fpvctl/.venv/bin/python /opt/fpvctl/app.py"))
        assertEquals("active", active("fpvctl"))

        // The same pin for band and channel is refused before anything reaches the board.
        sh("$systemctl stop vrx33-web")
        // The 5.8 ГГц receiver keeps channel 3 from before, so setting band to 3 makes the two
        // pins equal.
        compose.click("GEPRC MATEN 3.3 ГГц"); compose.click("rapidFIRE 5.8 ГГц")
        compose.type("BAND (BCM)", "3")
        compose.click("Применить")
        // The wait ends once the analog section header is logged and the task has stopped. The
        // absent vrx58-web unit file then shows the refusal.
        compose.waitFor(60_000) { !model.taskRunning && model.log.text().contains("=== Аналоговая бумага ===") }
        compose.waitFor { !model.taskRunning }
        assertFalse(File("/etc/systemd/system/vrx58-web.service").exists())
    }

    @Test
    fun resetRemovesBothPapersAndRefusesAPathOutsideHome() {
        connected()
        // Both papers are deployed with the build, so the reset below has services, unit files and
        // a dist binary to remove.
        compose.tick("1. Цифровая бумага"); compose.tick("2. Аналоговая бумага"); compose.tick("Собрать Python на плате (PyInstaller)")
        apply("Аналоговая бумага настроена успешно")
        assertTrue(File("/home/pi/DigitalGarnonor/dist/main").exists())
        // Ticking again clears both papers, which leaves only the reset option selected.
        compose.tick("1. Цифровая бумага"); compose.tick("2. Аналоговая бумага"); compose.tick("3. Очистить бумаги (VPN сохраняется)")
        apply("Очистка бумаги завершена")
        assertTrue(model.log.text().contains("VPN (WireGuard) не затрагивается"))
        assertEquals(listOf("inactive", "inactive"), listOf(active("udp-relay"), active("mediamtx-viewer")))
        assertFalse(File("/etc/systemd/system/udp-relay.service").exists() || File("/home/pi/DigitalGarnonor").exists() || File("/home/pi/mediamtx_viewer").exists())
        // A digital paper path outside /home/pi must be refused.
        compose.runOnUiThread { model.updateSettings { it.copy(remote = it.remote.copy(digitalPaper = "/tmp/paper")) } }
        compose.click("Применить")
        compose.waitLog(model, "ОШИБКА: Небезопасный путь очистки: /tmp/paper")
        compose.waitFor { !model.taskRunning }
        // The trailing slash is dropped in the message, and the home directory itself is refused
        // too. .profile surviving shows that nothing under it was removed.
        compose.runOnUiThread { model.updateSettings { it.copy(remote = it.remote.copy(digitalPaper = "/home/pi/")) } }
        compose.click("Применить")
        compose.waitLog(model, "ОШИБКА: Небезопасный путь очистки: /home/pi")
        assertTrue(File("/home/pi/.profile").exists())
    }

    @Test
    fun paperSubnetsFollowTheTemplatesAndTheWarningShowsWhenDisconnected() {
        // Launched without connecting, so the tab shows the connect-first warning.
        launchApp().model().also { model = it }
        compose.click("Бумага")
        compose.onNodeWithText("Сначала подключитесь к малинке (вкладка «Подключение»)").assertExists()
        compose.runOnUiThread { model.paperAnalog = true }
        // The analog template alone yields 13, 14; adding the digital paper appends 1, 15 in that
        // order.
        compose.waitForText("Подсети бумаги: 13, 14")
        compose.runOnUiThread { model.paperDigital = true }
        compose.waitForText("Подсети бумаги: 13, 14, 1, 15")
        compose.click("Настройки"); compose.click("Шаблоны подсетей")
        // 300 is outside the 0–255 range and brings up the validation message.
        compose.type("Аналоговая: номера S", "300")
        compose.waitForText("Номер подсети: 0–255")
    }
}
