/*
 * Follows the same pattern for PaperScreen: each label lambda is created once when the object is
 * first used and is reused as a single reference afterwards.
 */
package ru.garnonor.rpisetup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels used by PaperScreen.
object PaperScreenSingletons {
    internal val readVersionLabel: @Composable RowScope.() -> Unit = {
        Text("Прочитать версию с платы")
    }

    internal val openWebConsoleLabel: @Composable RowScope.() -> Unit = {
        Text("Открыть веб-пульт")
    }

    internal val applyLabel: @Composable RowScope.() -> Unit = {
        Text("Применить")
    }
}
