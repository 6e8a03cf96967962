/*
 * Installs the FPV joystick control panel as the fpvctl systemd service. The fpv folder is
 * uploaded to fpvctl-source in the device home, and its unit file is adapted to the device user
 * and run mode. One shell script, passed to DeploymentSupport.detached, then installs packages,
 * copies the app to /opt/fpvctl, builds the venv and optional binary, and starts the unit.
 */
package ru.garnonor.rpisetup.deploy

import ru.garnonor.rpisetup.core.LogBuffer
import ru.garnonor.rpisetup.core.ScriptRepository
import ru.garnonor.rpisetup.ssh.SshClient

object FpvDeploy {
    fun deploy(ssh: SshClient, scripts: ScriptRepository, compiled: Boolean, log: LogBuffer) {
        val remote = "${ssh.deviceHome}/fpvctl-source"
        ssh.uploadDir(scripts.directory("fpv"), remote)
        val mobileUnit = scripts.directory("fpv/fpvctl.service").readText()
            .replace("User=pi", "User=${ssh.deviceUser}")
            .replace("Group=pi", "Group=${ssh.deviceUser}")
        // Compiled mode points ExecStart at the PyInstaller onedir binary and turns
        // MemoryDenyWriteExecute off; otherwise app.py runs with the venv interpreter.
        val unit = if (compiled) {
            mobileUnit
                .replace("/usr/bin/python3 /opt/fpvctl/app.py", "/opt/fpvctl/dist/fpvctl/fpvctl")
                .replace("MemoryDenyWriteExecute=yes", "MemoryDenyWriteExecute=no")
        } else {
            mobileUnit.replace(
                "/usr/bin/python3 /opt/fpvctl/app.py",
                "/opt/fpvctl/.venv/bin/python /opt/fpvctl/app.py"
            )
        }
        ssh.uploadBytes(unit.toByteArray(Charsets.UTF_8), "$remote/mobile.service")
        // set -e stops at the first failing step, and the closing is-active --quiet gives the
        // script a nonzero status when the service is not running; --system-site-packages lets the
        // venv see the apt-installed lgpio module.
        val install = "set -e; " +
            "apt-get -o DPkg::Lock::Timeout=180 install -y python3-venv python3-lgpio; " +
            "getent group gpio >/dev/null || groupadd --system gpio; " +
            "usermod -aG gpio ${DeploymentSupport.q(ssh.deviceUser)}; " +
            "mkdir -p /opt/fpvctl; cp ${DeploymentSupport.q("$remote/app.py")} " +
            "${DeploymentSupport.q("$remote/index.html")} /opt/fpvctl/; " +
            "python3 -m venv --system-site-packages /opt/fpvctl/.venv; " +
            "/opt/fpvctl/.venv/bin/pip install flask; " +
            (if (compiled) {
                "/opt/fpvctl/.venv/bin/pip install pyinstaller; " +
                    "cd /opt/fpvctl; /opt/fpvctl/.venv/bin/pyinstaller --noconfirm --clean " +
                    "--onedir --name fpvctl --add-data index.html:. app.py; "
            } else {
                ""
            }) +
            "install -m 0644 ${DeploymentSupport.q("$remote/mobile.service")} " +
            "/etc/systemd/system/fpvctl.service; " +
            "systemctl daemon-reload; systemctl enable fpvctl.service; " +
            "systemctl restart fpvctl.service; systemctl is-active --quiet fpvctl.service"
        DeploymentSupport.detached(ssh, install, log)
        log.info("Пульт джойстика FPV установлен (порт 80)")
    }
}
