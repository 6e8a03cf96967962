/*
 * Builds the settings screen as one scrolling column. Every field reads a value from vm.settings
 * and writes it back through vm.updateSettings, using a lambda that copies the nested group
 * (forgejo, ssh, control, remote) with one field changed. The scripts block is always shown. The
 * SSH, subnet, path and unit-template groups sit inside Expandable cards that start collapsed. A
 * bottom row hands save, reset and apply-to-forms actions to the view model.
 */
package ru.garnonor.rpisetup.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garnonor.rpisetup.AppViewModel
import ru.garnonor.rpisetup.core.SettingsStore

/**
 * verticalScroll is applied before padding, so the 16 dp padding sits inside the scrolling area
 * and moves with the content instead of staying fixed at the screen edge.
 */
@Composable
fun SettingsScreen(vm: AppViewModel) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SectionTitle("Настройки")
        WarningText("Пароли хранятся на устройстве в открытом виде")

        // Unlike the groups below, this section is not wrapped in Expandable, so it is composed on
        // every pass and its buttons are always reachable.
        ScriptsSection(vm)
        Expandable("SSH по умолчанию") { SshSection(vm) }
        Expandable("Шаблоны подсетей") { PulseTemplates(vm) }
        Expandable("Пути на малинке") { RemoteSection(vm) }
        Expandable("Шаблон udp-relay.service") {
            Hint("Пустое поле — встроенный шаблон. Подстановки: @@USER@@, @@WORKDIR@@, @@MAIN@@.")
            // Each keystroke replaces unitTemplate with the whole new text. minLines only sets the
            // starting height, and the field still grows for longer templates.
            OutlinedTextField(
                value = vm.settings.unitTemplate,
                onValueChange = { v -> vm.updateSettings { it.copy(unitTemplate = v) } },
                modifier = Modifier.fillMaxWidth(),
                minLines = 8,
            )
        }

        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        // These buttons pass no values. Each vm call works on whatever vm.settings holds when it
        // is clicked, including edits typed above that were never saved.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { vm.saveSettings() }) { Text("Сохранить") }
            OutlinedButton(onClick = { vm.resetSettings() }) { Text("Сбросить") }
            OutlinedButton(onClick = { vm.applySettingsToForms() }) {
                Text("Применить к формам")
            }
        }
    }
}

/**
 * Блок «Скрипты»: папка со скриптами на устройстве, их загрузка из Git (Forgejo)
 * и настройки репозитория.
 */
@Composable
private fun ScriptsSection(vm: AppViewModel) {
    // The list toggle is plain remembered UI state, not part of the settings. It resets to hidden
    // whenever this section leaves composition.
    var showList by remember { mutableStateOf(false) }
    // f is only used to show current values. The update lambdas copy from it.forgejo instead of f,
    // so each edit builds on the latest settings and not on the snapshot taken at this
    // composition.
    val f = vm.settings.forgejo
    SectionCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle("Скрипты")
            Text("Папка на устройстве:", fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium)
            Text(vm.scripts.root.absolutePath, color = MaterialTheme.colorScheme.primary,
                fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            Hint(
                "Файлов: ${vm.scriptFiles.size}, размер: ${vm.scripts.totalBytes() / 1024} КБ. " +
                    "Отсюда всё заливается на малинку.",
            )
            // The download, connection check and restore buttons are all tied to the scriptsBusy
            // flag. While it is set, the three are disabled together and the label switches to the
            // loading text.
            Button(
                onClick = { vm.downloadScriptsFromGit() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vm.scriptsBusy,
            ) {
                Text(
                    if (vm.scriptsBusy) "Загрузка…"
                    else "Подгрузить актуальные скрипты",
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { vm.checkForgejoConnection() },
                    enabled = !vm.scriptsBusy,
                ) { Text("Проверить связь") }
                OutlinedButton(
                    onClick = { vm.restoreBundledScripts() },
                    enabled = !vm.scriptsBusy,
                ) { Text("Вернуть из приложения") }
                // The show/hide toggle stays enabled while busy because it only reads
                // vm.scriptFiles and starts no work.
                OutlinedButton(onClick = { showList = !showList }) {
                    Text(if (showList) "Скрыть" else "Файлы", fontSize = 13.sp)
                }
            }
            if (showList) {
                // Entries are joined one per line. An empty file list joins to an empty string,
                // and ifEmpty swaps in the empty-folder message.
                val listing = vm.scriptFiles.joinToString("\n")
                MonoBlock(listing.ifEmpty { "(папка пуста)" }, Modifier, 220)
            }

            HorizontalDivider()
            Text("Git (Forgejo)", style = MaterialTheme.typography.titleSmall)
            // The server, owner, repository, branch, subfolder and token fields all follow one
            // pattern: copy the forgejo group with one field replaced, then copy the settings with
            // that group.
            LabeledField(
                "Адрес сервера",
                f.baseUrl,
                { v -> vm.updateSettings { it.copy(forgejo = it.forgejo.copy(baseUrl = v)) } },
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LabeledField(
                    "Владелец",
                    f.owner,
                    { v -> vm.updateSettings { it.copy(forgejo = it.forgejo.copy(owner = v)) } },
                    modifier = Modifier.weight(1f),
                    placeholder = "owner-name",
                )
                LabeledField(
                    "Репозиторий",
                    f.repo,
                    { v -> vm.updateSettings { it.copy(forgejo = it.forgejo.copy(repo = v)) } },
                    modifier = Modifier.weight(1f),
                    placeholder = "RaspberrySetup",
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LabeledField(
                    "Ветка",
                    f.branch,
                    { v -> vm.updateSettings { it.copy(forgejo = it.forgejo.copy(branch = v)) } },
                    modifier = Modifier.weight(1f),
                    placeholder = "main",
                )
                LabeledField(
                    "Подпапка",
                    f.subdir,
                    { v -> vm.updateSettings { it.copy(forgejo = it.forgejo.copy(subdir = v)) } },
                    modifier = Modifier.weight(1f),
                    placeholder = "пусто — найдём сами",
                )
            }
            LabeledField(
                "Токен доступа",
                f.token,
                { v -> vm.updateSettings { it.copy(forgejo = it.forgejo.copy(token = v)) } },
                placeholder = "нужен только для приватного репозитория",
            )
            Hint(
                "Токен создаётся в Forgejo: Настройки → Приложения → Создать токен, " +
                    "права read:repository. Для приватного репозитория он обязателен. " +
                    "После правок нажмите «Сохранить» внизу.",
            )
            Hint(
                "Подпапку можно не заполнять: цифровая бумага ищется по дереву — папка, " +
                    "где лежит Python/main.py рядом с relay/ и bash/.",
            )
        }
    }
}

@Composable
private fun SshSection(vm: AppViewModel) {
    // s is a read snapshot for display. Writes always go through it.ssh inside the update lambda.
    val s = vm.settings.ssh
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LabeledField("Логин", s.username, { v ->
            vm.updateSettings { it.copy(ssh = it.ssh.copy(username = v)) }
        })
        LabeledField("Пароль", s.password, { v ->
            vm.updateSettings { it.copy(ssh = it.ssh.copy(password = v)) }
        })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both ports are numeric fields that write straight into the ssh group. Unlike the
            // timeout further down, no range is passed here.
            NumberField("Порт SSH", s.port,
                onChange = { v -> vm.updateSettings { it.copy(ssh = it.ssh.copy(port = v)) } },
                modifier = Modifier.weight(1f))
            NumberField("UDP управления", s.controlPort,
                onChange = { v -> vm.updateSettings { it.copy(ssh = it.ssh.copy(controlPort = v)) } },
                modifier = Modifier.weight(1f))
        }

        SectionTitle("Поиск малинок")
        // The field keeps the typed text while it parses to the stored list (so a separator can be
        // typed); after any other change of the list (reset, restore) it shows the list re-joined.
        var portsText by remember { mutableStateOf(s.scanPorts.joinToString(", ")) }
        // remember has no key, so portsText keeps its first value even after the stored list
        // changes. The takeIf check covers that case. For example, if a reset stores [22] while
        // the field still holds "22, 2222", the parsed text no longer matches the stored list, so
        // the field falls back to showing "22".
        LabeledField("Порты SSH для поиска", portsText.takeIf { SettingsStore.parsePorts(it) == s.scanPorts } ?: s.scanPorts.joinToString(", "), { v ->
            portsText = v
            // Only the parsed list is stored. The raw text lives in portsText alone, so anything
            // that parsePorts does not keep never reaches the settings.
            vm.updateSettings { it.copy(ssh = it.ssh.copy(scanPorts = SettingsStore.parsePorts(v))) }
        }, placeholder = "22, 2222")
        LabeledField("Доп. подсети (обычно не нужны)", s.scanTargets, { v ->
            vm.updateSettings { it.copy(ssh = it.ssh.copy(scanTargets = v)) }
        }, placeholder = "пусто — только подключённые устройства")
        Hint(
            "По умолчанию ищем только там, куда телефон подключён (Wi-Fi или его собственная " +
                "точка доступа). Заполняйте, только если малинка в другой сети.",
        )
        // The 50..5000 bounds are handed to NumberField, which handles input outside that range.
        NumberField("Таймаут проверки, мс", s.scanTimeoutMs, { v ->
            vm.updateSettings { it.copy(ssh = it.ssh.copy(scanTimeoutMs = v)) }
        }, range = 50..5000)
        // The three checkboxes each flip one boolean in the ssh group and have no effect on one
        // another here.
        CheckRow(s.stopOnFirstPi, { v ->
            vm.updateSettings { it.copy(ssh = it.ssh.copy(stopOnFirstPi = v)) }
        }, "Останавливаться, как только найдена малинка")
        CheckRow(s.sweepSubnets, { v ->
            vm.updateSettings { it.copy(ssh = it.ssh.copy(sweepSubnets = v)) }
        }, "Проверять подсети своих интерфейсов (/24)")
        CheckRow(s.deepProbe, { v ->
            vm.updateSettings { it.copy(ssh = it.ssh.copy(deepProbe = v)) }
        }, "Заходить по SSH для проверки, что это Raspberry Pi (медленно)")

        // The multicast group belongs to the control group even though it is edited in this SSH
        // section, so its lambda copies control and leaves ssh untouched.
        LabeledField("Multicast-группа по умолчанию",
            vm.settings.control.multicastGroup, { v ->
                vm.updateSettings { it.copy(control = it.control.copy(multicastGroup = v)) }
            })
        Hint("Подставляется в поле «Multicast-группа» на вкладке «Команды».")
    }
}

@Composable
private fun RemoteSection(vm: AppViewModel) {
    // r is read only for display. Both path fields copy it.remote so that one edit does not
    // overwrite the other with a stale value.
    val r = vm.settings.remote
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LabeledField("Цифровая бумага", r.digitalPaper, { v ->
            vm.updateSettings { it.copy(remote = it.remote.copy(digitalPaper = v)) }
        })
        LabeledField("Аналоговая бумага", r.analogPaper, { v ->
            vm.updateSettings { it.copy(remote = it.remote.copy(analogPaper = v)) }
        })
        Hint("В этих папках приложение ищет скрипты для вкладки «Команды».")
    }
}

/**
 * Each card keeps its own open flag, which starts collapsed. While closed, content() is not
 * composed at all, so any state remembered inside it is dropped. For example, SshSection's
 * portsText is rebuilt from the stored list each time the card reopens.
 */
@Composable
private fun Expandable(title: String, content: @Composable () -> Unit) {
    var open by remember { mutableStateOf(false) }
    SectionCard {
        Column {
            // The whole header row is clickable, not just the arrow, and each click flips the
            // flag.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { open = !open },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                SectionTitle(title)
                Text(if (open) "▲" else "▼", color = HintColor)
            }
            if (open) {
                // The top padding separates the opened content from the header. It applies only
                // while the card is open.
                Column(modifier = Modifier.padding(top = 10.dp)) { content() }
            }
        }
    }
}
