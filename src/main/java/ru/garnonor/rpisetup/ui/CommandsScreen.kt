/*
 * Compose screen that drives the relay control daemon on the Pi and runs scripts from its work
 * folders, all through AppViewModel. Text fields read and write the view model's ctl* properties
 * directly, and buttons build command strings from them and pass them to sendControlCommand.
 * Almost every action button is disabled while vm.taskRunning is true, so only one remote
 * operation is started at a time. Nothing below the title is shown until sshConnected is true.
 * PortPairsEditor keeps an editable list of port pairs in ctlPairs, which is read from and pushed
 * to the Pi by view model calls.
 */
package ru.garnonor.rpisetup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garnonor.rpisetup.AppViewModel
import ru.garnonor.rpisetup.control.ControlClient
import ru.garnonor.rpisetup.deploy.ScriptRunner

/**
 * Screen for the Pi's control daemon commands and remote script runs.
 */
@Composable
fun CommandsScreen(vm: AppViewModel) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SectionTitle("Команды на малинке")
        // While SSH is down, only the warning renders, so neither the control card nor the script
        // scan effect is composed.
        if (!vm.sshConnected) {
            WarningText("Сначала подключитесь к малинке (вкладка «Подключение»)")
        } else {
            // The effect starts whenever this branch enters composition. The key is always true
            // inside the branch, so it reruns only when the connection drops and comes back, or
            // when the screen is recomposed from scratch.
            LaunchedEffect(vm.sshConnected) { vm.ensureCmdScanned() }
            Text("Управление ретранслятором (UDP)", style = MaterialTheme.typography.titleSmall)
            SectionCard {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Адрес: ${vm.connIp}")
                    NumberField("UDP-порт", vm.ctlPort, { vm.ctlPort = it }, Modifier.width(160.dp))
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each QUICK_COMMANDS entry is destructured into a button label and the
                        // exact string sent when it is pressed.
                        for ((label, command) in ControlClient.QUICK_COMMANDS) {
                            OutlinedButton(onClick = { vm.sendControlCommand(command) }, enabled = !vm.taskRunning) { Text(label, fontSize = 13.sp) }
                        }
                    }
                    HorizontalDivider()
                    PortPairsEditor(vm)
                    HorizontalDivider()
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                        LabeledField("Multicast-группа", vm.ctlMcast, { vm.ctlMcast = it }, Modifier.weight(1f), placeholder = "224.0.0.1")
                        OutlinedButton(onClick = { vm.sendControlCommand("mcast ${vm.ctlMcast.trim()}") }, enabled = !vm.taskRunning) { Text("mcast") }
                    }
                    LabeledField("Своя команда", vm.ctlCommand, { vm.ctlCommand = it }, placeholder = "например: add 5000:5001")
                    LabeledField("Хост пересылки", vm.ctlRemote, { vm.ctlRemote = it })
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each setting follows one pattern: the bare command word reads the
                        // current value, and the word plus the field sets it. The set button is
                        // disabled on a blank field, so it never sends the bare read form by
                        // mistake.
                        OutlinedButton(onClick = { vm.sendControlCommand("remote") }, enabled = !vm.taskRunning) { Text("remote?") }
                        OutlinedButton(onClick = { vm.sendControlCommand("remote ${vm.ctlRemote}") }, enabled = !vm.taskRunning && vm.ctlRemote.isNotBlank()) { Text("Задать") }
                    }
                    LabeledField("Локальный IP для multicast", vm.ctlLocal, { vm.ctlLocal = it })
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedButton(onClick = { vm.sendControlCommand("local") }, enabled = !vm.taskRunning) { Text("local?") }
                        OutlinedButton(onClick = { vm.sendControlCommand("local ${vm.ctlLocal}") }, enabled = !vm.taskRunning && vm.ctlLocal.isNotBlank()) { Text("Задать") }
                        OutlinedButton(onClick = { vm.sendControlCommand("local auto") }, enabled = !vm.taskRunning) { Text("Авто") }
                        OutlinedButton(onClick = { vm.sendControlCommand("ifaces") }, enabled = !vm.taskRunning) { Text("Карты") }
                    }
                    // An empty string comes first in the options so that "Определить из VPN" can
                    // be chosen. Selecting it stores "" in ctlIface, and the interface argument
                    // then drops out of the ips and mac commands.
                    val ifaceOptions = listOf("") + vm.vpnIfaceOptions
                    DropdownField(
                        "LAN-карта для IP и MAC",
                        vm.ctlIface,
                        ifaceOptions,
                        display = { it.ifEmpty { "Определить из VPN" } },
                        onSelect = { vm.ctlIface = it },
                    )
                    Hint("Выбирайте карту локальной сети. Скрипты откажутся менять карту с маршрута в интернет.")
                    LabeledField("Статические IPv4/маска через пробел", vm.ctlIps, { vm.ctlIps = it })
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // trim() removes only the trailing space left by an empty interface. For
                        // example, "ips " becomes "ips", while ctlIface "eth0" gives "ips eth0".
                        OutlinedButton(onClick = { vm.sendControlCommand("ips ${vm.ctlIface}".trim()) }, enabled = !vm.taskRunning) { Text("IP?") }
                        OutlinedButton(onClick = { vm.sendControlCommand("ips ${vm.ctlIface} ${vm.ctlIps}".trim()) }, enabled = !vm.taskRunning && vm.ctlIps.isNotBlank()) { Text("Задать") }
                    }
                    LabeledField("MAC-адрес", vm.ctlMac, { vm.ctlMac = it })
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedButton(onClick = { vm.sendControlCommand("mac ${vm.ctlIface}".trim()) }, enabled = !vm.taskRunning) { Text("MAC?") }
                        // "mac gen" never includes the selected interface.
                        OutlinedButton(onClick = { vm.sendControlCommand("mac gen") }, enabled = !vm.taskRunning) { Text("Новый") }
                        OutlinedButton(onClick = { vm.sendControlCommand("mac ${vm.ctlIface} ${vm.ctlMac}".trim()) }, enabled = !vm.taskRunning && vm.ctlMac.isNotBlank()) { Text("Задать") }
                    }
                    OutlinedButton(onClick = { vm.sendControlCommand("mcast") }, enabled = !vm.taskRunning) { Text("mcast?") }
                    // Custom commands go through a confirmation gate. If
                    // ControlClient.needsConfirmation accepts the trimmed text and the checkbox is
                    // unticked, only an error is logged and nothing is sent.
                    Button(
                        onClick = {
                            val cmd = vm.ctlCommand.trim()
                            if (ControlClient.needsConfirmation(cmd) && !vm.ctlConfirmReboot) {
                                vm.log.error("Это перезагрузка — поставьте галочку подтверждения ниже")
                            } else {
                                // The checkbox is cleared after every send, so each later
                                // confirmed command needs a fresh tick, even if this one needed
                                // none.
                                vm.sendControlCommand(cmd); vm.ctlConfirmReboot = false
                            }
                        },
                        enabled = !vm.taskRunning && vm.ctlCommand.isNotBlank(),
                    ) { Text("Отправить") }
                    Hint("Команды: status, ports, port L F, add L:F, del L, mcast АДРЕС, remote IP, local [IP|auto], ips [КАРТА] [IP/МАСКА...], mac [КАРТА] [MAC|auto|off], mac gen, ifaces, version, relay on|off, pause, resume, verbose on|off, reload, save, restart, reboot, help")
                    // One checkbox gates both the dedicated reboot button and the confirmed custom
                    // commands above.
                    CheckRow(vm.ctlConfirmReboot, { vm.ctlConfirmReboot = it }, "Разрешить перезагрузку малины")
                    // The reboot button clears the confirmation right after sending, as the custom
                    // send does.
                    OutlinedButton(
                        onClick = { vm.sendControlCommand("reboot"); vm.ctlConfirmReboot = false },
                        enabled = !vm.taskRunning && vm.ctlConfirmReboot,
                    ) { Text("Перезагрузить") }
                    // The reply area stays hidden until the view model has stored a non-empty
                    // reply.
                    if (vm.ctlLastReply.isNotEmpty()) {
                        Text("Ответ:", style = MaterialTheme.typography.titleSmall)
                        MonoBlock(vm.ctlLastReply, height = 160)
                    }
                }
            }

            HorizontalDivider()
            SectionTitle("Скрипты в рабочих папках")
            // Each configured script root is shown on one hint line, separated by three spaces.
            Hint(ScriptRunner.scriptRoots(vm.settings).joinToString("   "))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Button(onClick = { vm.startCmdScan() }, enabled = !vm.taskRunning) { Text("Обновить список") }
            }
            Hint(".py запускаются через sudo python3, .sh — через bash")
            SectionCard {
                Column(verticalArrangement = Arrangement.Top) {
                    // An empty list covers both a scan that has not run yet and one that found
                    // nothing.
                    if (vm.cmdScripts.isEmpty()) {
                        Text("Скрипты не найдены. Нажмите «Обновить список» или проверьте «Пути на малинке».")
                    } else {
                        vm.cmdScripts.forEach { script ->
                            TextButton(
                                onClick = { vm.runScript(script) },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !vm.taskRunning,
                            ) {
                                // The running script is marked with "▶" by string equality with
                                // cmdRunningScript. The names are printed in a monospace font so
                                // their path columns line up.
                                Text(
                                    if (vm.cmdRunningScript == script) "▶ $script" else script,
                                    modifier = Modifier.fillMaxWidth(),
                                    fontSize = 12.sp,
                                    fontFamily = FontFamily.Monospace,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Editor for the listen→forward port pairs kept in model.ctlPairs. Its read and apply buttons talk
 * to the Pi, while the add row and the delete buttons change only the list as shown here.
 */
@Composable
private fun PortPairsEditor(model: AppViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The heading shows the current pair count and updates as pairs are added or removed.
        Text("Порты (прослушка → пересылка) — пар: ${model.ctlPairs.size}", style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = { model.readPortPairs() }, enabled = !model.taskRunning) { Text("Прочитать") }
            // Both apply buttons call the same method. The button labelled "Добавить" passes
            // false, and the one labelled "Только эти" passes true. How the flag is used is up to
            // the view model.
            OutlinedButton(onClick = { model.applyPortPairs(false) }, enabled = !model.taskRunning) { Text("Добавить") }
            OutlinedButton(onClick = { model.applyPortPairs(true) }, enabled = !model.taskRunning) { Text("Только эти") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            NumberField("Приём", model.ctlListenPort, { model.ctlListenPort = it }, Modifier.weight(1f))
            Text("→")
            NumberField("Отправка", model.ctlForwardPort, { model.ctlForwardPort = it }, Modifier.weight(1f))
            // Unlike the buttons above, "+" is not disabled while a task runs.
            OutlinedButton(onClick = { model.addPortPair() }, contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)) { Text("+") }
        }
        // A non-null ctlPairsError is shown in the theme's error colour under the input row.
        model.ctlPairsError?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        if (model.ctlPairs.isEmpty()) {
            Hint("Список пуст. Добавьте пары выше или прочитайте их с малинки.")
        } else {
            // Rows are numbered from 1 for display, while removal uses the zero-based index.
            model.ctlPairs.forEachIndexed { index, pair ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("${index + 1}.  ${pair.listen} → ${pair.forward}", fontFamily = FontFamily.Monospace)
                    // The index is captured when the row is composed, so the click removes the
                    // entry at that position; removeAt requires ctlPairs to be a mutable list.
                    TextButton(onClick = { model.ctlPairs.removeAt(index) }) { Text("Удалить") }
                }
            }
        }
        // The warning depends only on the view model's ctlPairsDiffer flag; this composable does
        // not compute it.
        if (model.ctlPairsDiffer) {
            WarningText("Список изменён — нажмите «Применить», чтобы отправить его на малинку")
        }
    }
}
