/*
 * Builds the app's main screen from the state held in AppViewModel: a header with the app-update
 * controls, a tab row, the content of the selected tab, and a log panel at the bottom. Each button
 * only calls a model method or changes model fields, and Compose redraws the screen when those
 * fields change. The log panel reads the model's log lines as state and is the only part that
 * keeps UI state of its own, the expanded flag, which AppScreen holds and passes down along with a
 * toggle callback.
 */
package ru.garnonor.rpisetup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garnonor.rpisetup.AppViewModel
import ru.garnonor.rpisetup.Tab
import ru.garnonor.rpisetup.update.AppUpdater

@Composable
fun AppScreen(model: AppViewModel) {
    val context = LocalContext.current
    // The log panel starts expanded; plain remember keeps the flag across recompositions but
    // resets it when the activity is recreated.
    var expanded by remember { mutableStateOf(true) }
    Scaffold { inner ->
        Column(
            Modifier.fillMaxSize().padding(inner).background(MaterialTheme.colorScheme.background),
        ) {
            Row(
                Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Raspberry Setup 0.2.5", Modifier.padding(start = 12.dp))
                // Disabled while model.updateBusy is set, so a check can't start again while an
                // update operation is still running.
                TextButton(onClick = { model.checkAppUpdate() }, enabled = !model.updateBusy) { Text("Обновить") }
            }
            // The offer row appears only while model.updateOffer is non-null.
            model.updateOffer?.let { offer ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("Доступна версия ${offer.version}", Modifier.padding(12.dp))
                    TextButton(onClick = { model.downloadAppUpdate() }, enabled = !model.updateBusy) { Text("Скачать") }
                }
            }
            // The install button appears only once model.downloadedApk is set. Any exception
            // thrown while starting the installer is caught and written to the log, with a fixed
            // text used when the exception has no message.
            model.downloadedApk?.let { apk ->
                TextButton(onClick = {
                    runCatching { AppUpdater(context).install(apk) }
                        .onFailure { model.log.error(it.message ?: "Не удалось открыть установщик") }
                }) { Text("Установить") }
            }
            // The selected index is the enum ordinal. This matches the tab's position because
            // Tab.entries lists the constants in declaration order.
            ScrollableTabRow(
                selectedTabIndex = model.tab.ordinal,
                containerColor = MaterialTheme.colorScheme.background,
                edgePadding = 8.dp,
            ) {
                // The material3 Tab is written with its full name because the imported enum Tab
                // hides that name here.
                Tab.entries.forEach { t ->
                    androidx.compose.material3.Tab(selected = model.tab == t, onClick = { model.tab = t }) { Text(t.title) }
                }
            }

            // weight(1f) gives this box all the height the header and log panel don't use, which
            // keeps the log panel at the bottom of the screen.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Each Tab constant needs a branch here, so adding a tab also means adding its
                // screen.
                when (model.tab) {
                    Tab.CONNECTION -> ConnectionScreen(model)
                    Tab.VPN -> VpnScreen(model)
                    Tab.PAPER -> PaperScreen(model)
                    Tab.COMMANDS -> CommandsScreen(model)
                    Tab.SETTINGS -> SettingsScreen(model)
                }
            }

            HorizontalDivider()
            LogPanel(model, expanded) { expanded = !expanded }
        }
    }
}

@Composable
private fun LogPanel(model: AppViewModel, expanded: Boolean, onToggle: () -> Unit) {
    val lines by model.log.lines.collectAsState()
    val listState = rememberLazyListState()
    // Keyed on the line count, so it runs again only when a line is added or removed. For example,
    // going from 9 lines to 10 scrolls to index 9. After a clear the list is empty and nothing
    // scrolls.
    LaunchedEffect(lines.size) {
        if (lines.isNotEmpty()) listState.animateScrollToItem(lines.size - 1)
    }
    Column(Modifier.background(Color(0xFF0E1015))) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Лог (${lines.size})",
                style = MaterialTheme.typography.labelLarge,
                color = HintColor,
            )
            Row {
                TextButton(onClick = onToggle) { Text(if (expanded) "Свернуть" else "Развернуть") }
                TextButton(onClick = { model.log.clear() }) { Text("Очистить") }
            }
        }
        // When collapsed, only the header row with its count and buttons is drawn, and the list
        // keeps its scroll state.
        if (expanded) {
            LazyColumn(
                Modifier.fillMaxWidth().height(200.dp),
                state = listState,
                contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            ) {
                // Any line that contains the substring ОШИБКА is drawn in the theme's error
                // colour, and all other lines use onSurfaceVariant.
                items(lines) { line ->
                    val color = if (line.contains("ОШИБКА")) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant
                    Text(line, fontSize = 11.sp, color = color, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
                }
            }
        }
    }
}
