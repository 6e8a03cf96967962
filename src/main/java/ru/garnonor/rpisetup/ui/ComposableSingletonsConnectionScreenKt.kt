package ru.garnonor.rpisetup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels used by ConnectionScreen.
object ConnectionScreenSingletons {
    /**
     * Label text: the board was reinstalled, so remove the previously stored SSH key.
     */
    internal val `lambda$1557218075`: @Composable RowScope.() -> Unit = {
        Text("Плата переустановлена: удалить прежний SSH-ключ")
    }

    internal val `lambda$_245675621`: @Composable RowScope.() -> Unit = {
        Text("Остановить поиск")
    }

    internal val `lambda$_398410846`: @Composable RowScope.() -> Unit = {
        Text("Найти по SSH")
    }

    internal val `lambda$1618068990`: @Composable RowScope.() -> Unit = {
        Text("Подключиться")
    }

    internal val `lambda$_437445038`: @Composable RowScope.() -> Unit = {
        Text("Отменить подключение")
    }

    internal val `lambda$847617491`: @Composable RowScope.() -> Unit = {
        Text("Отключиться")
    }

    /**
     * Same text as lambda$1618068990 but a separate value, so editing one label leaves the other
     * unchanged.
     */
    internal val `lambda$241904146`: @Composable RowScope.() -> Unit = {
        Text("Подключиться")
    }
}
