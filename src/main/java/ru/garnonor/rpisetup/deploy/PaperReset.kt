/*
 * Stops, disables and deletes the udp-relay and mediamtx-viewer systemd units and removes the two
 * paper folders on the device. Both folders are checked before anything is touched. Digital
 * cleanup runs fully before analog, and a single daemon-reload at the end covers both removed unit
 * files.
 */
package ru.garnonor.rpisetup.deploy

import ru.garnonor.rpisetup.core.AppSettings
import ru.garnonor.rpisetup.core.LogBuffer
import ru.garnonor.rpisetup.ssh.SshClient

/** Чистит обе бумаги через SSH. */
object PaperReset {
    fun reset(ssh: SshClient, settings: AppSettings, log: LogBuffer) {
        // Trailing slashes are stripped so that the prefix check and the rm and pkill commands
        // built from this value see /home/pi/paper rather than /home/pi/paper/.
        val digitalDir = ssh.pathFor(settings.remote.digitalPaper).trimEnd('/')
        val analogDir = ssh.pathFor(settings.remote.analogPaper).trimEnd('/')
        // Путь обязан лежать внутри домашней папки устройства, содержать минимум два '/' и не содержать "..".
        for (d in listOf(digitalDir, analogDir)) {
            // For example, with a home of /home/pi, /home/pi/paper passes. /home/pi itself fails
            // the prefix test because the prefix includes the trailing slash, and /home/pi/../x
            // fails the ".." test.
            val deep = d.startsWith("${ssh.deviceHome}/") && d.count { it == '/' } >= 2 && !d.contains("..")
            require(deep) { "Небезопасный путь очистки: $d" }
        }

        // --- цифровая бумага ---
        log.info("=== Цифровая бумага ===")
        log.info("Остановка udp-relay.service...")
        ssh.execSudo("systemctl stop udp-relay.service 2>/dev/null; true")
        log.info("Отключение автозапуска udp-relay...")
        ssh.execSudo("systemctl disable udp-relay.service 2>/dev/null; true")
        log.info("Удаление udp-relay.service...")
        ssh.execSudo("rm -f /etc/systemd/system/udp-relay.service")
        log.info("Удаление $digitalDir/...")
        ssh.execSudo("rm -rf '${SshClient.shellEscape(digitalDir)}'")

        // --- аналоговая бумага ---
        log.info("=== Аналоговая бумага ===")
        log.info("Остановка mediamtx-viewer.service...")
        ssh.execSudo("systemctl stop mediamtx-viewer.service 2>/dev/null; true")
        log.info("Отключение автозапуска mediamtx-viewer...")
        ssh.execSudo("systemctl disable mediamtx-viewer.service 2>/dev/null; true")
        log.info("Удаление mediamtx-viewer.service...")
        ssh.execSudo("rm -f /etc/systemd/system/mediamtx-viewer.service")
        // Завершает оставшиеся процессы mediamtx из этой папки.
        ssh.exec("pkill -f '${SshClient.shellEscape(analogDir)}/bin/mediamtx' 2>/dev/null; true")
        log.info("Удаление $analogDir/...")
        ssh.exec("rm -rf '${SshClient.shellEscape(analogDir)}'")

        ssh.execSudo("systemctl daemon-reload")
        log.info("VPN (WireGuard) не затрагивается")
        log.info("Очистка бумаги завершена")
    }
}
