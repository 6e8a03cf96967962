/*
 * Deploys the digital paper relay to a device over SSH and runs it as the udp-relay systemd
 * service. deploy runs every step in order: find the local main.py, upload the folder, install a
 * sudoers rule, check device tools, optionally build a PyInstaller binary, fill the unit template,
 * then enable and restart the service. It then checks twice, five seconds apart, that the service
 * is active, and logs diagnostics before throwing.
 */
package ru.garnonor.rpisetup.deploy

import java.io.File
import ru.garnonor.rpisetup.core.AppSettings
import ru.garnonor.rpisetup.core.LogBuffer
import ru.garnonor.rpisetup.core.ScriptRepository
import ru.garnonor.rpisetup.ssh.SshClient

object DigitalPaper {
    fun deploy(
        ssh: SshClient,
        settings: AppSettings,
        scripts: ScriptRepository,
        cache: PathCache,
        host: String,
        log: LogBuffer,
        compiled: Boolean = false
    ) {
        val localDir = scripts.digitalDir
        if (!localDir.isDirectory) {
            throw IllegalStateException("Папка цифровой бумаги не найдена: ${localDir.absolutePath}")
        }

        // Resolved before anything is uploaded, so a missing entry point fails early; the path
        // stays relative to localDir and is later joined to remoteDir.
        val mainRel = digitalMainRel(localDir)
            ?: throw IllegalStateException("main.py не найден в ${localDir.absolutePath} (ни в корне, ни в подпапках)")
        log.info("Точка входа ретранслятора: $mainRel")

        // Trailing slashes are dropped so every later "$remoteDir/..." join, and the prefix test
        // for workDir, sees exactly one separator.
        val remoteDir = ssh.pathFor(settings.remote.digitalPaper).trimEnd('/')
        log.info("Загрузка ${localDir.name} → $remoteDir/")
        val fileCount = ssh.uploadDir(localDir, remoteDir)
        log.info("Файлов загружено: $fileCount")
        installSudoers(ssh, remoteDir, log)

        log.info("chmod +x для shell-скриптов (включая подпапки)...")
        // The trailing true makes the command succeed even when find or chmod fail, so missing
        // scripts never stop the deployment.
        ssh.exec(
            "find '${SshClient.shellEscape(remoteDir)}' -type f \\( -name '*.sh' -o -name '*.bash' \\) " +
                "-exec chmod +x {} + 2>/dev/null; true"
        )

        log.info("Проверка Python3...")
        val (pyCode, pyOut) = ssh.exec("python3 --version 2>&1")
        log.info(pyOut.trim())
        if (pyCode != 0) {
            throw IllegalStateException("python3 не установлен на малинке")
        }

        if (usesLibgpiod(localDir)) {
            log.info("Проверка gpioget/gpioset (libgpiod)...")
            log.multiline(ssh.exec("which gpioget gpioset 2>&1").second)
        } else {
            log.info("Реле управляется через sysfs GPIO — libgpiod не требуется")
        }

        // In compiled mode the venv and the PyInstaller build run inside remoteDir, and the run
        // target becomes the onefile output dist/main; otherwise the relative main.py path is
        // used.
        val executable = if (compiled) {
            val q = DeploymentSupport::q
            val venv = q("$remoteDir/.build-venv")
            DeploymentSupport.detached(
                ssh,
                "set -e; apt-get -o DPkg::Lock::Timeout=180 install -y python3-venv; python3 -m venv $venv; " +
                    "${q("$remoteDir/.build-venv/bin/pip")} install pyinstaller; " +
                    "cd ${q(remoteDir)}; ${q("$remoteDir/.build-venv/bin/pyinstaller")} --noconfirm --clean --onefile --name main ${q(mainRel)}",
                log
            )
            "dist/main"
        } else mainRel
        val mainPath = Locate.resolve(
            ssh,
            cache,
            host,
            PathCache.KEY_MAIN_PY,
            "$remoteDir/$executable",
            executable.substringAfterLast('/'),
            Locate.Kind.FILE,
            log
        )
        // A main under remoteDir runs from remoteDir itself; otherwise its parent directory is
        // used, e.g. /opt/relay/main.py gives /opt/relay, and a path with no slash falls back to
        // /home/pi.
        val workDir = when {
            mainPath.startsWith("$remoteDir/") -> remoteDir
            else -> mainPath.substringBeforeLast('/', "/home/pi")
        }

        val deviceUser = ssh.deviceUser
        if (deviceUser != "pi" && remoteDir.startsWith("/home/pi/")) {
            log.info("ПРЕДУПРЕЖДЕНИЕ: сервис пойдёт от пользователя $deviceUser, а файлы лежат в $remoteDir")
        }

        log.info("Создание udp-relay.service...")
        val unitTemplate = settings.unitTemplate.ifBlank { scripts.udpRelayUnit() }
        var unit = unitTemplate
            .replace("@@USER@@", deviceUser)
            .replace("@@WORKDIR@@", workDir)
            .replace("@@MAIN@@", mainPath)
        if (compiled) {
            // A PyInstaller binary runs directly, without the interpreter prefix
            unit = unit
                .replace("/usr/bin/python3 -u ", "")
                .replace("/usr/bin/python3 ", "")
        }
        // The environment lines are inserted right after the [Service] header; a template without
        // that header gets none of them.
        unit = unit.replace(
            "[Service]",
            "[Service]\n" +
                "Environment=RELAY_CONFIG=$remoteDir/relay.config.json\n" +
                "Environment=RELAY_SCRIPTS_DIR=$remoteDir/relay\n" +
                "Environment=BASH_SCRIPTS_DIR=$remoteDir/bash"
        )

        unit.lineSequence()
            .firstOrNull { it.startsWith("ExecStart=") }
            ?.let { log.info(it) }
            ?: log.info("В шаблоне не найден ExecStart")

        val unitBytes = unit.toByteArray(Charsets.UTF_8)
        ssh.uploadBytes(unitBytes, "/tmp/udp-relay.service")
        DeploymentSupport.checked(ssh, "cp /tmp/udp-relay.service /etc/systemd/system/udp-relay.service", true)
        DeploymentSupport.checked(ssh, "systemctl daemon-reload", true)
        DeploymentSupport.checked(ssh, "systemctl enable udp-relay.service", true)

        log.info("Запуск udp-relay.service...")
        ssh.execSudo("systemctl restart udp-relay.service")

        log.info("Ожидание 5 с...")
        Thread.sleep(5_000)

        // The first check catches a service that never started, the second one that started and
        // then exited five seconds later.
        val (codeAfter5, isActiveOut) = ssh.exec("systemctl is-active udp-relay.service 2>&1")
        val state = isActiveOut.trim()
        log.info("systemctl is-active: $state")
        if (codeAfter5 != 0 || !state.equals("active", ignoreCase = true)) {
            dumpDiagnostics(ssh, log)
            throw IllegalStateException("udp-relay.service не active после запуска")
        }

        log.info("Повторная проверка через 5 с...")
        Thread.sleep(5_000)
        val (codeAfter10, isActiveOutAfter10) = ssh.exec("systemctl is-active udp-relay.service 2>&1")
        if (codeAfter10 != 0 || !isActiveOutAfter10.trim().equals("active", ignoreCase = true)) {
            dumpDiagnostics(ssh, log)
            throw IllegalStateException("udp-relay.service упал после запуска")
        }

        val status = ssh.exec("systemctl status udp-relay.service --no-pager 2>&1").second
        status.lines().take(15).filter { it.isNotBlank() }.forEach { log.info(it) }

        log.info("Цифровая бумага настроена успешно")
    }

    // Lets the device user run the relay/LAN scripts as root without a password
    private fun installSudoers(ssh: SshClient, remote: String, log: LogBuffer) {
        val scripts = listOf(
            "relay/relay_on.sh",
            "relay/relay_off.sh",
            "bash/set_lan_ips.sh",
            "bash/set_lan_mac.sh",
            "bash/add_lan_subnet.sh",
        )
        // Only a leading '/' followed by letters, digits, '_', '.', '/' and '-' passes, so the
        // path can go unquoted into the sudoers line and inside single quotes in the shell
        // command.
        require(Regex("/[a-zA-Z0-9_./-]+").matches(remote)) { "Путь бумаги не подходит для sudoers" }
        // sudoers matches the exact command line, so each script is listed as a direct call and as
        // an argument to /bin/bash and /bin/sh: 5 scripts give 15 entries.
        val commands = buildList {
            for (script in scripts) {
                add("$remote/$script")
                add("/bin/bash $remote/$script")
                add("/bin/sh $remote/$script")
            }
        }
        val rule = "${ssh.deviceUser} ALL=(root) NOPASSWD: ${commands.joinToString(", ")}\n"
        ssh.uploadBytes(rule.toByteArray(Charsets.UTF_8), "$remote/.sudoers")
        // visudo -cf checks the syntax first, and the && means a rejected file is never installed
        // into /etc/sudoers.d.
        DeploymentSupport.checked(
            ssh,
            "visudo -cf '$remote/.sudoers' && install -m 0440 '$remote/.sudoers' /etc/sudoers.d/udp-relay",
            true
        )
        log.info("Правило sudo установлено для ${ssh.deviceUser}")
    }

    /**
     * Returns true on the first file under 512 KiB whose text mentions gpioset or gpioget; files
     * that cannot be read count as no match.
     */
    private fun usesLibgpiod(localDir: File): Boolean {
        for (file in localDir.walkTopDown().filter { it.isFile && it.length() < 512 * 1024 }) {
            val matches = runCatching {
                file.readText().let { text -> text.contains("gpioset") || text.contains("gpioget") }
            }.getOrDefault(false)
            if (matches) return true
        }
        return false
    }

    /**
     * Prefers main.py in the root, then Python/main.py, then the shallowest main.py anywhere by
     * '/' count: a/main.py (1) beats a/b/main.py (2), ties go to the first walked, and null means
     * none exists.
     */
    private fun digitalMainRel(localDir: File): String? = when {
        File(localDir, "main.py").isFile -> "main.py"
        File(localDir, "Python/main.py").isFile -> "Python/main.py"
        else -> localDir.walkTopDown()
            .filter { it.isFile && it.name == "main.py" }
            .map { file -> file.relativeTo(localDir).path.replace(File.separatorChar, '/') }
            .minByOrNull { path -> path.count { it == '/' } }
    }

    /**
     * Each command is wrapped in runCatching so a failing diagnostic call cannot replace the
     * exception the caller throws next.
     */
    private fun dumpDiagnostics(ssh: SshClient, log: LogBuffer) {
        runCatching {
            val (_, statusOut) = ssh.exec("systemctl status udp-relay.service --no-pager 2>&1")
            log.multiline(statusOut)
        }
        log.info("--- journalctl -u udp-relay.service ---")
        runCatching {
            val (_, journalOut) = ssh.exec("journalctl -u udp-relay.service -n 30 --no-pager 2>&1")
            log.multiline(journalOut)
        }
    }
}
