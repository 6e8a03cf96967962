/*
 * Keeps each AppScreen label as a val on an object, built once on first access, so every
 * recomposition passes the same lambda reference rather than a new one.
 */
package ru.garnonor.rpisetup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels used by AppScreen.
object AppScreenSingletons {
    /**
     * The RowScope receiver matches the content slot of a Material3 Button, so these labels can be
     * passed straight in as button content.
     */
    internal val updatesLabel: @Composable RowScope.() -> Unit = {
        Text("Обновления")
    }

    internal val downloadApkLabel: @Composable RowScope.() -> Unit = {
        Text("Скачать APK")
    }

    internal val installApkLabel: @Composable RowScope.() -> Unit = {
        Text("Установить APK")
    }

    internal val clearLabel: @Composable RowScope.() -> Unit = {
        Text("Очистить")
    }
}
