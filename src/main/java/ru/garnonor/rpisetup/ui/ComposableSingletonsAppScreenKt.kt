package ru.garnonor.rpisetup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels used by AppScreen.
object AppScreenSingletons {
    /**
     * Each label is created once with this object and holds no state, so every use shares one
     * instance.
     */
    internal val `lambda$1711883779`: @Composable RowScope.() -> Unit = {
        Text("Обновления")
    }

    internal val `lambda$_1377502699`: @Composable RowScope.() -> Unit = {
        Text("Скачать APK")
    }

    internal val `lambda$_1169155299`: @Composable RowScope.() -> Unit = {
        Text("Установить APK")
    }

    internal val `lambda$1130387168`: @Composable RowScope.() -> Unit = {
        Text("Очистить")
    }
}
