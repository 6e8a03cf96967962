/*
 * Compose screen for choosing which paper components to install on the connected board and then
 * starting the apply task. It reads and writes state on the AppViewModel. Checkbox flags are
 * assigned directly, receiver options go through updateSettings with copied settings objects, and
 * the two buttons call refreshRelayVersion and startPaperApply. The version lines and the version
 * check always show, but the option card and the Apply button are composed only while sshConnected
 * is true.
 */
package ru.garnonor.rpisetup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import ru.garnonor.rpisetup.AppViewModel
import ru.garnonor.rpisetup.core.ReceiverKind

@Composable
fun PaperScreen(vm: AppViewModel) {
    // The handler is read here because LocalUriHandler.current can only be read during
    // composition, while the button's click lambda runs later, outside it.
    val uriHandler = LocalUriHandler.current
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SectionTitle("Настройка бумаги")
        PaperNetworkProfile(vm)
        // These version strings are shown exactly as the view model holds them; the button below
        // asks the view model to refresh them.
        Text("main.py на плате: ${vm.deviceRelayVersion}")
        Text("Встроенный / локальный: ${vm.scripts.relayVersion()}; актуальный в Git: ${vm.latestRelayVersion}")
        // Disabled while disconnected or while a task runs, so a version check cannot start
        // alongside another task.
        OutlinedButton(
            onClick = { vm.refreshRelayVersion() },
            enabled = vm.sshConnected && !vm.taskRunning,
        ) { Text("Проверить версию и обновления") }
        if (!vm.sshConnected) {
            WarningText("Сначала подключитесь к малинке (вкладка «Подключение»)")
            // return@Column leaves only the Column's content lambda, so everything composed above
            // this point stays visible while disconnected.
            return@Column
        }

        SectionCard {
            CheckRow(
                vm.paperDigital, { vm.paperDigital = it },
                "1. Цифровая бумага",
            )
            // The build option is hidden when digital is unchecked, but paperCompiled keeps its
            // last value, because nothing here resets it.
            if (vm.paperDigital) {
                CheckRow(
                    vm.paperCompiled, { vm.paperCompiled = it },
                    "Собрать Python на плате (PyInstaller)",
                )
            }
            Hint("workGCSRU + udp-relay.service (Python-ретранслятор)")

            CheckRow(
                vm.paperAnalog, { vm.paperAnalog = it },
                "2. Аналоговая бумага",
            )
            if (vm.paperAnalog) {
                CheckRow(
                    vm.analogCompiled, { vm.analogCompiled = it },
                    "Упакованная аналоговая бумага (Python-обёртки)",
                )
                CheckRow(vm.paperFpv, { vm.paperFpv = it }, "Установить пульт джойстика FPV")
                Hint("Упаковка аналоговой бумаги не является машинной компиляцией. Пульт джойстика в этом режиме собирается на плате.")
                // The receiver is read once per composition, and each update below rebuilds
                // s.receiver from this snapshot with a single field changed.
                val receiver = vm.settings.receiver
                DropdownField("Видеоприёмник", receiver.kind, ReceiverKind.entries, { it.label }) {
                    vm.updateSettings { s -> s.copy(receiver = receiver.copy(kind = it)) }
                }
                // With NONE selected, the port, GPIO, transistor and web-console controls are not
                // shown.
                if (receiver.kind != ReceiverKind.NONE) {
                    NumberField("Порт веб-пульта", receiver.port, { v ->
                        vm.updateSettings { s -> s.copy(receiver = receiver.copy(port = v)) }
                    })
                    LabeledField(
                        "GPIO chip", receiver.gpioChip,
                        { v -> vm.updateSettings { s -> s.copy(receiver = receiver.copy(gpioChip = v)) } },
                    )
                    // For VRX12 this one pin is labelled as the channel button and no separate
                    // CHANNEL field appears; other kinds get both BAND and CHANNEL, each passed
                    // range 0..8.
                    NumberField(
                        label = if (receiver.kind == ReceiverKind.VRX12) {
                            "Кнопка канала (BCM)"
                        } else {
                            "BAND (BCM)"
                        },
                        value = receiver.bandPin,
                        onChange = { v -> vm.updateSettings { s -> s.copy(receiver = receiver.copy(bandPin = v)) } },
                        range = 0..8,
                    )
                    if (receiver.kind != ReceiverKind.VRX12) {
                        NumberField(
                            "CHANNEL (BCM)",
                            receiver.channelPin,
                            { v -> vm.updateSettings { s -> s.copy(receiver = receiver.copy(channelPin = v)) } },
                            range = 0..8,
                        )
                    }
                    // The transistor flag is saved in the receiver settings alongside the pins.
                    CheckRow(
                        receiver.transistor,
                        { v -> vm.updateSettings { s -> s.copy(receiver = receiver.copy(transistor = v)) } },
                        "Подключение через транзистор",
                    )
                    Hint("GPIO-пульты рассчитаны на Raspberry Pi. Проверьте проводку и результат на экране приёмника; для 1.2/3.3 ГГц нужна калибровка.")
                    // Opens the receiver's web console on the connected board.
                    OutlinedButton(
                        onClick = {
                            val url = "http://${vm.connIp}:${receiver.port}/"
                            uriHandler.openUri(url)
                        },
                        enabled = vm.sshConnected,
                    ) { Text("Открыть пульт") }
                }
            }
            Hint("mediamtx_viewer + mediamtx-viewer.service (видео)")

            // Reset counts as a top-level choice on its own, so it can be applied without the
            // digital or analog options.
            CheckRow(
                vm.paperReset, { vm.paperReset = it },
                "3. Очистить бумаги (VPN сохраняется)",
            )
        }

        Text("Отметьте нужные пункты и нажмите «Применить».")
        // Enabled only when no task runs and at least one numbered option (digital, analog or
        // reset) is checked; for example, reset alone enables it, while the sub-options only
        // matter once their parent is checked.
        Button(
            onClick = { vm.startPaperApply() },
            enabled = !vm.taskRunning && (vm.paperDigital || vm.paperAnalog || vm.paperReset),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Применить") }
        // Shows scripts.root, the on-device folder the uploaded files come from.
        Hint("Файлы заливаются из папки скриптов на устройстве: ${vm.scripts.root}")
    }
}
