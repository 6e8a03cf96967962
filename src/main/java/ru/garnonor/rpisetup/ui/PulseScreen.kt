/*
 * Renders the board's VPN and RPIPulse setup screens from the state in `vm.pulse` and the
 * connection fields of `AppViewModel`. Each user action writes to `pulse` (its options, the
 * row-edit fields, or a method call), and the next recomposition reads the result back. Most
 * actions are enabled only when the shared busy flags are clear. Many also require that
 * `pulse.probeHost` equals the trimmed `connIp`, so a probe read from a different board never
 * drives this one. Editing the S list always goes through `rowEdit`/`rowNumber` first, then hands
 * the whole rebuilt list to `changeRows`.
 */
package ru.garnonor.rpisetup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ru.garnonor.rpisetup.AppViewModel
import ru.garnonor.rpisetup.R
import ru.garnonor.rpisetup.pulse.PulseConnection
import ru.garnonor.rpisetup.pulse.Subnets
import ru.garnonor.rpisetup.pulse.pulseStage
import ru.garnonor.rpisetup.pulse.strings

/**
 * Each keystroke copies `options` with one template replaced and saves at once. Afterwards both
 * templates are parsed, and only a parse that throws produces a hint, so bad text is reported
 * without blocking typing.
 */
@Composable
fun PulseTemplates(vm: AppViewModel) {
    val pulse = vm.pulse
    LabeledField("Аналоговая: номера S", pulse.options.analogTemplate, {
        pulse.options = pulse.options.copy(analogTemplate = it)
        pulse.saveOptions()
    })
    LabeledField("Цифровая: номера S", pulse.options.digitalTemplate, {
        pulse.options = pulse.options.copy(digitalTemplate = it)
        pulse.saveOptions()
    })
    Hint("Номера 0–255 через запятую. Шаблон не меняет сеть установленной платы.")
    // Each template is checked on its own. If `Subnets.numbers` accepts a template, nothing is
    // shown; if it throws, the exception message appears as a hint.
    listOf(pulse.options.analogTemplate, pulse.options.digitalTemplate).forEach { value ->
        runCatching { Subnets.numbers(value) }.exceptionOrNull()?.message?.let { Hint(it) }
    }
}

@Composable
fun PaperNetworkProfile(vm: AppViewModel) {
    val pulse = vm.pulse
    val analog = vm.paperAnalog
    val digital = vm.paperDigital
    // The effect is keyed on both flags, so toggling either one re-runs `selectPaper`. It is
    // registered before the early return, so it still runs when both flags are off.
    LaunchedEffect(analog, digital) { pulse.selectPaper(vm.paperAnalog, vm.paperDigital) }
    // With neither paper selected the rest of the profile is hidden, but the effect above has
    // already pushed that empty selection.
    if (!analog && !digital) return

    Text("Подсети бумаги: ${pulse.options.subnets}")
    Hint(
        "Установка бумаги и настройка сети имеют отдельные результаты; " +
            "повторяйте только незавершённый этап."
    )
    // This is the only call here that passes `true` and the board IP. It requires that the last
    // probe came from the typed host; the comparison trims `connIp`, so a trailing space does not
    // disable the button.
    OutlinedButton(
        onClick = { pulse.selectPaper(vm.paperAnalog, vm.paperDigital, true, vm.connIp) },
        enabled = !pulse.busy && pulse.probeHost == vm.connIp.trim(),
    ) { Text("Применить к плате с подтверждением") }
    if (pulse.probeHost != vm.connIp.trim()) {
        Hint("Сначала прочитайте состояние выбранной платы во вкладке VPN.")
    }
}

@Composable
fun PulseSection(vm: AppViewModel) {
    val pulse = vm.pulse
    val uriHandler = LocalUriHandler.current
    // A task running in the view model and pulse's own work both count as busy, and either one
    // disables most controls below.
    val busy = vm.taskRunning || pulse.busy
    // The connection is rebuilt on every recomposition from the current fields. Each click uses
    // the values shown at that moment.
    val connection = PulseConnection(
        vm.connIp.trim(), vm.connPort, vm.connUser, vm.connPassword,
    )

    // Because `pulse.busy` is a key, the effect re-runs when an operation ends. The `probeHost`
    // check then stops a repeated inspection of a host that has already been read, so only a new
    // IP or a fresh SSH connection triggers one.
    LaunchedEffect(vm.sshConnected, vm.connIp, pulse.busy) {
        if (vm.sshConnected && !pulse.busy && pulse.probeHost != vm.connIp.trim()) {
            pulse.inspect(connection)
        }
    }

    // A probe read from a previously typed IP becomes null here. The state text, interface list
    // and LAN addresses therefore never show another board's data.
    val probe = pulse.probe.takeIf { pulse.probeHost == vm.connIp.trim() }
    val working = probe?.optString("state") == "working"
    // A node counts as registered only if it has both a probe for this host and a non-empty editor
    // device id. That choice switches the row source to `editor.rows` and the permission check to
    // `canManageNetwork`.
    val registeredNode = probe != null && pulse.editor.deviceId.isNotEmpty()
    var showHelp by remember { mutableStateOf(false) }
    SectionCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    "VPN и RPIPulse",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { showHelp = !showHelp }) {
                    Icon(Icons.AutoMirrored.Outlined.HelpOutline, contentDescription = null)
                    Spacer(Modifier.width(4.dp))
                    Text("Помощь")
                }
            }
            if (showHelp) {
                Hint(
                    "Установка: admin/superadmin или client с правом установки. " +
                        "Изменение сети требует отдельного разрешения. " +
                        "Первый SSH-ключ запоминается; изменившийся блокируется.",
                )
                Hint(
                    "Виртуальный доступ включается отдельной заявкой. " +
                        "Ожидание подключения не означает применение. " +
                        "Маршрут оператора: 10.64.0.0/12 через WireGuard.",
                )
                CheckRow(
                    pulse.options.ledChecks,
                    { pulse.options = pulse.options.copy(ledChecks = it) },
                    "Индикатор: интернет, VPN, MQTT",
                )
            }

            // A stored username means the account is already checked, so only logout is offered.
            // Otherwise the login fields appear, and checking needs a non-empty password.
            if (pulse.username.isNotEmpty()) {
                Text("Аккаунт: ${pulse.username}")
                TextButton(onClick = pulse::logout, enabled = !busy) { Text("Выйти") }
            } else {
                OutlinedTextField(pulse.options.username, { pulse.options = pulse.options.copy(username = it) },
                    enabled = !busy, label = { Text("Логин VPN") }, singleLine = true)
                OutlinedTextField(pulse.password, { pulse.password = it },
                    enabled = !busy, label = { Text("Пароль") }, visualTransformation = PasswordVisualTransformation(),
                    singleLine = true)
                Button(onClick = pulse::login,
                    enabled = !busy && pulse.password.isNotEmpty()) { Text("Проверить VPN-аккаунт") }
            }

            Text("Плата: ${vm.connIp}")
            if (!vm.sshConnected && probe != null) {
                Hint(
                    "Последнее прочитанное состояние. Заявки сети сохраняются " +
                        "на сервере и применятся после подключения.",
                )
            }
            // A missing probe, a missing `state` key or an unknown state value all fall through to
            // "not checked yet".
            Text(
                when (probe?.optString("state")) {
                    "new" -> "VPN ещё не настроен"
                    "working" -> if (probe?.optBoolean("pulse_active") == true) {
                        "VPN и RPIPulse работают"
                    } else {
                        "VPN работает"
                    }
                    "inactive" -> "VPN настроен, но соединение не установлено"
                    else -> "Состояние ещё не проверено"
                },
            )

            // Interface names come from the probe when it lists them; without a matching probe the
            // view model's list is used.
            val ifaceOptions = probe?.optJSONArray("interfaces")?.strings()
                ?: vm.vpnIfaceOptions.toList()
            // While busy, or once the VPN is working, the interfaces are shown as text only, so
            // they cannot be changed under a running or configured setup.
            if (busy || working) {
                Text(
                    "Интернет: ${pulse.options.wan} · Устройства: " +
                        if (pulse.options.withLan) pulse.options.lan else "Не используется",
                )
            } else {
                DropdownField("Интернет", pulse.options.wan, ifaceOptions, { it }, {
                    pulse.options = pulse.options.copy(wan = it)
                })
                // "Не используется" acts as a marker rather than an interface. Choosing it sets
                // `withLan` to false and clears `lan`. The list leaves out the current WAN, so one
                // interface cannot serve both roles.
                val lanValue = if (pulse.options.withLan) pulse.options.lan else "Не используется"
                DropdownField(
                    "Устройства",
                    lanValue,
                    listOf("Не используется") + ifaceOptions.filterNot { it == pulse.options.wan },
                    { it },
                    { item ->
                        pulse.options = pulse.options.copy(
                            withLan = item != "Не используется",
                            lan = if (item == "Не используется") "" else item,
                        )
                    },
                )
            }

            // Unparsable subnet text yields an empty list, so the row editor simply shows no rows.
            val numbers = runCatching { Subnets.numbers(pulse.options.subnets) }.getOrDefault(emptyList())
            // This reads as `!busy && (registered ? canManageNetwork : !working)`. A working board
            // that is not registered can never be edited here.
            val canManage = !busy && if (registeredNode) pulse.canManageNetwork else !working
            if (pulse.options.withLan || registeredNode) {
                Text("Добавить шаблон:")
                Row(verticalAlignment = Alignment.Top) {
                    TextButton({ pulse.addTemplate(true, false) },
                        enabled = canManage && pulse.rowEdit == null) { Text("RPIPulse 1") }
                    TextButton({ pulse.addTemplate(false, true) },
                        enabled = canManage && pulse.rowEdit == null) { Text("RPIPulse 2") }
                    TextButton({ pulse.addTemplate(true, true) },
                        enabled = canManage && pulse.rowEdit == null) { Text("Все бумаги") }
                }
                Row(verticalAlignment = Alignment.Top) {
                    Text("S", Modifier.weight(0.4f))
                    Text("IP малинки", Modifier.weight(1f))
                    Text("Виртуальная подсеть", Modifier.weight(1f))
                }
                // The LAN IP column prefers the editor row, then the first probed address that
                // starts with the 192.168 prefix plus the number and a dot. The trailing dot means
                // S=5 matches `…5.` addresses but not `…50.` ones.
                numbers.forEachIndexed { index, number ->
                    val row = if (registeredNode) pulse.editor.rows.firstOrNull { it.subnet == number } else null
                    val routedAddress = probe?.optJSONObject("network")
                        ?.optJSONArray("lan_addresses")?.strings()
                        ?.firstOrNull { it.startsWith("192.168.$number.") }
                    Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainer)) {
                        Row(Modifier.padding(6.dp), verticalAlignment = Alignment.Top) {
                            Text("$number", Modifier.weight(0.4f))
                            Text(row?.lanIp ?: routedAddress ?: "После установки", Modifier.weight(1f))
                            Text(row?.virtualNet ?: "Не выделена", Modifier.weight(1f))
                        }
                        Row(verticalAlignment = Alignment.Top) {
                            // Every row button is disabled while `rowEdit` is set, so only one
                            // edit is open at a time. Editing pre-fills the current number.
                            TextButton({ pulse.rowEdit = index; pulse.rowNumber = "$number" },
                                enabled = canManage && pulse.rowEdit == null) { Text("Изменить") }
                            TextButton({
                                // Deleting removes the entry by position and sends the whole
                                // shortened list, not just the removed number.
                                pulse.changeRows(numbers.toMutableList().also { it.removeAt(index) })
                            }, enabled = canManage && pulse.rowEdit == null) { Text("Удалить") }
                        }
                    }
                }
                // `rowEdit == numbers.size` marks an append rather than a replacement. Adding
                // stops at 16 entries.
                OutlinedButton(
                    onClick = { pulse.rowEdit = numbers.size; pulse.rowNumber = "" },
                    enabled = canManage && pulse.rowEdit == null && numbers.size < 16,
                ) { Text("Добавить S") }
                pulse.rowEdit?.let { index ->
                    LabeledField("S (0–255)", pulse.rowNumber, { pulse.rowNumber = it })
                    // The candidate's own index is skipped in the duplicate check. With numbers
                    // `[3, 7]` and index 1 being edited, "3" gives null but "7" is accepted.
                    val number = pulse.rowNumber.toIntOrNull()?.takeIf {
                        it in 0..255 && numbers.filterIndexed { i, _ -> i != index }.none { used -> used == it }
                    }
                    Button({
                        val next = numbers.toMutableList()
                        // An index inside the list replaces that entry; the append index adds a
                        // new one. The `!!` relies on the button being enabled only when `number`
                        // is non-null.
                        if (index < next.size) next[index] = number!!
                        else next.add(number!!)
                        pulse.changeRows(next)
                    }, enabled = canManage && number != null) {
                        Text(
                            if (registeredNode) {
                                "Сохранить с доступом через VPN"
                            } else {
                                "Сохранить"
                            },
                        )
                    }
                    // Cancelling only clears `rowEdit`. The typed `rowNumber` is left as is and is
                    // overwritten the next time an edit opens.
                    TextButton({ pulse.rowEdit = null }, enabled = !busy) { Text("Отмена") }
                }
                if (registeredNode) {
                    Text("${pulse.editor.status} · revision ${pulse.editor.revision}")
                    // A queue error is shown only when the string is non-empty.
                    pulse.editor.queue?.optString("error")?.takeIf(String::isNotEmpty)?.let {
                        Hint("Причина: $it")
                    }
                    // The profile is saved with the currently parsed numbers, not with
                    // `editor.rows`.
                    OutlinedButton(
                        onClick = { pulse.saveProfile(numbers) },
                        enabled = canManage,
                    ) { Text("Применить заявки отдельной командой") }
                }
            }

            // A pending request is shown only when it belongs to the host now typed in.
            pulse.pending?.takeIf { it.host == vm.connIp.trim() }?.let { pending ->
                Text(pulseStage(pending.stage))
                if (pending.watchesJob) {
                    OutlinedButton({ pulse.checkJob(false) }, enabled = !busy) { Text("Проверить состояние") }
                }
                if (pending.stage == "job-unknown") {
                    OutlinedButton({ pulse.checkJob(true) }, enabled = !busy) { Text("Повторить проверку") }
                }
                if (pending.canCancel) {
                    OutlinedButton(pulse::cancelReservation, enabled = !busy) { Text("Отменить заявку") }
                }
            }

            // `request("")` is used only as a check: install is allowed when the options build a
            // request without throwing, or when the VPN is already working.
            val canInstall = !busy && vm.sshConnected && pulse.canInstall &&
                !pulse.journalError && (working || runCatching { pulse.options.request("") }.isSuccess)
            Button(onClick = { pulse.install(connection) }, enabled = canInstall) {
                Text(
                    if (working) {
                        "Продолжить / проверить RPIPulse"
                    } else {
                        "Установить VPN и RPIPulse"
                    },
                )
            }
            OutlinedButton({ pulse.inspect(connection) }, enabled = !busy && vm.sshConnected) {
                Text("Проверить сейчас")
            }
            if (pulse.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // This button has no `enabled` condition, so it stays clickable whenever `installing`
            // is true, including while busy.
            if (pulse.installing) OutlinedButton(pulse::cancelPreparation) { Text("Отменить подготовку") }
            if (pulse.status.isNotEmpty()) Text(pulse.status)
            pulse.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // An unrecognised key shows its endpoint and fingerprint, and it stays until the user
            // chooses to trust it.
            pulse.unknownKey?.let { key ->
                Text("${key.endpoint}: ${key.fingerprint}")
                OutlinedButton(pulse::trustKey, enabled = !busy) { Text("Доверять ключу") }
            }
            TextButton(
                onClick = { uriHandler.openUri("https://vendor.example") },
            ) {
                Icon(
                    painterResource(R.drawable.ic_bdoor_mark),
                    contentDescription = null,
                    tint = Color.Unspecified,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text("Производитель: vendor.example")
            }
        }
    }
}
