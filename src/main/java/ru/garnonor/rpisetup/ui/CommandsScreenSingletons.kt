/*
 * Holds ready-made Compose button labels as lambdas with a RowScope receiver, which matches the
 * content slot type of Material3 buttons. Each label lives as one value in a singleton object, so
 * callers pass the same lambda instance on every recomposition instead of building a new one at
 * each call site.
 */
package ru.garnonor.rpisetup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Internal, so the labels are visible only inside this module; each property is initialized once,
 * with the object on first access.
 */
internal object CommandsScreenSingletons {
    val changeLabel: @Composable RowScope.() -> Unit = { Text("Сменить") }
    val readHostLabel: @Composable RowScope.() -> Unit = { Text("Прочитать хост") }
    val installHostLabel: @Composable RowScope.() -> Unit = { Text("Установить хост") }
    val readIpLabel: @Composable RowScope.() -> Unit = { Text("Прочитать IP") }
    val chooseIpLabel: @Composable RowScope.() -> Unit = { Text("Выбрать IP") }
    val autoLabel: @Composable RowScope.() -> Unit = { Text("Авто") }
    val interfacesLabel: @Composable RowScope.() -> Unit = { Text("Интерфейсы") }
    val readAddressesLabel: @Composable RowScope.() -> Unit = { Text("Прочитать адреса") }
    val applyAndSaveLabel: @Composable RowScope.() -> Unit = { Text("Применить и сохранить") }
    val readMacLabel: @Composable RowScope.() -> Unit = { Text("Прочитать MAC") }
    val bySerialLabel: @Composable RowScope.() -> Unit = { Text("По серийнику") }
    val applyMacLabel: @Composable RowScope.() -> Unit = { Text("Применить MAC") }
    val readMulticastLabel: @Composable RowScope.() -> Unit = { Text("Прочитать multicast") }
    val sendLabel: @Composable RowScope.() -> Unit = { Text("Отправить") }
    val rebootLabel: @Composable RowScope.() -> Unit = { Text("Перезагрузить") }
    val refreshListLabel: @Composable RowScope.() -> Unit = { Text("Обновить список") }
    /**
     * These Small variants set the font size to 13.sp, while the other labels use Text's default
     * size.
     */
    val readSmallLabel: @Composable RowScope.() -> Unit = { Text("Прочитать", fontSize = 13.sp) }
    val applySmallLabel: @Composable RowScope.() -> Unit = { Text("Применить", fontSize = 13.sp) }
    val applyAndSaveSmallLabel: @Composable RowScope.() -> Unit = {
        Text("Применить и сохранить", fontSize = 13.sp)
    }
    /**
     * A single plus sign; it takes the default font size.
     */
    val plusLabel: @Composable RowScope.() -> Unit = { Text("+") }
    val removeLabel: @Composable RowScope.() -> Unit = { Text("Убрать") }
}
