/*
 * Launches the app, waits for the bundled scripts to be unpacked and for the update check to
 * appear, then opens each tab and checks that its title is shown. Finally it waits for a nonzero
 * script file count on Settings and checks that clearing the log leaves Лог (0).
 */
package ru.garnonor.rpisetup

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    @After fun close() = closeApp()

    @Test
    fun tabsOpenTheirScreensScriptsAreUnpackedAndLogClears() {
        launchApp()
        compose.waitForText("Встроенные скрипты распакованы")
        compose.waitForText("Проверка обновления")
        listOf(
            "VPN" to "VPN и RPIPulse", "Бумага" to "Настройка бумаги", "Команды" to "Команды на малинке",
            "Настройки" to "Пароли хранятся на устройстве в открытом виде", "Подключение" to "Подключение к малинке",
        ).forEach { (tab, title) ->
            compose.click(tab)
            compose.onNodeWithText(title).assertIsDisplayed()
        }
        compose.click("Настройки")
        // Matches Файлов: as a substring. The regex needs the count to begin with 1–9, so 0 fails
        // while 12 passes.
        compose.waitUntil { compose.onAllNodesWithText("Файлов: ", true).fetchSemanticsNodes()
            .any { Regex("Файлов: [1-9]").containsMatchIn(it.config.toString()) } }
        compose.click("Очистить")
        compose.onNodeWithText("Лог (0)").assertIsDisplayed()
    }
}
