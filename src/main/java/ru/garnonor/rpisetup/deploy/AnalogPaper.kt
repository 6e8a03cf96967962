/*
 * Copies the local analog-paper folder to the device over SSH, rewrites the user and group in the
 * uploaded systemd unit template to the device user, and makes sure a MediaMTX binary sits in the
 * remote bin folder, fetching the build for the board's architecture in a background job if it is
 * absent. Last, it runs the installer with sudo and checks that the service is active. The upload
 * has to come first, because the binary check, chmod and installer all work on the uploaded tree.
 * Any failed step stops the deployment with an exception.
 */
package ru.garnonor.rpisetup.deploy

import java.io.File

import ru.garnonor.rpisetup.core.AppSettings
import ru.garnonor.rpisetup.core.LogBuffer
import ru.garnonor.rpisetup.core.ScriptRepository
import ru.garnonor.rpisetup.ssh.SshClient

object AnalogPaper {
    fun deploy(ssh: SshClient, settings: AppSettings, scripts: ScriptRepository, log: LogBuffer, compiled: Boolean = true) {
        val local = scripts.analogDir(compiled)
        if (!local.isDirectory) error("Папка аналоговой бумаги не найдена: ${local.absolutePath}")
        // The trailing slash is trimmed so the "$remote/..." joins below never get a double slash,
        // e.g. "/home/pi/ap/" becomes "/home/pi/ap".
        val remote = ssh.pathFor(settings.remote.analogPaper).trimEnd('/')
        log.info("Загрузка ${local.name} → $remote/")
        log.info("Файлов аналоговой бумаги загружено: ${ssh.uploadDir(local, remote)}")
        val unit = File(local, "systemd/mediamtx-viewer.service.in")
        if (unit.isFile) {
            // Only the exact texts "User=pi" and "Group=pi" are replaced, and the result
            // overwrites the copy that uploadDir just placed at the same remote path.
            val text = unit.readText().replace("User=pi", "User=${ssh.deviceUser}").replace("Group=pi", "Group=${ssh.deviceUser}")
            ssh.uploadBytes(text.toByteArray(), "$remote/systemd/mediamtx-viewer.service.in")
        }
        val binary = "$remote/bin/mediamtx"
        // test -s succeeds only for a file that exists and is not empty, so an empty leftover file
        // also triggers a download.
        val hasBinary = ssh.exec("test -s ${DeploymentSupport.q(binary)}").first == 0
        if (!hasBinary) {
            log.info("Загрузка MediaMTX v1.18.2 под архитектуру платы")
            val binDirQ = DeploymentSupport.q("$remote/bin")
            val binQ = DeploymentSupport.q(binary)
            // Because of set -e, any failing step makes the script exit non-zero, and an unknown
            // architecture exits with 3; detached then turns that code into an error. The trap
            // removes the temporary folder however the script ends.
            val script = "set -e; command -v curl >/dev/null || " +
                "apt-get -o DPkg::Lock::Timeout=180 install -y curl; " +
                "case \"\$(uname -m)\" in " +
                "x86_64) a=amd64;; aarch64|arm64) a=arm64;; armv7l|armv6l) a=armv7;; *) exit 3;; esac; " +
                "t=\$(mktemp -d); trap 'rm -rf \"\$t\"' EXIT; " +
                "curl -fLsS https://github.com/bluenviron/mediamtx/releases/download/v1.18.2/" +
                "mediamtx_v1.18.2_linux_\$a.tar.gz -o \"\$t/m.tgz\"; " +
                "tar -xzf \"\$t/m.tgz\" -C \"\$t\" mediamtx; " +
                "mkdir -p $binDirQ; install -m 755 \"\$t/mediamtx\" $binQ"
            DeploymentSupport.detached(ssh, script, log)
        }
        // The name without an extension wins when it exists locally; otherwise the ".sh" name is
        // used without checking for it.
        val installer = if (File(local, "mediamtx-install-autostart").exists()) "mediamtx-install-autostart" else "mediamtx-install-autostart.sh"
        log.info("chmod +x для исполняемых файлов...")
        // With -maxdepth 1, only files directly in the remote folder get the execute bit, not the
        // files in systemd/ or bin/.
        ssh.exec("find ${DeploymentSupport.q(remote)} -maxdepth 1 -type f -exec chmod +x {} +")
        log.info("Установка и запуск mediamtx-viewer.service...")
        val command = if (installer.endsWith(".sh")) "bash ${DeploymentSupport.q("$remote/$installer")}" else "python3 ${DeploymentSupport.q("$remote/$installer")}"
        val code = ssh.execSudoStream(command) { line -> log.info(line) }
        if (code != 0) error("Установщик аналоговой бумаги вернул код $code")
        // Throws if the service did not come up after the installer finished.
        DeploymentSupport.checked(ssh, "systemctl is-active --quiet mediamtx-viewer.service")
        log.info("Аналоговая бумага настроена успешно")
    }
}
