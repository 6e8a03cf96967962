package ru.garnonor.rpisetup

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Not a test: the README's start command. Starts MainActivity under Robolectric with every
 * address the app contacts by itself pointed at a closed local port, opens the tab named by
 * -Dtab= (Подключение by default) and prints what the screen shows.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun show() {
        launchApp()
        compose.waitForText("Встроенные скрипты распакованы")
        System.getProperty("tab")?.takeIf { it.isNotBlank() }?.let { compose.click(it) }
        compose.waitForIdle()
        val root = compose.onRoot().fetchSemanticsNode().boundsInRoot
        val nodes = compose.onAllNodes(SemanticsMatcher("text") {
            it.config.getOrNull(SemanticsProperties.Text) != null || it.config.getOrNull(SemanticsProperties.EditableText) != null
        }, useUnmergedTree = true).fetchSemanticsNodes()
        println("=== Raspberry Setup: what the screen shows ===")
        nodes.filter { it.boundsInRoot.overlaps(root) && it.boundsInRoot.height > 0f }.forEach { node ->
            val text = node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ")
            val field = node.config.getOrNull(SemanticsProperties.EditableText)?.let { " [поле: $it]" }.orEmpty()
            println("  $text$field")
        }
    }
}
