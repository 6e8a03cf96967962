/*
 * Opens an SSH session using the host keys stored for the device and reads the first RELAY_VERSION
 * line from main.py. The version it extracts, or a fallback text, is passed to the model on the
 * main thread.
 */
package ru.garnonor.rpisetup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garnonor.rpisetup.deploy.DeploymentSupport
import ru.garnonor.rpisetup.ssh.SshClient

suspend fun refreshRelayVersionCheck(model: AppViewModel, host: String, port: Int, user: String, pass: String) {
    // Any failure, whether in connecting or running the command, becomes the text "не удалось
    // прочитать".
    val result = runCatching {
        SshClient(host, port, user, pass, hostKeys = model.pulse.deviceKeys(host, port)).use { ssh ->
            ssh.connect()
            val digitalDir = ssh.pathFor(model.settings.remote.digitalPaper)
            val q = DeploymentSupport::q
            val python = q("$digitalDir/Python/main.py")
            val legacy = q("$digitalDir/main.py")
            // один сеанс читает версию из нового или старого расположения
            val out = ssh.exec(
                "for f in $python $legacy; do [ -f \"\$f\" ] || continue; grep -m1 '^RELAY_VERSION' \"\$f\"; break; done"
            ).second
            // The value must be quoted, so RELAY_VERSION = '2.1' gives 2.1. An unquoted value, or
            // empty output, gives the fallback text.
            Regex("RELAY_VERSION\\s*=\\s*['\"]([^'\"]+)").find(out)?.groupValues?.get(1)
                ?: "без номера / файл не найден"
        }
    }.getOrElse { "не удалось прочитать" }
    withContext(Dispatchers.Main) { model.applyRelayVersion(result) }
}
