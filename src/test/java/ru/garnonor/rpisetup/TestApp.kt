package ru.garnonor.rpisetup

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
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
    ) + values
    context.getSharedPreferences("rpi_setup_settings", Context.MODE_PRIVATE).edit().apply {
        safe.forEach { (k, v) -> if (v is Boolean) putBoolean(k, v) else if (v is Int) putInt(k, v) else putString(k, v.toString()) }
    }.commit()
    context.getSharedPreferences("pulse-options", Context.MODE_PRIVATE).edit().putString("pulse.apiBase", "$CLOSED/api").commit()
}

fun launchApp(values: Map<String, Any> = emptyMap()): ActivityScenario<MainActivity> {
    presetSettings(values)
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = true, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.click(text: String) = onAllNodesWithText(text)[0].performClick()
