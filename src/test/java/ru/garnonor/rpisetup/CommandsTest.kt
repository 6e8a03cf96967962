/*
 * UI tests of the Commands tab against a Python relay (main.py) listening on a free UDP port and
 * against the Pi reached over SSH, which uses a scripts directory copied into
 * /home/pi/DigitalGarnonor. Before each test the directory is rebuilt with an extra fail.sh that
 * prints "broken" and exits 3, the relay is started, the app connects, waits until the scripts are
 * listed and no task runs, opens the tab and types the relay port. After each test the app is
 * closed, the relay killed and the directory deleted.
 */
package ru.garnonor.rpisetup

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.DatagramSocket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.garnonor.rpisetup.control.PortPair

/** Commands tab: the bundled relay stand-in (main.py) on 127.0.0.1 and the stand-in Pi over SSH. */
@RunWith(AndroidJUnit4::class)
class CommandsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var relay: Process
    /**
     * A free port is found by binding to port 0 and closing the socket; the relay binds it
     * afterwards.
     */
    private val relayPort = DatagramSocket(0).use { it.localPort }
    private val board = File("/home/pi/DigitalGarnonor")
    private lateinit var model: AppViewModel

    @Before fun start() {
        // The digital paper as a deploy leaves it on the board, plus a failing script of the board's own.
        ProcessBuilder("bash", "-c", "rm -rf $board && cp -r src/main/assets/scripts/DigitalGarnonor $board && " +
            "mkdir -p $board/bash && printf 'echo broken\\nexit 3\\n' > $board/bash/fail.sh && chown -R pi: $board").inheritIO().start().waitFor()
        // The temp file is deleted at once, so the relay starts with no config file at that path.
        val config = Files.createTempFile("relay", ".json").toFile().apply { delete() }
        relay = ProcessBuilder("python3", "$board/Python/main.py", "$relayPort").apply { environment()["RELAY_CONFIG"] = config.path }.start()
        model = launchApp().model()
        compose.connect()
        compose.waitLog(model, "Найдено скриптов")
        compose.waitFor { !model.taskRunning }
        compose.click("Команды")
        compose.type("UDP-порт", "$relayPort")
    }

    @After fun stop() { closeApp(); relay.destroy(); board.deleteRecursively() }

    private fun send(label: String, index: Int = 0): String {
        // Cleared first, so the wait below sees only the reply to this click.
        model.ctlLastReply = ""
        // Several nodes may carry the same text; index picks one, scrolled into view before the
        // click.
        compose.onAllNodesWithText(label)[index].performScrollTo().performClick()
        compose.waitFor { !model.taskRunning && model.ctlLastReply.isNotEmpty() }
        return model.ctlLastReply
    }

    @Test
    fun quickCommandsAndFormsTalkToTheRelay() {
        assertTrue(send("Статус").contains("version 2.0-stand-in"))
        compose.onNodeWithText("Ответ:").assertExists()
        assertEquals("OK: пауза", send("Пауза"))
        compose.type("Хост пересылки", "127.0.0.5")
        send("Задать")
        // With the host field empty, "remote?" queries the relay and the model fills ctlRemote
        // from its answer.
        compose.type("Хост пересылки", "")
        send("remote?")
        assertEquals("127.0.0.5", model.ctlRemote)
        // The reply ends in six octets starting with 02, and the model keeps that MAC.
        assertTrue(send("Новый").matches(Regex(".+: 02(:[0-9a-f]{2}){5}")))
        assertTrue(model.ctlMac.startsWith("02:"))
        // A rejected command is logged but fills no field.
        compose.type("Своя команда", "frobnicate")
        assertTrue(send("Отправить").startsWith("ERROR"))
    }

    @Test
    fun relayScriptsRunOverSsh() {
        compose.click("Реле ВКЛ")
        compose.waitLog(model, "relay on")
        assertEquals("on", File(board, "relay/state").readText().trim())
    }

    @Test
    fun customCommandsAndTheRebootGuard() {
        compose.type("Своя команда", "")
        // The button is disabled for an empty command, so the model is called directly to reach
        // its own empty-command check.
        compose.onNodeWithText("Отправить").assertIsNotEnabled()
        scenarioSend("")
        compose.waitLog(model, "Пустая команда — нечего отправлять")
        compose.type("Своя команда", "reboot now")
        compose.click("Отправить")
        // A reboot is held back until the confirmation box is ticked, and the flag is cleared
        // again after sending.
        compose.waitLog(model, "Это перезагрузка")
        compose.tick("Разрешить перезагрузку малины")
        assertTrue(send("Отправить").startsWith("OK: reboot"))
        assertFalse(model.ctlConfirmReboot)
    }

    private fun scenarioSend(command: String) = compose.runOnUiThread { model.sendControlCommand(command) }

    @Test
    fun portPairsAreReadEditedAndApplied() {
        compose.click("Прочитать")
        // The relay starts with the single pair 2402/2402.
        compose.waitFor { model.ctlPairs.toList() == listOf(PortPair(2402, 2402)) }
        compose.type("Приём", "5000"); compose.type("Отправка", "5001")
        compose.click("+")
        compose.waitForText("Список изменён")
        compose.click("+")
        compose.waitForText("Порт прослушки 5000 уже есть в списке")
        // Removing the first row leaves only 5000/5001, which "Только эти" applies as the whole
        // list.
        compose.onAllNodesWithText("Удалить")[0].performScrollTo().performClick()
        compose.click("Только эти")
        compose.waitLog(model, "Применено. На малинке сейчас пар: 1")
        assertEquals(listOf(PortPair(5000, 5001)), model.ctlPairs.toList())
        assertTrue(model.ctlLastReply.contains("сохранено"))
        assertFalse(model.ctlPairsDiffer)
        // With the list emptied, adding is refused with the empty-list message.
        model.ctlPairs.clear()
        compose.click("Добавить")
        compose.waitForText("Список пуст — добавьте хотя бы одну пару портов")
    }

    @Test
    fun boardScriptsAreListedAndRun() {
        compose.click("Обновить список")
        compose.waitFor { !model.taskRunning && model.cmdScripts.contains("$board/relay/relay_off.sh") && model.cmdScripts.contains("$board/Python/main.py") }
        compose.click("$board/relay/relay_off.sh")
        compose.waitLog(model, "relay off")
        compose.waitFor { !model.taskRunning }
        // A script moved on the board since the listing is found by its name.
        sh("mv $board/bash/fail.sh $board/fail.sh")
        compose.click("$board/bash/fail.sh")
        compose.waitLog(model, "Скрипт завершился с кодом 3")
        assertTrue(model.log.text().contains("Найден и запомнен путь: $board/fail.sh"))
        assertTrue(model.log.text().contains("broken"))
    }
}
