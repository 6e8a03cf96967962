package ru.garnonor.rpisetup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels used by ConnectionScreen.
object ConnectionScreenSingletons {
    /**
     * Label text: the board was reinstalled, so remove the previously stored SSH key.
     */
    internal val forgetOldKeyLabel: @Composable RowScope.() -> Unit = {
        Text("Плата переустановлена: удалить прежний SSH-ключ")
    }

    internal val stopSearchLabel: @Composable RowScope.() -> Unit = {
        Text("Остановить поиск")
    }

    internal val findBySshLabel: @Composable RowScope.() -> Unit = {
        Text("Найти по SSH")
    }

    internal val connectLabel: @Composable RowScope.() -> Unit = {
        Text("Подключиться")
    }

    internal val cancelConnectLabel: @Composable RowScope.() -> Unit = {
        Text("Отменить подключение")
    }

    internal val disconnectLabel: @Composable RowScope.() -> Unit = {
        Text("Отключиться")
    }

    /**
     * Same text as connectLabel but a separate value, so editing one label leaves the other
     * unchanged.
     */
    internal val connectToHitLabel: @Composable RowScope.() -> Unit = {
        Text("Подключиться")
    }
}
