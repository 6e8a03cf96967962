/*
 * Compose screen for entering SSH connection details, scanning the network for hosts with SSH
 * open, and connecting to or disconnecting from a device. It reads and writes all of its state
 * through AppViewModel. Text fields assign straight to the view model's connection properties, and
 * buttons call its scan, connect, cancel and disconnect actions. Each button's visibility or
 * enabled flag is derived from taskRunning, taskStatus and sshConnected, so only the actions that
 * fit the current state can be pressed.
 */
package ru.garnonor.rpisetup.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.garnonor.rpisetup.AppViewModel
import ru.garnonor.rpisetup.TaskStatus

@Composable
fun ConnectionScreen(vm: AppViewModel) {
    // The whole screen scrolls vertically because the list of scan hits below the form has no
    // fixed length.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SectionTitle("Подключение к малинке")

        // Забываем сохранённый ключ для введённого адреса и порта.
        OutlinedButton(
            onClick = { vm.pulse.forgetKey(vm.connIp.trim(), vm.connPort) },
            enabled = !vm.taskRunning && !vm.sshConnected,
        ) { Text("Забыть ключ устройства") }

        SectionCard {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // IP and port share one row with weights 2 and 1, so the IP field takes two
                    // thirds of the width.
                    LabeledField("IP", vm.connIp, { vm.connIp = it }, Modifier.weight(2f), hint = "192.168.1.42")
                    NumberField("Порт", vm.connPort, { vm.connPort = it }, Modifier.weight(1f))
                }
                LabeledField("Логин", vm.connUser, { vm.connUser = it })
                LabeledField("Пароль", vm.connPassword, { vm.connPassword = it })
            }
        }

        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // While a scan is running, the scan button is swapped for a stop button. Otherwise the
            // scan button stays disabled as long as any task runs.
            if (vm.taskStatus == TaskStatus.SCANNING)
                OutlinedButton(onClick = { vm.stopScan() }) { Text("Стоп скан") }
            else
                Button(onClick = { vm.startScan() }, enabled = !vm.taskRunning) { Text("Сканировать сеть") }

            // Connecting requires a non-blank IP and no running task.
            Button(
                onClick = { vm.startConnect() },
                enabled = !vm.taskRunning && vm.connIp.isNotBlank(),
            ) { Text("Подключиться") }
            // Cancel appears only while the status is CONNECTING.
            if (vm.taskStatus == TaskStatus.CONNECTING)
                OutlinedButton(onClick = { vm.cancelConnect() }) { Text("Отмена") }
            // Disconnect appears only once SSH is connected, and it is disabled while a task runs.
            if (vm.sshConnected)
                OutlinedButton(onClick = { vm.disconnect() }, enabled = !vm.taskRunning) { Text("Отключиться") }
        }

        StatusBadge(vm.sshConnected, vm.taskStatus.label)

        // Порты для сканирования берутся из настроек SSH; если список пуст, показываем 22.
        val portsLabel = vm.settings.ssh.scanPorts.joinToString(", ").ifEmpty { "22" }
        Hint("Ищем подключённые устройства с открытым SSH на портах: $portsLabel (меняются в «Настройки → SSH»)")

        if (vm.scanResults.isNotEmpty()) {
            Text(
                "Хосты с открытым SSH: ${vm.scanResults.size}",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Each hit gets one clickable row.
            vm.scanResults.forEach { hit ->
                val selected = vm.connIp == hit.ip && vm.connPort == hit.port
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable {
                        // Clicking a row only copies its IP and port into the form. It does not
                        // start a connection.
                        vm.connIp = hit.ip; vm.connPort = hit.port
                    },
                    color = if (selected) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent,
                ) {
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Hits flagged likelyPi are drawn in piColor, and all other hits use
                            // the normal surface text colour.
                            Text(
                                hit.address(),
                                color = if (hit.likelyPi) piColor else MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.Medium,
                            )
                            // Unlike the main connect button, this one stays enabled during a
                            // scan, so a host can be picked before the scan finishes.
                            OutlinedButton(
                                onClick = { vm.connectToHost(hit) },
                                enabled = !vm.taskRunning || vm.taskStatus == TaskStatus.SCANNING,
                            ) { Text("Подключиться") }
                        }
                        // The banner text appears under the address as a hint.
                        Hint(hit.banner)
                    }
                }
            }
        }
    }
}
