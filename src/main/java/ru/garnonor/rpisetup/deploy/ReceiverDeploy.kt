/*
 * Installs a receiver's web service on the device. dropin checks the settings and renders a
 * systemd override, and deploy runs preflight checks over SSH, uploads the scripts and override,
 * then runs the install. dropin is called first, so invalid settings throw before any remote
 * command.
 */
package ru.garnonor.rpisetup.deploy

import ru.garnonor.rpisetup.core.LogBuffer
import ru.garnonor.rpisetup.core.ReceiverKind
import ru.garnonor.rpisetup.core.ReceiverSettings
import ru.garnonor.rpisetup.core.ScriptRepository
import ru.garnonor.rpisetup.ssh.SshClient

object ReceiverDeploy {
    /**
     * Variable names take the upper-cased kind id as a prefix. VRX12 gets one BUTTON_PIN from
     * bandPin and no CHAN_PIN, while other kinds get BAND_PIN and CHAN_PIN. If the id were rx,
     * port 8080 would give RX_PORT=8080.
     */
    fun dropin(c: ReceiverSettings): String = buildString {
        require(c.kind != ReceiverKind.NONE && c.port in 1..65535) { "Выберите пульт и порт 1–65535" }
        require(c.gpioChip.matches(Regex("/dev/gpiochip[0-9]+"))) { "" }
        require(c.bandPin in 0..8 && c.channelPin in 0..8) { "" }
        // Only VRX12, which uses a single pin, may have bandPin equal to channelPin.
        require(c.kind == ReceiverKind.VRX12 || c.bandPin != c.channelPin) { "" }
        val p = c.kind.id.uppercase()
        appendLine("[Service]")
        appendLine("Environment=${p}_PORT=${c.port}")
        appendLine("Environment=${p}_GPIO_CHIP=${c.gpioChip}")
        appendLine("DeviceAllow=${c.gpioChip} rw")
        appendLine("Environment=${p}_${if (c.kind == ReceiverKind.VRX12) "BUTTON_PIN" else "BAND_PIN"}=${c.bandPin}")
        appendLine("Environment=${p}_DRIVE_MODE=${if (c.transistor) "transistor" else "direct"}")
        if (c.kind != ReceiverKind.VRX12) appendLine("Environment=${p}_CHAN_PIN=${c.channelPin}")
    }

    fun deploy(ssh: SshClient, scripts: ScriptRepository, c: ReceiverSettings, log: LogBuffer) {
        val dropin = dropin(c)
        val id = c.kind.id
        DeploymentSupport.checked(ssh, "test -f /boot/firmware/config.txt && test -e ${DeploymentSupport.q(c.gpioChip)} && command -v ss >/dev/null")
        val others = ReceiverKind.entries.filter { it != ReceiverKind.NONE && it != c.kind }.joinToString(" ") { "${it.id}-web" }
        DeploymentSupport.checked(ssh, "for unit in $others; do if systemctl is-active --quiet \"\$unit\"; then echo \"Уже работает \$unit: GPIO могут пересекаться\"; exit 1; fi; done")
        // Fails only when the port has listeners and none of them carries this kind's web service
        // main PID, so redeploying over the same running service passes.
        DeploymentSupport.checked(
            ssh,
            "pid=\$(systemctl show --property=MainPID --value $id-web.service); listeners=\$(ss -H -ltnp 'sport = :${c.port}'); if [ -n \"\$listeners\" ] && ! printf '%s\\n' \"\$listeners\" | grep -Fq \"pid=\$pid,\"; then echo 'Порт занят другой службой'; exit 1; fi",
            true,
        )
        val dir = "${ssh.deviceHome}/receiver-control/$id"
        ssh.uploadDir(scripts.directory("receivers/$id"), dir)
        ssh.uploadBytes(dropin.toByteArray(), "$dir/app.conf")
        log.info("Установка ${c.kind.label}, веб-порт ${c.port}")
        // set -e stops the remote script at its first failing step, and the trailing is-active
        // check gives a non-zero status if the service did not start.
        DeploymentSupport.detached(
            ssh,
            "set -e; apt-get -o DPkg::Lock::Timeout=180 install -y python3-venv python3-libgpiod gpiod; " +
                "getent group gpio >/dev/null || groupadd --system gpio; " +
                "mkdir -p /etc/systemd/system/$id-web.service.d; " +
                "install -m 0644 ${DeploymentSupport.q("$dir/app.conf")} /etc/systemd/system/$id-web.service.d/rpi-setup.conf; " +
                "bash ${DeploymentSupport.q("$dir/deploy/install.sh")}; systemctl is-active --quiet $id-web.service",
            log,
        )
        log.info("Пульт установлен. Переключение частот проверьте на приёмнике; плата автоматически не перезагружается.")
    }
}
