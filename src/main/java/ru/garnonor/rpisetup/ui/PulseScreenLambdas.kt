/*
 * Holds fixed composable content lambdas, each showing one constant Russian string through Text,
 * for buttons, titles and field labels. Because they are top-level vals, each lambda is created
 * once and the same object is passed on every recomposition. Most take a RowScope receiver, while
 * loginTitle and passwordLabel take none, so the two groups fit different slot types.
 */
package ru.garnonor.rpisetup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches content slots such as Material3 Button's, so the Text is laid out
 * inside that button's row.
 */
internal val applySubnetProfileLabel: @Composable RowScope.() -> Unit = {
    Text("Применить профиль подсетей")
}

internal val textButtonILabel: @Composable RowScope.() -> Unit = {
    Text("I")
}

internal val logoutLabel: @Composable RowScope.() -> Unit = {
    Text("Выйти")
}

/**
 * Without a receiver, this and passwordLabel fit slots typed as plain composable lambdas, not
 * RowScope button content.
 */
internal val loginTitle: @Composable () -> Unit = {
    Text("Логин RPIPulse")
}

internal val passwordLabel: @Composable () -> Unit = {
    Text("Пароль")
}

internal val loginButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Войти")
}

internal val analogLabel: @Composable RowScope.() -> Unit = {
    Text("Аналоговая")
}

internal val digitalLabel: @Composable RowScope.() -> Unit = {
    Text("Цифровая")
}

internal val bothLabel: @Composable RowScope.() -> Unit = {
    Text("Обе")
}

internal val editLabel: @Composable RowScope.() -> Unit = {
    Text("✎")
}

internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text("Удалить")
}

internal val addLabel: @Composable RowScope.() -> Unit = {
    Text("+")
}

internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}

internal val openVpnAccessLabel: @Composable RowScope.() -> Unit = {
    Text("Открыть доступ к подсетям через VPN")
}

internal val checkInstallLabel: @Composable RowScope.() -> Unit = {
    Text("Проверить установку")
}

internal val repeatTaskLabel: @Composable RowScope.() -> Unit = {
    Text("Повторить сохранённую задачу RPIPulse")
}

internal val cancelReserveLabel: @Composable RowScope.() -> Unit = {
    Text("Отменить резерв")
}

internal val refreshBoardLabel: @Composable RowScope.() -> Unit = {
    Text("Обновить состояние платы")
}

internal val openRpiPulseLabel: @Composable RowScope.() -> Unit = {
    Text("Открыть RPIPulse")
}
