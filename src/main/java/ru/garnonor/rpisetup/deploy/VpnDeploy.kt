/*
 * Sets up a WireGuard VPN client on a remote device over SSH and then checks that the tunnel
 * works. deploy validates the form and uploads the local script. It may also upload a server SSH
 * key and, on RPI devices, confirms the internet interface exists. It then streams the script's
 * sudo output into the log. After a zero exit it pings the VPN server, checks the LAN interface
 * named in wg0.conf on RPI, and runs wg show. Every failed step throws through require, check or
 * error, so the first problem stops the rest.
 */
package ru.garnonor.rpisetup.deploy

import java.io.File
import ru.garnonor.rpisetup.core.AppSettings
import ru.garnonor.rpisetup.core.DeviceType
import ru.garnonor.rpisetup.core.LogBuffer
import ru.garnonor.rpisetup.core.ScriptRepository
import ru.garnonor.rpisetup.core.VpnMode
import ru.garnonor.rpisetup.scan.NetworkScanner
import ru.garnonor.rpisetup.ssh.SshClient

object VpnDeploy {

    /**
     * The order matters: the script and key must be on the device before the command that refers
     * to them is built and run. The checks after the run only make sense once the script has
     * exited with code 0.
     */
    fun deploy(
        ssh: SshClient,
        settings: AppSettings,
        scripts: ScriptRepository,
        form: VpnForm,
        log: LogBuffer,
    ) {
        // Validation runs before any SSH traffic, so bad input leaves the device untouched.
        validate(form, settings)

        val local = scripts.vpnScript
        if (!local.isFile) {
            error(
                buildString {
                    append("Скрипт не найден: ")
                    append(local.absolutePath)
                    append(". Нажмите «Подгрузить актуальные скрипты» или «Восстановить встроенные».")
                },
            )
        }

        val remotePath = ssh.pathFor(settings.remote.vpnScript.trim())
        // A path with no slash falls back to "/home/pi". A path directly under root gives an empty
        // directory, which becomes "/". For example, "/home/pi/vpn.bash" splits into
        // "/home/pi" and "vpn.bash".
        val remoteDir = remotePath.substringBeforeLast('/', "/home/pi").ifEmpty { "/" }
        // With no slash in the path, the name falls back to "vpn_client.bash" rather than the path
        // itself. So "vpn.bash" yields directory "/home/pi" and name "vpn_client.bash".
        val remoteName = remotePath.substringAfterLast('/', "vpn_client.bash")

        log.info("Загрузка ${local.name} → $remotePath")
        // The directory is created before the upload so the upload has somewhere to write.
        ssh.exec("mkdir -p '${SshClient.shellEscape(remoteDir)}'")
        ssh.uploadFile(local, remotePath)
        ssh.exec("chmod +x '${SshClient.shellEscape(remotePath)}'")
        log.info("Скрипт загружен, запуск настройки VPN (может занять несколько минут)...")

        // When a key is used, the returned form carries the remote key path, and buildCommand
        // passes that path to the script.
        val effectiveForm = withUploadedServerKey(ssh, form)

        // Only RPI devices have their interface checked; a missing interface throws before the
        // script runs. The copy changes only internetIface, keeping the remote key path from
        // effectiveForm.
        val formResolved = if (form.deviceType == DeviceType.RPI) {
            effectiveForm.copy(
                internetIface = resolveInternetIface(ssh, form.internetIface, log),
            )
        } else {
            effectiveForm
        }

        logSummary(formResolved, settings, log)

        val command = buildCommand(formResolved, settings, remoteDir, remoteName)
        // If several lines match, the last matching line wins.
        var assignedHint: String? = null

        // Each output line reaches the callback as it arrives; sudo password prompts are dropped
        // before parsing and logging.
        val code = ssh.execSudoStream(command) { line ->
            if (isSudoNoise(line)) return@execSudoStream
            parseAssignedIds(line)?.let { assignedHint = it }
            log.info(line)
        }
        if (code != 0) {
            error("vpn_client.bash завершился с кодом $code")
        }
        assignedHint?.let { log.info("Сервер выдал идентификаторы: $it") }

        // In SERVER_PER_PI mode the instance picks the second octet, so instance 5 is probed at
        // 10.5.0.1. All other modes use 10.0.0.1.
        val serverProbe = if (formResolved.mode == VpnMode.SERVER_PER_PI) {
            "10.${formResolved.instance}.0.1"
        } else {
            "10.0.0.1"
        }
        log.info("Проверка VPN: ping $serverProbe...")
        // Sends three packets, waiting at most two seconds for each reply; stderr is merged so
        // errors show in the log.
        val (pingCode, pingOut) = ssh.exec("ping -c 3 -W 2 $serverProbe 2>&1")
        log.multiline(pingOut)
        if (!pingSucceeded(pingOut, pingCode)) {
            error("VPN сервер $serverProbe недоступен")
        }
        log.info("VPN сервер доступен")

        // For non-RPI devices the text is empty, the regex finds nothing and the LAN check is
        // skipped.
        val wgConf = if (formResolved.deviceType == DeviceType.RPI) {
            ssh.execSudo("cat /etc/wireguard/wg0.conf").second
        } else {
            ""
        }
        // Without (?s), the dot does not cross newlines, so the match stays within one PostUp
        // line. For example, "PostUp = iptables -A FORWARD -i wg0 -o eth1 -j ACCEPT" yields
        // "eth1".
        val lanIface = Regex("""(?m)^PostUp.*?-A FORWARD -i wg0 -o ([a-zA-Z0-9_-]+)""")
            .find(wgConf)
            ?.groupValues
            ?.get(1)
        if (lanIface != null) {
            log.info("Проверка LAN $lanIface (статические IP подсетей)...")
            // Only global-scope IPv4 addresses count; blank output means the interface has none.
            val (ifCode, ifOut) = ssh.exec("ip -4 addr show dev '${SshClient.shellEscape(lanIface)}' scope global 2>&1")
            if (ifCode != 0 || ifOut.isBlank()) {
                error("На $lanIface нет статических IP — проверьте интерфейс интернета и node-id")
            }
            log.multiline(ifOut)
        }

        val (wgCode, wgOut) = ssh.execSudo("wg show wg0 2>&1")
        // Besides a nonzero exit, known error texts in the output are treated as failure. The
        // error message quotes the first non-blank output line.
        if (wgCode != 0 || wgOut.contains("command not found") || wgOut.contains("Unable to access") || wgOut.contains("No such device")) {
            val first = wgOut.lineSequence().firstOrNull { it.isNotBlank() } ?: "нет данных"
            error("WireGuard wg0 не работает: $first")
        }
        log.info("WireGuard wg0:")
        log.multiline(wgOut)
        log.info("Настройка VPN завершена успешно")
    }

    /**
     * require throws IllegalArgumentException, while check and error throw IllegalStateException,
     * so callers see different exception types for different rules.
     */
    fun validate(form: VpnForm, settings: AppSettings) {
        require(form.serverPort in 1..65535) { "Неверный порт WireGuard" }
        if (form.mode == VpnMode.SERVER_PER_PI) {
            // Here the port plus the instance must stay a valid port: 65530 with instance 10 is
            // rejected.
            require(form.serverPort + form.instance <= 65535) { "Неверный порт WireGuard" }
        }
        require(form.groupId in 0..254) { "Group ID: 0–254" }
        if (form.mode == VpnMode.SERVER_PER_PI) {
            require(form.instance in 1..250) { "Номер экземпляра: 1–250" }
        }
        if (form.mode == VpnMode.REAL) {
            require(form.instance in 1..127) { "Номер бумаги: 1–127" }
        }
        check(form.serverIp.isNotBlank()) { "Укажите IP сервера VPN" }
        check(NetworkScanner.isIpv4(form.serverIp.trim())) { "Неверный формат IP сервера: ${form.serverIp} (ожидается X.X.X.X)" }
        if (form.serverPass.isEmpty() && form.serverKey.isBlank()) {
            error("Укажите пароль сервера VPN или путь к SSH-ключу (--server-key)")
        }
        // Node ID is needed only when IDs are not auto-assigned and the mode is not SERVER_PER_PI.
        // It must parse as an integer from 2 to 254.
        if (!form.autoAssignIds && form.mode != VpnMode.SERVER_PER_PI) {
            check(form.nodeId.isNotBlank()) { "Укажите Node ID или включите автоназначение ID с сервера" }
            val node = form.nodeId.trim().toIntOrNull()
            check(node != null) { "Node ID должен быть числом 2–254" }
            check(node in 2..254) { "Node ID должен быть от 2 до 254" }
        }
        if (settings.vpn.customSubnets) {
            check(settings.vpn.subnets.isNotBlank()) { "Включены пользовательские подсети, но список пуст (Настройки → VPN)" }
        }
    }

    /**
     * Returns the requested name unchanged or throws; no other interface is chosen in its place.
     */
    private fun resolveInternetIface(ssh: SshClient, requested: String, log: LogBuffer): String {
        if (ifaceExists(ssh, requested)) return requested
        error(
            "Интерфейс «$requested» отсутствует. Выберите существующий интерфейс интернета; сеть не изменена.",
        )
    }

    /**
     * A blank key path returns the form unchanged. Otherwise the key goes to
     * deviceHome/.ssh/wg_server_key, with the directory set to mode 700 and the file to 600.
     */
    fun withUploadedServerKey(ssh: SshClient, form: VpnForm): VpnForm {
        if (form.serverKey.isBlank()) return form
        val localKey = File(form.serverKey)
        require(localKey.isFile) { "SSH-ключ не найден на телефоне: ${form.serverKey}" }
        val remoteKey = "${ssh.deviceHome}/.ssh/wg_server_key"
        DeploymentSupport.checked(
            ssh,
            "mkdir -p ${DeploymentSupport.q("${ssh.deviceHome}/.ssh")}; chmod 700 ${DeploymentSupport.q("${ssh.deviceHome}/.ssh")}",
        )
        ssh.uploadFile(localKey, remoteKey)
        DeploymentSupport.checked(ssh, "chmod 600 ${DeploymentSupport.q(remoteKey)}")
        return form.copy(serverKey = remoteKey)
    }

    /**
     * Any exception from the SSH call counts as the interface not existing.
     */
    private fun ifaceExists(ssh: SshClient, name: String): Boolean = runCatching {
        val (code, out) = ssh.exec("ip link show '${SshClient.shellEscape(name)}' 2>&1")
        code == 0 && !out.contains("does not exist")
    }.getOrDefault(false)

    /**
     * Failure is a nonzero exit, "100% packet loss", or a statistics line showing "0 received".
     * Output with no statistics line passes once the exit code is 0.
     */
    private fun pingSucceeded(output: String, exitCode: Int): Boolean {
        if (exitCode != 0) return false
        val text = output.lowercase()
        if (text.contains("100% packet loss")) return false
        val stats = text.lineSequence().firstOrNull { it.contains("received") && it.contains("transmitted") }
        return stats == null || stats.contains("0 received").not()
    }

    /**
     * Returns the text from the marker phrase to the end of the line, trimmed, or null when the
     * phrase is absent.
     */
    private fun parseAssignedIds(line: String): String? {
        val idx = line.indexOf("Автоматически выделен адрес")
        if (idx < 0) return null
        val tail = line.substring(idx)
        return tail.trim()
    }

    private fun isSudoNoise(line: String): Boolean {
        val lower = line.lowercase()
        return lower.contains("[sudo] password") || lower.startsWith("sorry, try again")
    }

    /**
     * Only logs; nothing is changed. With group 3 and node 7, the logged VPN IP is 10.0.3.7.
     * Laptops stop after the ID line because no LAN or subnets are set up for them.
     */
    private fun logSummary(form: VpnForm, settings: AppSettings, log: LogBuffer) {
        log.info(
            "Параметры: type=${form.deviceType.flag}, virtual-ns=${form.virtualNs.flag}, internet=${form.internetIface}",
        )
        if (form.autoAssignIds) {
            log.info("node-id/group-id запрашиваются у сервера (--node-and-group-id auto)")
        } else {
            log.info(
                "node-id=${form.nodeId.trim()}, group-id=${form.groupId} (VPN IP будет 10.0.${form.groupId}.${form.nodeId.trim()})",
            )
        }

        if (form.deviceType == DeviceType.LAPTOP) {
            log.info("Тип laptop: LAN и виртуальные подсети не настраиваются")
            return
        }

        when {
            form.internetIface == "eth0" ->
                log.info("Внимание: eth0 для интернета — LAN и виртуальные подсети не настраиваются")
            settings.vpn.customSubnets ->
                log.info("LAN eth0, пользовательские подсети: ${settings.vpn.subnets.trim()}")
            else ->
                log.info("LAN eth0, подсети: стандартные из vpn_client.bash")
        }
    }

    /**
     * Builds one shell line that changes into the script directory and runs it with bash. Strings
     * from the form and settings go through shellEscape inside single quotes, while numbers and
     * enum flags are inserted as they are.
     */
    internal fun buildCommand(
        form: VpnForm,
        settings: AppSettings,
        remoteDir: String,
        scriptName: String,
    ): String = buildString {
        append("cd '${SshClient.shellEscape(remoteDir)}' && ")
        append("bash './${SshClient.shellEscape(scriptName)}'")
        append(" --server-ip '${SshClient.shellEscape(form.serverIp.trim())}'")
        append(" --type '${form.deviceType.flag}'")
        append(" --internet-iface '${SshClient.shellEscape(form.internetIface)}'")
        append(" --lan-mode '${form.mode.flag}'")

        when (form.mode) {
            VpnMode.VIRTUAL -> append(" --virtual-ns '${form.virtualNs.flag}'")
            VpnMode.SERVER_PER_PI -> {
                append(" --instance ${form.instance}")
                // --with-lan is added only for laptops in SERVER_PER_PI mode.
                if (form.withLan && form.deviceType == DeviceType.LAPTOP) {
                    append(" --with-lan")
                }
            }
            VpnMode.REAL -> {
                append(" --instance ${form.instance}")
                if (form.deviceType == DeviceType.LAPTOP && form.lanSupernet.isNotBlank()) {
                    append(" --lan-supernet '${SshClient.shellEscape(form.lanSupernet.trim())}'")
                }
            }
        }

        if (form.deviceType == DeviceType.RPI) {
            val mac = form.lanMac.trim()
            // An empty MAC or "auto" leaves the flag out.
            if (mac.isNotEmpty() && mac != "auto") {
                append(" --lan-mac '${SshClient.shellEscape(mac)}'")
            }
        }

        // A key path takes precedence; the password is sent only when no key is set.
        if (form.serverKey.isNotBlank()) {
            append(" --server-key '${SshClient.shellEscape(form.serverKey.trim())}'")
        } else {
            append(" --server-pass '${SshClient.shellEscape(form.serverPass)}'")
        }

        if (form.autoAssignIds) {
            append(" --node-and-group-id auto")
        } else {
            append(" --node-id '${SshClient.shellEscape(form.nodeId.trim())}' --group-id ${form.groupId}")
        }

        if (settings.vpn.customSubnets) {
            append(" --subnets '${SshClient.shellEscape(settings.vpn.subnets.trim())}'")
        }
        if (settings.vpn.skipKeyChoicePrompt) {
            append(" --skip-key-choice-prompt")
        }
        if (settings.vpn.forceNewKeys) {
            append(" --force-new-keys")
        }
        if (settings.vpn.wireguardKeyId.isNotEmpty()) {
            append(" --wireguard-key-id '${SshClient.shellEscape(settings.vpn.wireguardKeyId)}'")
        }
        // Port 51820 and user "root" are left out, as is a blank user.
        if (form.serverPort != 51820) {
            append(" --server-port ${form.serverPort}")
        }
        if (form.serverUser != "root" && form.serverUser.isNotBlank()) {
            append(" --server-user '${SshClient.shellEscape(form.serverUser.trim())}'")
        }
    }
}
