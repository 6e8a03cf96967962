/*
 * Holds the Compose state of the setup screens and runs their remote work: scanning for SSH hosts,
 * connecting, deploying paper setups, listing and running remote scripts, UDP control commands,
 * script repository upkeep and app updates. Each entry point checks its guards on the calling
 * thread and copies the form fields it needs. It then sets a busy flag and launches a coroutine in
 * viewModelScope on Dispatchers.IO, with most results written back through Dispatchers.Main.
 * taskStatus together with pulse.busy forms the taskRunning lock that most actions test first,
 * while scriptsBusy and updateBusy guard their own groups of actions.
 */
package ru.garnonor.rpisetup

import android.app.Application

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.garnonor.rpisetup.control.PortPair
import ru.garnonor.rpisetup.control.PortPairs
import ru.garnonor.rpisetup.core.AppSettings
import ru.garnonor.rpisetup.core.LogBuffer
import ru.garnonor.rpisetup.core.ReceiverKind
import ru.garnonor.rpisetup.core.ScriptRepository
import ru.garnonor.rpisetup.core.SettingsStore
import ru.garnonor.rpisetup.deploy.AnalogPaper
import ru.garnonor.rpisetup.deploy.DeploymentSupport
import ru.garnonor.rpisetup.deploy.DigitalPaper
import ru.garnonor.rpisetup.deploy.FpvDeploy
import ru.garnonor.rpisetup.deploy.PaperReset
import ru.garnonor.rpisetup.deploy.PathCache
import ru.garnonor.rpisetup.deploy.ReceiverDeploy
import ru.garnonor.rpisetup.deploy.ScriptRunner
import ru.garnonor.rpisetup.forgejo.ForgejoClient
import ru.garnonor.rpisetup.scan.NetworkScanner
import ru.garnonor.rpisetup.scan.ScanHit
import ru.garnonor.rpisetup.scan.ScanOptions
import ru.garnonor.rpisetup.ssh.SshClient
import ru.garnonor.rpisetup.update.AppUpdater
import ru.garnonor.rpisetup.update.UpdateOffer

/**
 * Состояние приложения и координатор работ. Сетевые операции идут в Dispatchers.IO,
 * вывод пишется в [log].
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    // ----- общие структуры
    val log = LogBuffer()
    /**
     * Its busy flag counts toward taskRunning, and its deviceKeys are handed to the scanner as
     * host keys.
     */
    val pulse = PulseController(app, viewModelScope)
    val scripts = ScriptRepository(app)

    // ----- постоянные ссылки (хранилище) — не члены Compose-состояния
    internal val settingsStore = SettingsStore(app)
    /**
     * Passed to DigitalPaper.deploy and ScriptRunner.runScript together with the target IP.
     */
    private val pathCache = PathCache(app)
    private val scanner = NetworkScanner()
    /**
     * Built on the same script repository, so downloads land in the folder that deployments read
     * from.
     */
    private val forgejo = ForgejoClient(scripts)

    // ----- состояние UI
    var settings by mutableStateOf(settingsStore.load()); internal set
    var tab by mutableStateOf(Tab.CONNECTION)
    /**
     * Any value other than IDLE blocks the actions guarded by taskRunning.
     */
    var taskStatus by mutableStateOf(TaskStatus.IDLE); internal set
    /**
     * True while a status is set or the pulse controller is busy. For example, SCANNING makes
     * startConnect return at once, which is why connectToHost stops the scan first.
     */
    val taskRunning: Boolean
        get() = taskStatus != TaskStatus.IDLE || pulse.busy

    var connIp by mutableStateOf("")
    /**
     * Defaults to the standard SSH port until applySettingsToForms copies the saved port into it.
     */
    var connPort by mutableStateOf(22)
    var connUser by mutableStateOf("")
    var connPassword by mutableStateOf("")
    var sshConnected by mutableStateOf(false); internal set

    val scanResults = mutableStateListOf<ScanHit>()
    val vpnIfaceOptions = mutableStateListOf<String>()   // имена сетевых интерфейсов
    var paperDigital by mutableStateOf(false)        // чекбоксы цифровой → применение
    var paperAnalog by mutableStateOf(false)         // чекбоксы аналоговой+рация → применение
    var paperReset by mutableStateOf(false)          // очистка бумаги
    var paperCompiled by mutableStateOf(false)       // цифровая: скомпилированная версия
    var analogCompiled by mutableStateOf(true)       // аналоговая: скомпилированная версия
    var paperFpv by mutableStateOf(false)            // опционально с аналоговой: FPV
    /**
     * Nullable so that a failed or absent version read can be shown separately from a known
     * version string.
     */
    var deviceRelayVersion by mutableStateOf<String?>("не прочитана")
    var latestRelayVersion by mutableStateOf("проверяется")

    // блок «управление» на вкладке «Управление»
    var ctlRemote by mutableStateOf("")
    var ctlLocal by mutableStateOf("")
    var ctlIps by mutableStateOf("")
    var ctlIface by mutableStateOf("")
    var ctlMac by mutableStateOf("")
    var subnetToAdd by mutableStateOf("")

    // ----- обновление приложения
    var updateOffer by mutableStateOf<UpdateOffer?>(null)
    var updateBusy by mutableStateOf(false)
    /** Скачанный и проверенный APK, ожидающий подтверждения установки. */
    var downloadedApk by mutableStateOf<File?>(null)

    // отменяемое подключение
    @Volatile internal var connectingClient: SshClient? = null
    /**
     * Kept so that cancelConnect can cancel the running attempt.
     */
    private var connectJob: Job? = null
    /**
     * Replaced with a fresh flag by each startConnect, so it acts as a token for the newest
     * attempt. Cancelling sets only the current attempt's flag.
     */
    private var connectCancelled = AtomicBoolean(false)

    /**
     * Cleared by stopScan after cancelling, so a later stopScan has no job to cancel.
     */
    private var scanJob: Job? = null

    // ----- вкладка «Команды» (запуск шелл-скриптов с малинки)
    val cmdScripts = mutableStateListOf<String>()
    var cmdRunningScript by mutableStateOf<String?>(null); internal set  // какой скрипт сейчас в работе
    /**
     * Set back to false by disconnect, so the next visit to the commands tab scans again.
     */
    internal var cmdScannedOnce = false
    /**
     * The roots from the last successful listing, compared by ensureCmdScanned to detect changed
     * working folders.
     */
    private var cmdScannedRoots: List<String> = emptyList()

    // ----- вкладка «Управление» (блок «управление»)
    var ctlPort by mutableStateOf(5199)
    var ctlCommand by mutableStateOf("")     // поле произвольной команды
    var ctlListenPort by mutableStateOf(2402)
    var ctlForwardPort by mutableStateOf(2402)
    var ctlMcast by mutableStateOf("224.0.0.1")
    var ctlConfirmReboot by mutableStateOf(false)
    var ctlLastReply by mutableStateOf("")
    val ctlPairs = mutableStateListOf<PortPair>()
    // пары, прочитанные с малинки в последний раз
    internal var ctlPairsRemote: List<PortPair> = emptyList()
    var ctlPairsError by mutableStateOf<String?>(null)
    /**
     * True only when a remote list was read and the local list differs from it in content or
     * order. For example, remote [(2402,2402)] against local [(2402,2402),(2500,2501)] gives true.
     */
    val ctlPairsDiffer: Boolean
        get() = ctlPairsRemote.isNotEmpty() && ctlPairs.toList() != ctlPairsRemote

    // идёт операция менеджера скриптов
    var scriptsBusy by mutableStateOf(false); internal set

    // ----- кэш файлов репозитория скриптов
    var scriptFiles by mutableStateOf<List<String>>(emptyList()); private set

    var serverDocker by mutableStateOf(false)

    /**
     * Form fields are filled from the loaded settings before the update check and the background
     * startup work begin.
     */
    init {
        applySettingsToForms()
        checkAppUpdate()
        viewModelScope.launch(Dispatchers.IO) {
            // Unpacks the bundled scripts if needed, then lists the tree and asks Forgejo for the
            // latest relay version. A failure of that request is caught and leads to
            // setLatestRelayUnavailable instead of an exception.
            if (scripts.ensureUnpacked(log)) log.info("Папка скриптов: ${scripts.root}")
            else log.info("Скрипты на устройстве: ${scripts.root}")
            refreshScriptFiles()
            runCatching { forgejo.latestRelayVersion(settings.forgejo) }
                .onSuccess { withContext(Dispatchers.Main) { setLatestRelayVersion(this@AppViewModel, it) } }
                .onFailure { withContext(Dispatchers.Main) { setLatestRelayUnavailable(this@AppViewModel) } }
        }
    }

    fun updateSettings(transform: (AppSettings) -> AppSettings) {
        // Applies the transform to the current value and stores the result as new Compose state.
        // It does not persist it.
        settings = transform(settings)
    }

    private suspend fun refreshScriptFiles() {
        // The tree listing runs on IO, and the assignment happens on Main because scriptFiles is
        // Compose state.
        val files = withContext(Dispatchers.IO) { scripts.listTree() }
        withContext(Dispatchers.Main) { scriptFiles = files }
    }

    // --- репозиторий скриптов: скачать, проверить, восстановить ---
    fun downloadScriptsFromGit() {
        // Checked and set on the calling thread before launch, so a second tap is dropped while
        // the first job runs. The flag is cleared in the finally block.
        if (scriptsBusy) return
        scriptsBusy = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                log.info("=== Подгрузка актуальных скриптов ===")
                forgejo.download(settings.forgejo, log)
                refreshScriptFiles()
            } catch (e: Exception) {
                log.error(e.message ?: e.toString())
            } finally {
                downloadScriptsFinished()
            }
        }
    }

    fun checkForgejoConnection() {
        // Shares scriptsBusy with the download and restore actions, so only one of the three runs
        // at a time. This check only logs the repository list.
        if (scriptsBusy) return
        scriptsBusy = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                log.info("Проверка ${settings.forgejo.baseUrl}...")
                val repos = forgejo.listRepos(settings.forgejo)
                log.info("Доступные репозитории: $repos")
            } catch (e: Exception) {
                log.error("Forgejo: ${e.message ?: e}")
            } finally {
                withContext(Dispatchers.Main) { clearScriptsBusy(this@AppViewModel) }
            }
        }
    }

    fun restoreBundledScripts() {
        // Re-lists the script tree after a successful restore so the file view matches the folder.
        if (scriptsBusy) return
        scriptsBusy = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                scripts.restoreBundled(log)
                refreshScriptFiles()
            } catch (e: Exception) {
                log.error(e.message ?: e.toString())
            } finally {
                withContext(Dispatchers.Main) { restoreBundledScriptsDone(this@AppViewModel) }
            }
        }
    }

    // --- сетевое сканирование по SSH-портам ---
    fun startScan() {
        // Clears the previous results and takes the status lock on the calling thread before any
        // background work starts.
        if (taskRunning) return
        scanResults.clear()
        taskStatus = TaskStatus.SCANNING
        log.info("Поиск малинок по активным SSH-портам...")
        // Falls back to the single configured SSH port when no scan ports are set. For example, an
        // empty list with port 22 scans [22].
        val ports = settings.ssh.scanPorts.ifEmpty { listOf(settings.ssh.port) }
        // The connect timeout is clamped, so 20 becomes 50 and 10000 becomes 5000 milliseconds.
        val options = ScanOptions(
            ports = ports,
            deepProbe = settings.ssh.deepProbe,
            username = connUser,
            password = connPassword,
            connectTimeoutMs = settings.ssh.scanTimeoutMs.coerceIn(50, 5000),
            sweepSubnets = settings.ssh.sweepSubnets,
            stopOnFirstPi = settings.ssh.stopOnFirstPi,
            extraTargets = settings.ssh.scanTargets,
            hostKeys = pulse::deviceKeys,
        )
        scanJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // Each hit is posted to Main as it is found, so the list grows during the sweep.
                // The full list returned at the end is applied afterwards.
                val hits = scanner.scan(options, log) { hit -> viewModelScope.launch(Dispatchers.Main) { addScanHit(hit) } }
                withContext(Dispatchers.Main) { applyScanHits(hits) }
            } catch (e: Exception) {
                log.error("Сканирование: ${e.message ?: e}")
                // Only a failed scan resets the status here. A cancelled job ends through
                // stopScan, which resets it itself.
                withContext(Dispatchers.Main) { resetScanTaskStatus() }
            }
        }
    }

    /** Добавить найденный хост в [scanResults]; повтор по IP отбрасывается. */
    internal fun addHit(hit: ScanHit) {
        // Deduplicates by IP alone, so a second port found on the same host is dropped.
        if (scanResults.none { it.ip == hit.ip }) scanResults.add(hit)
    }

    /** Останавливает фоновое сканирование. */
    fun stopScan() {
        scanJob?.cancel()
        scanJob = null
        // Resets the status only when it is still SCANNING, so it never clears a connection or
        // other task that has already started.
        if (taskStatus == TaskStatus.SCANNING) taskStatus = TaskStatus.IDLE
        log.info("Остановка сканирования по запросу пользователя...")
    }

    // --- подключение к выбранному/введённому хосту ---
    fun startConnect() {
        if (taskRunning) return
        val ip = connIp.trim()
        // Uses the trimmed IP, so an address with only spaces is rejected here.
        if (ip.isBlank()) { log.error("Укажите IP малинки"); return }
        taskStatus = TaskStatus.CONNECTING
        // Credentials are copied now, so edits made during the attempt do not affect it.
        val port = connPort
        val user = connUser
        val pass = connPassword
        log.info("Подключение к $ip (пользователь $user)...")
        // Fresh token for this attempt, compared by identity in the finally block.
        val gen = AtomicBoolean(false)
        connectCancelled = gen
        connectJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                startConnectLoop(user, gen, ip, port, pass)
            } finally {
                // A newer attempt keeps its own client.
                if (connectCancelled === gen) connectingClient = null
            }
        }
    }

    fun cancelConnect() {
        connectCancelled.set(true)
        // Closing the client interrupts a connection in progress on the IO thread. Cancelling the
        // job alone may not stop blocking network calls.
        connectingClient?.close()
        connectingClient = null
        connectJob?.cancel()
        taskStatus = TaskStatus.IDLE
        sshConnected = false
        log.info("Подключение отменено")
    }

    fun connectToHost(hit: ScanHit) {
        connIp = hit.ip; connPort = hit.port
        // Stopping the scan first clears the SCANNING status that would otherwise make
        // startConnect return without connecting.
        if (taskStatus == TaskStatus.SCANNING) stopScan()
        startConnect()
    }

    fun disconnect() {
        // Only local state is reset here. The per-action SSH sessions opened by withSshBody are
        // separate from this flag.
        sshConnected = false; vpnIfaceOptions.clear(); cmdScripts.clear(); cmdRunningScript = null; cmdScannedOnce = false; taskStatus = TaskStatus.IDLE
        log.info("Отключено")
    }

    // --- выполнение действий с сессией (подключить, выполнить, закрыть) ---
    private fun withSsh(status: TaskStatus = TaskStatus.WORKING, block: (SshClient) -> Unit) {
        // Silently ignored while another task or a pulse is running. Callers that log before
        // calling still print their message.
        if (taskRunning) return
        if (connIp.isBlank()) { log.error("Не указан IP малинки (вкладка «Подключение»)"); return }
        taskStatus = status
        // Values are captured on the calling thread so the background block sees a fixed target
        // even if the form changes.
        val ip = connIp.trim(); val port = connPort; val user = connUser; val pass = connPassword
        viewModelScope.launch(Dispatchers.IO) { withSshBody(ip, port, user, pass, block) }
    }

    /** Загружает с малинки список сетевых интерфейсов в [vpnIfaceOptions]. */
    fun refreshNetIfaces() {
        // Runs without the taskRunning guard and without changing taskStatus, so it can run next
        // to another task.
        if (connIp.isBlank() || !sshConnected) return
        val ip = connIp.trim(); val port = connPort; val user = connUser; val pass = connPassword
        viewModelScope.launch(Dispatchers.IO) { refreshNetIfaces(ip, port, user, pass) }
    }

    fun startPaperApply() {
        if (!paperDigital && !paperAnalog && !paperReset) return
        // The three checkboxes are copied at the tap. paperCompiled, analogCompiled, paperFpv and
        // settings are read inside the block when it runs on the IO thread.
        val doDigital = paperDigital
        val doAnalog = paperAnalog
        val doReset = paperReset
        val ip = connIp.trim()
        log.info("Применение настроек бумаги...")
        withSsh { ssh ->
            if (doReset) {
                log.info("=== Очистка бумаги ===")
                PaperReset.reset(ssh, settings, log)
            }
            if (doDigital) {
                log.info("=== Цифровая бумага ===")
                DigitalPaper.deploy(ssh, settings, scripts, pathCache, ip, log, paperCompiled)
            }
            if (doAnalog) {
                log.info("=== Аналоговая бумага ===")
                AnalogPaper.deploy(ssh, settings, scripts, log, analogCompiled)
                if (paperFpv) FpvDeploy.deploy(ssh, scripts, analogCompiled, log)
                // The receiver is deployed only when a receiver kind other than NONE is selected
                // and the analog step is checked.
                if (settings.receiver.kind != ReceiverKind.NONE) ReceiverDeploy.deploy(ssh, scripts, settings.receiver, log)
            }
        }
    }

    // --- вкладка «Команды»: просмотр и запуск скриптов с малинки ---
    /** Ищет скрипты при первом заходе на вкладку или если рабочие папки изменились с прошлого поиска. */
    fun ensureCmdScanned() {
        if (!sshConnected || taskRunning) return
        // A change in configured working folders since the last successful listing forces a new
        // scan even after the first one.
        val sameRoots = ScriptRunner.scriptRoots(settings) == cmdScannedRoots
        if (!cmdScannedOnce || !sameRoots) startCmdScan()
    }

    fun startCmdScan() {
        if (!sshConnected) { log.error("Сначала подключитесь к малинке"); return }
        val roots = ScriptRunner.scriptRoots(settings)
        // Roots and cmdScannedOnce are recorded only after a successful listing, so a scan that
        // fails or is dropped is retried on the next visit.
        log.info("Поиск скриптов в рабочих папках: ${roots.joinToString(", ")}")
        withSsh { ssh ->
            val scripts = ScriptRunner.listScripts(ssh, settings)
            viewModelScope.launch(Dispatchers.Main) { cmdScannedRoots = roots; startCmdScanDone(this@AppViewModel, scripts) }
        }
    }

    fun runScript(path: String) {
        if (!sshConnected) { log.error("Сначала подключитесь к малинке"); return }
        // Dropped like withSsh drops it while another task runs, before the marker is set.
        if (taskRunning) return
        // The marker is set before withSsh, which passes the guard because taskRunning was checked
        // just above on the same thread.
        cmdRunningScript = path
        val ip = connIp.trim()
        log.info("Запуск скрипта: $path")
        withSsh { ssh ->
            val rc = ScriptRunner.runScript(ssh, path, pathCache, ip, log)
            // A nonzero exit code is only logged. The SSH task itself still finishes normally.
            if (rc != 0) log.error("Скрипт завершился с кодом $rc")
        }
    }

    /**
     * «relay on»/«relay off» запускают relay-скрипт цифровой бумаги по SSH,
     * остальные команды уходят на управляющий порт малинки.
     */
    fun sendControlCommand(command: String) {
        val cmd = command.trim()
        // Matching is exact after trimming and is case sensitive, so "Relay on" goes to the
        // control port as an ordinary command.
        if (cmd == "relay on" || cmd == "relay off") {
            val script = if (cmd.endsWith("on")) "relay_on.sh" else "relay_off.sh"
            // This branch relies on withSsh for its IP and busy checks, which is why it comes
            // before the checks below.
            withSsh { ssh ->
                val digital = ssh.pathFor(settings.remote.digitalPaper)
                // Runs the relay script inside the configured digital paper folder, with the path
                // quoted by DeploymentSupport.q, and writes its output to the log.
                log.multiline(DeploymentSupport.checked(
                    ssh, "bash ${DeploymentSupport.q("$digital/relay/$script")}", true))
            }
            return
        }
        if (cmd.isEmpty()) { log.error("Пустая команда — нечего отправлять"); return }
        if (connIp.isBlank()) { log.error("Не указан IP малинки (вкладка «Подключение»)"); return }
        if (taskRunning) return
        // The control port comes from ctlPort and not from the SSH port of the connection form.
        val ip = connIp.trim(); val port = ctlPort
        taskStatus = TaskStatus.WORKING
        log.info("→ $ip:$port  «$cmd»")
        viewModelScope.launch(Dispatchers.IO) { sendControlCommandResult(this@AppViewModel, ip, port, cmd) }
    }

    /** Отправляет команду на управляющий порт малинки и возвращает ответ. */
    private fun controlRequest(ip: String, port: Int, command: String): String {
        // The socket is closed by use on return and on exception alike.
        DatagramSocket().use { socket ->
            socket.soTimeout = 3000
            val data = command.toByteArray()
            socket.send(DatagramPacket(data, data.size, InetAddress.getByName(ip), port))
            // The buffer matches the largest UDP datagram, and any longer reply would be cut to
            // the buffer size.
            val buf = ByteArray(65535)
            val reply = DatagramPacket(buf, buf.size)
            socket.receive(reply)
            // Decodes only the received length, not the whole buffer.
            return String(reply.data, 0, reply.length)
        }
    }

    /** Прочитать пары портов с работающего сервера в локальный список. */
    fun readPortPairs() {
        if (connIp.isBlank()) { log.error("Не указан IP малинки (вкладка «Подключение»)"); return }
        if (taskRunning) return
        val ip = connIp.trim(); val port = ctlPort
        taskStatus = TaskStatus.WORKING
        log.info("→ $ip:$port  «ports»")
        viewModelScope.launch(Dispatchers.IO) { readPortPairs(ip, port) }
    }

    /** Отправить локальный список пар на сервер; [saveAfter] — сохранить его после применения. */
    fun applyPortPairs(saveAfter: Boolean) {
        if (connIp.isBlank()) { log.error("Не указан IP малинки (вкладка «Подключение»)"); return }
        // Checks run in this order: IP, empty list, validation, busy. The previous error is
        // cleared only once all of them pass.
        if (ctlPairs.isEmpty()) { ctlPairsError = "Список пуст — добавьте хотя бы одну пару портов"; return }
        val err = PortPairs.validate(ctlPairs.toList())
        if (err != null) { ctlPairsError = err; return }
        if (taskRunning) return
        ctlPairsError = null
        val ip = connIp.trim(); val port = ctlPort
        // The number of commands can differ from the number of pairs, as the log line shows both
        // counts.
        val ordered = PortPairs.buildApplyCommands(ctlPairs.toList())
        taskStatus = TaskStatus.WORKING
        log.info("Применение ${ctlPairs.size} пар портов (${ordered.size} команд(ы))...")
        viewModelScope.launch(Dispatchers.IO) { applyPortPairs(ip, port, ordered, saveAfter, this@AppViewModel) }
    }

    /** Добавить текущие (порт прослушки, порт пересылки) в локальный список; повтор порта прослушки не допускается. */
    fun addPortPair() {
        val newPair = PortPair(ctlListenPort, ctlForwardPort)
        // Only the listen port must be unique. For example, (2402, 2500) is rejected when (2402,
        // 2402) is already in the list.
        if (ctlPairs.any { it.listen == newPair.listen }) {
            ctlPairsError = "Порт прослушки ${newPair.listen} уже есть в списке"
            return
        }
        ctlPairs.add(newPair)
        ctlPairsError = null
    }

    // --- версия ретранслятора на устройстве ---
    fun refreshRelayVersion() {
        // Does nothing until a connection has been made. It copies the connection fields like
        // withSsh does but does not touch taskStatus.
        if (!sshConnected) return
        val ip = connIp.trim(); val user = connUser; val pass = connPassword; val port = connPort
        viewModelScope.launch(Dispatchers.IO) { refreshRelayVersionCheck(this@AppViewModel, ip, port, user, pass) }
    }

    // --- обновление приложения ---
    fun checkAppUpdate() {
        // updateBusy is shared with downloadAppUpdate, so a check and a download never overlap.
        if (updateBusy) return
        updateBusy = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A null offer means no newer build. Errors are logged at info level so that an
                // offline start does not look like a failure.
                val offer = AppUpdater(getApplication<Application>()).check(25)
                withContext(Dispatchers.Main) { setUpdateOffer(this@AppViewModel, offer) }
                log.info(if (offer == null) "Приложение 0.2.5: актуальная версия"
                         else "Доступно обновление ${offer.version}")
            } catch (e: Exception) { log.info("Проверка обновления: ${e.message}") }
            finally { withContext(Dispatchers.Main) { clearUpdateBusy(this@AppViewModel) } }
        }
    }

    fun downloadAppUpdate() {
        // Requires a prior successful check that stored an offer.
        val offer = updateOffer ?: return
        if (updateBusy) return
        updateBusy = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val apk = AppUpdater(getApplication<Application>()).download(offer)
                withContext(Dispatchers.Main) { setDownloadedApk(this@AppViewModel, apk) }
                log.info("APK проверен. Нажмите «Установить APK» и подтвердите установку Android.")
            } catch (e: Exception) { log.error("Обновление: ${e.message}") }
            finally { downloadAppUpdateFinished() }
        }
    }

    // --- сохранение настроек ---
    /** Перенос значений из настроек в поля форм подключения и управления. */
    fun applySettingsToForms() {
        // Copies only these five fields. connIp is left as entered.
        connUser = settings.ssh.username
        connPassword = settings.ssh.password
        connPort = settings.ssh.port
        ctlPort = settings.ssh.controlPort
        ctlMcast = settings.control.multicastGroup
    }

    fun saveSettings() {
        // Persists first and then reloads the form fields, so unsaved edits in those fields are
        // replaced by the saved values.
        settingsStore.save(settings)
        applySettingsToForms()
        log.info("Настройки сохранены")
    }

    fun resetSettings() {
        // Only the in-memory settings are reset. Stored settings stay unchanged until saveSettings
        // is called.
        settings = AppSettings()
        applySettingsToForms()
        log.info("Настройки сброшены к значениям по умолчанию")
    }

}
