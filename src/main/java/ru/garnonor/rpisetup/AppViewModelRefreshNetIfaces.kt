/*
 * Lists the device's network interfaces over SSH and, when any are found, replaces the VPN
 * interface choices on the main thread.
 */
package ru.garnonor.rpisetup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garnonor.rpisetup.ssh.SshClient

/** Network interfaces on the device, without loopback, docker, veth, bridge and wg ones.
 *  A failure is only logged. */
internal suspend fun AppViewModel.refreshNetIfaces(host: String, port: Int, user: String, password: String) {
    runCatching {
        // The use block closes the SSH client once the output is taken, even if connect or exec
        // throws.
        val output = SshClient(host, port, user, password, hostKeys = pulse.deviceKeys(host, port)).use { ssh ->
            ssh.connect()
            // The trailing || true keeps the pipeline's exit status at zero when grep filters out
            // every line.
            val (_, stdout) = ssh.exec(
                "ip -o link show 2>/dev/null | awk -F': ' '{print \$2}' " +
                    "| grep -Ev '^(lo|docker|veth|br-|wg)' || true",
            )
            stdout
        }
        // For example, output "eth0\nwlan0\n" gives [eth0, wlan0], with the trailing blank line
        // dropped.
        output.lines().map { it.trim() }.filter { it.isNotEmpty() }
    }.onSuccess { ifaces ->
        if (ifaces.isNotEmpty()) {
            withContext(Dispatchers.Main) {
                // An empty list never reaches this point, so the previous options stay in place.
                vpnIfaceOptions.clear()
                vpnIfaceOptions.addAll(ifaces)
                log.info("Интерфейсы на малинке: ${ifaces.joinToString(", ")}")
            }
        }
    }.onFailure { e ->
        log.error("Не удалось получить интерфейсы: ${e.message}")
    }
}
