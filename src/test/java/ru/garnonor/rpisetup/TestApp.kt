package ru.garnonor.rpisetup

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider

/** Closed local port: every address the app contacts by itself points here unless a test says otherwise. */
const val CLOSED = "http://127.0.0.1:9"

/** Stores [values] as the app's settings, as the user would have saved them, before the app starts. */
fun presetSettings(values: Map<String, Any> = emptyMap()) {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val safe = mapOf(
        "forgejo.baseUrl" to "$CLOSED/", "update.manifest" to "$CLOSED/version.json",
        "update.fileBase" to "$CLOSED/dl/", "ssh.sweepSubnets" to false,
    ) + values - "pulse.apiBase"
    context.getSharedPreferences("rpi_setup_settings", Context.MODE_PRIVATE).edit().apply {
        safe.forEach { (k, v) -> if (v is Boolean) putBoolean(k, v) else if (v is Int) putInt(k, v) else putString(k, v.toString()) }
    }.commit()
    context.getSharedPreferences("pulse-options", Context.MODE_PRIVATE).edit()
        .putString("pulse.apiBase", values["pulse.apiBase"]?.toString() ?: "$CLOSED/api").commit()
}

private val launched = mutableListOf<ActivityScenario<MainActivity>>()

fun launchApp(values: Map<String, Any> = emptyMap()): ActivityScenario<MainActivity> {
    presetSettings(values)
    // Lifecycle keeps the first test's Application in a static factory; each test has its own.
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    return ActivityScenario.launch(MainActivity::class.java).also { launched += it }
}

/** Closes the activities a test started, so the next test sees only its own screen. */
fun closeApp() { launched.forEach { println(it.model().log.text()); it.close() }; launched.clear() }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = true, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.click(text: String) =
    onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()

/** Port of the stand-in Pi (stubs/pi/start.sh). */
val PI_PORT: Int = System.getenv("PI_PORT")?.toIntOrNull() ?: 2222

fun ActivityScenario<MainActivity>.model(): AppViewModel {
    var model: AppViewModel? = null
    onActivity { model = androidx.lifecycle.ViewModelProvider(it)[AppViewModel::class.java] }
    return model!!
}

fun ComposeTestRule.type(label: String, text: String) =
    onNode(androidx.compose.ui.test.hasSetTextAction() and androidx.compose.ui.test.hasText(label)).performTextReplacement(text)

/** Fills the Connection form with the stand-in Pi's address and the given login, and connects. */
fun ComposeTestRule.connect(user: String = "pi", password: String = "raspberry") {
    type("IP", "127.0.0.1"); type("Порт", "$PI_PORT"); type("Логин", user); type("Пароль", password)
    click("Подключиться")
}

/** Waits, letting the main thread run, until [condition] holds. */
fun ComposeTestRule.waitFor(timeoutMs: Long = 30_000, condition: () -> Boolean) =
    waitUntil(timeoutMs) { waitForIdle(); condition() }

fun ComposeTestRule.waitLog(model: AppViewModel, text: String, timeoutMs: Long = 30_000) =
    waitFor(timeoutMs) { model.log.text().contains(text) }

/** Ticks or clears the check box of the CheckRow labelled [label] (the box beside the text). */
fun ComposeTestRule.tick(label: String) {
    val text = onAllNodesWithText(label)[0].apply { runCatching { performScrollTo() } }.fetchSemanticsNode().boundsInRoot
    val boxes = onAllNodes(androidx.compose.ui.test.isToggleable())
    val index = boxes.fetchSemanticsNodes().indexOfFirst { kotlin.math.abs(it.boundsInRoot.center.y - text.center.y) < 40f }
    boxes[index].performClick()
}

/** Runs a command on this machine, which plays the board, and returns its output. */
fun sh(command: String): String = ProcessBuilder("bash", "-c", command).redirectErrorStream(true).start()
    .let { p -> p.inputStream.bufferedReader().readText().also { p.waitFor() } }

/** Waits up to 5 s for a stand-in server to listen on 127.0.0.1:[port]. */
fun waitForPort(port: Int) {
    for (i in 0 until 100) { if (runCatching { java.net.Socket("127.0.0.1", port).close() }.isSuccess) break; Thread.sleep(50) }
}
