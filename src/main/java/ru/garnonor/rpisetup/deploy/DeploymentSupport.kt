/*
 * Shared helpers for deploy steps: quoting a value for the remote shell, running a command that
 * must succeed, and running a long job in the background while its log is polled. detached builds
 * on q and checked.
 */
package ru.garnonor.rpisetup.deploy

import java.util.UUID

import ru.garnonor.rpisetup.core.LogBuffer
import ru.garnonor.rpisetup.ssh.SshClient

internal object DeploymentSupport {
    fun q(value: String) = "'${SshClient.shellEscape(value)}'"

    fun checked(ssh: SshClient, command: String, sudo: Boolean = false): String {
        val r = if (sudo) ssh.execSudo(command) else ssh.exec(command)
        // The error message is the trimmed command output, or the exit code when that output is
        // empty.
        if (r.first != 0) error(r.second.trim().ifEmpty { "Команда завершилась с кодом ${r.first}" })
        return r.second
    }

    // Runs the command in the background on the device, streams its log and waits for the exit code file.
    fun detached(ssh: SshClient, command: String, log: LogBuffer) {
        val base = "/tmp/garnonor-mobile-${UUID.randomUUID()}"
        // The exit-code file is written only after the command ends, so its appearance is the
        // signal that the job is done.
        val script = "#!/bin/bash\n(\n$command\n) > ${q("$base.log")} 2>&1\nrc=\$?\n" +
            "printf '%s' \"\$rc\" > ${q("$base.exit")}\n"
        ssh.uploadBytes(script.toByteArray(), "$base.sh").also {
            // The log is created before launch so the first sed finds it; nohup with all I/O
            // redirected lets this SSH call return at once.
            checked(ssh, "touch ${q("$base.log")}; chmod 600 ${q("$base.sh")} ${q("$base.log")}; " +
                "nohup bash ${q("$base.sh")} >/dev/null 2>&1 </dev/null &", sudo = true)
        }
        var line = 0
        val timeoutNs = 30L * 60 * 1_000_000_000
        val start = System.nanoTime()
        while (System.nanoTime() - start < timeoutNs) {
            // Prints from the first unread line to the end; line counts newlines so the next poll
            // resumes after them.
            val out = checked(ssh, "sed -n '${line + 1},\$p' ${q("$base.log")}", sudo = true)
            out.lines().filter { it.isNotBlank() }.forEach { log.info(it) }
            line += out.count { it == '\n' }
            val (code, text) = ssh.execSudo("cat ${q("$base.exit")} 2>/dev/null")
            if (code == 0) {
                // Only a parsed 0 returns normally.
                val rc = text.lines().mapNotNull { it.trim().toIntOrNull() }.firstOrNull()
                if (rc != 0) error("Установка завершилась с кодом $rc; журнал: $base.log")
                return
            }
            Thread.sleep(1_000)
        }
        // Reached after 30 minutes; the background job keeps running on the device.
        error("Ожидание завершилось через 30 минут. Работа на плате продолжится; журнал: $base.log")
    }
}
