/*
 * Edits the SSH, control, subnet template, remote path and unit template settings through the
 * Settings tab, saves, relaunches and checks that both the settings and the connection form fields
 * carry the saved values. It then checks that Сбросить restores defaults in memory only, leaving
 * the saved preferences as they were. Finally it checks that Применить к формам copies the
 * settings into the forms.
 */
package ru.garnonor.rpisetup

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.garnonor.rpisetup.core.AppSettings

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @After fun close() = closeApp()

    @Test
    fun saveKeepsSettingsOverARestartResetAndApplyWorkInMemory() {
        var model = launchApp().model()
        compose.click("Настройки")
        compose.click("Шаблон udp-relay.service")
        // Index 6 is the text field whose value comes back as unitTemplate. Adding or reordering
        // text fields before it changes which field this replaces.
        compose.onAllNodes(hasSetTextAction())[6].performScrollTo().performTextReplacement("[Service]\nExecStart=/bin/true")
        compose.click("SSH по умолчанию")
        compose.type("Логин", "alice"); compose.type("Пароль", "pw")
        compose.type("Порт SSH", "2200"); compose.type("UDP управления", "5300")
        compose.type("Порты SSH для поиска", "22,")
        // A trailing comma stays in the field while typing instead of being reformatted away.
        compose.onNode(hasSetTextAction() and hasText("22,")).assertExists()
        compose.type("Порты SSH для поиска", "22, 99999, abc, 2222")
        // 99999 lies beyond the 0–65535 port range and abc is not a number, so only 22 and 2222
        // are kept.
        compose.waitFor { model.settings.ssh.scanPorts == listOf(22, 2222) }
        compose.type("Доп. подсети (обычно не нужны)", "127.0.0.1")
        compose.type("Multicast-группа по умолчанию", "239.1.1.1")
        compose.click("Шаблоны подсетей")
        compose.type("Аналоговая: номера S", "20, 21")
        compose.click("Пути на малинке")
        compose.type("Цифровая бумага", "/home/pi/dg")
        compose.click("Сохранить")
        compose.waitLog(model, "Настройки сохранены")
        closeApp()

        model = launchApp().model()
        val s = model.settings
        assertEquals(listOf("alice", "pw", 2200, 5300, listOf(22, 2222), "127.0.0.1", "239.1.1.1", "/home/pi/dg", "[Service]\nExecStart=/bin/true"),
            listOf(s.ssh.username, s.ssh.password, s.ssh.port, s.ssh.controlPort, s.ssh.scanPorts, s.ssh.scanTargets,
                s.control.multicastGroup, s.remote.digitalPaper, s.unitTemplate))
        // The connection form fields start from the saved settings.
        assertEquals(listOf("alice", "pw", 2200, 5300, "239.1.1.1"),
            listOf(model.connUser, model.connPassword, model.connPort, model.ctlPort, model.ctlMcast))
        // The saved subnet template also reaches the VPN install options.
        compose.waitFor { model.pulse.options.analogTemplate == "20, 21" }

        compose.click("Настройки")
        compose.click("Сбросить")
        compose.waitFor { model.settings == AppSettings() && model.connUser == "pi" }
        // Reset did not write to storage: the stored ssh.username is still alice.
        assertEquals("alice", ApplicationProvider.getApplicationContext<android.content.Context>()
            .getSharedPreferences("rpi_setup_settings", 0).getString("ssh.username", null))
        compose.click("SSH по умолчанию")
        compose.type("Логин", "bob")
        // Applying the edited but unsaved settings copies bob into the connection form.
        compose.click("Применить к формам")
        compose.waitFor { model.connUser == "bob" }
    }
}
