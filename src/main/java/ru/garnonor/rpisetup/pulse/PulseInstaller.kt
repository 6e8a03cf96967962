package ru.garnonor.rpisetup.pulse

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import ru.garnonor.rpisetup.ssh.DeviceHostKeys
import ru.garnonor.rpisetup.ssh.SshClient

/** Works on the board over SSH for the VPN tab: reads its state and installs VPN and RPIPulse. */
class PulseInstaller(private val context: Context, private val store: PulseStore) {

    /** Device keys of [host]:[port], trusted on first use. */
    fun hostKeys(host: String, port: Int) =
        DeviceHostKeys(File(context.noBackupFilesDir, "device-keys.json"), "$host:$port")

    private fun <T> session(connection: PulseConnection, block: (SshClient) -> T): T =
        SshClient(connection.host, connection.port, connection.user, connection.password,
            hostKeys = hostKeys(connection.host, connection.port)).use { ssh ->
            ssh.connect()
            block(ssh)
        }

    /**
     * The board's state: "new" without a WireGuard config, "working" with a handshake, otherwise
     * "inactive"; its serial, interfaces, Internet interface, the network it was set up with and
     * the WireGuard key and addresses.
     */
    fun inspect(connection: PulseConnection): JSONObject = session(connection) { ssh ->
        val (code, out) = ssh.execRootInput("python3 -", INSPECT.toByteArray())
        check(code == 0 && out.contains('{')) { "Не удалось прочитать состояние платы: ${out.trim().take(300)}" }
        JSONObject(out.substring(out.indexOf('{')))
    }

    fun run(
        api: PulseApi, connection: PulseConnection, options: PulseOptions, cancel: AtomicBoolean,
        save: (PulsePending) -> Unit, status: (String) -> Unit,
    ) {
        throw UnsupportedOperationException("Установка VPN и RPIPulse ещё не реализована")
    }

    companion object {
        const val NETWORK_FILE = "/etc/rpipulse/network.json"
        const val AGENT_UNIT = "rpipulse-agent.service"

        private val INSPECT = """
import json, os, re, subprocess
def run(*a):
    try:
        r = subprocess.run(a, capture_output=True, text=True)
        return r.returncode, r.stdout
    except OSError:
        return 127, ''
out = {'interfaces': sorted(n for n in os.listdir('/sys/class/net') if not re.match(r'^(lo|docker|veth|br-|wg)', n))}
m = re.search(r'(?m)^Serial\s*:\s*([0-9a-fA-F]+)', open('/proc/cpuinfo').read()) if os.path.exists('/proc/cpuinfo') else None
if not m:
    m = re.search(r'(?m)^28:([0-9a-fA-F]+)', run('vcgencmd', 'otp_dump')[1])
out['serial'] = m.group(1).lower()[-16:].rjust(16, '0') if m else ''
m = re.search(r'\bdev (\S+)', run('ip', 'route', 'show', 'default')[1])
out['wan'] = m.group(1) if m else ''
if not os.path.exists('/etc/wireguard/wg0.conf'):
    out['state'] = 'new'
else:
    code, dump = run('wg', 'show', 'wg0', 'dump')
    lines = [l.split('\t') for l in dump.splitlines() if l.strip()]
    out['public_key'] = lines[0][1] if lines else ''
    out['handshake'] = any(len(l) > 4 and l[4].isdigit() and int(l[4]) > 0 for l in lines[1:])
    out['addresses'] = re.findall(r'inet (\d+\.\d+\.\d+\.\d+)', run('ip', '-4', 'addr', 'show', 'wg0')[1])
    out['state'] = 'working' if code == 0 and out['handshake'] else 'inactive'
    out['pulse_active'] = run('systemctl', 'is-active', '--quiet', '$AGENT_UNIT')[0] == 0
    if os.path.exists('$NETWORK_FILE'):
        out['network'] = json.load(open('$NETWORK_FILE'))
print(json.dumps(out))
""".trimIndent()
    }
}
