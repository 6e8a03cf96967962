/*
 * Carries a board through VPN enrollment, WireGuard setup and an RPIPulse job over SSH, resuming
 * where an earlier run stopped. inspect and root each open a fresh session, so every remote step
 * is its own SSH connection, checked against the device keys of host:port, and the Python scripts
 * run as root read their data from stdin. run keeps a PulsePending record and moves its stage from
 * allocating through enrolled, vpn-ready, job-unknown and job-submitted to applied, calling save
 * after each change, so a later run picks the record up from the store under "installation" and
 * skips finished steps.
 */
package ru.garnonor.rpisetup.pulse

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject
import ru.garnonor.rpisetup.ssh.DeviceHostKeys
import ru.garnonor.rpisetup.ssh.SshClient

/** Works on the board over SSH for the VPN tab: reads its state and installs VPN and RPIPulse. */
class PulseInstaller(private val context: Context, private val store: PulseStore) {

    /** Device keys of [host]:[port], trusted on first use. */
    fun hostKeys(host: String, port: Int) =
        DeviceHostKeys(File(context.noBackupFilesDir, "device-keys.json"), "$host:$port")

    /**
     * Opens a new client for each call, connects, runs block and closes the client through use,
     * also when connect or block throws; no connection is kept between steps.
     */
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
        // Output may carry text before the JSON, so parsing starts at the first brace:
        // "warning\n{"state":"new"}" parses as {"state":"new"}; a failing or brace-less run throws
        // with at most 300 characters of the output.
        check(code == 0 && out.contains('{')) { "Не удалось прочитать состояние платы: ${out.trim().take(300)}" }
        JSONObject(out.substring(out.indexOf('{')))
    }

    /**
     * Returns normally when cancelled, when the job is not applied yet (after saving its result)
     * or when the board is confirmed; throws on an unread serial, a stuck or invalid enrollment,
     * an expired reservation or any failing call, leaving the last saved stage for the next run.
     */
    fun run(
        api: PulseApi, connection: PulseConnection, options: PulseOptions, cancel: AtomicBoolean,
        save: (PulsePending) -> Unit, status: (String) -> Unit,
    ) {
        status("Чтение состояния платы…")
        val board = inspect(connection)
        val serial = board.optString("serial")
        // INSPECT prints an empty serial when neither cpuinfo nor otp_dump has one, and that fails
        // here.
        require(serial.matches(Regex("[0-9a-f]{16}"))) { "Не прочитан серийный номер платы" }
        // A record of this board is continued (an applied one unless the board was wiped); its address is never requested again.
        var pending = store.json("installation")?.let(::PulsePending)
            ?.takeIf { it.host == connection.host && it.deviceId == serial && it.stage != "cancelled" &&
                (it.stage != "applied" || board.optString("state") != "new") }
        if (pending == null) {
            status("Ключ WireGuard на плате…")
            // KEYGEN keeps an existing key file, so repeated runs return the same public key; only
            // the last output line is taken.
            val key = root(connection, KEYGEN).trim().lines().last()
            PulseContract.key(key)
            val request = options.request(key).put("device_id", serial)
            // Checked before the enroll call and before any record is saved, so cancelling here
            // leaves nothing to resume.
            if (cancel.get()) { status("Подготовка отменена; адрес не запрашивался"); return }
            api.refresh()
            // Saved as allocating with expires_at 0 before enroll is called; if the call fails or
            // the app dies mid-call, the next run finds this stage and stops at the check below
            // instead of asking for a second address.
            pending = PulsePending(JSONObject().put("host", connection.host).put("device_id", serial)
                .put("public_key", key).put("request", request).put("stage", "allocating").put("expires_at", 0))
            save(pending)
            status("Запрос адреса VPN…")
            val response = api.enroll(request)
            // Stored before the address is parsed, so the token is kept even when the response
            // turns out invalid.
            response.optString("token").takeIf { it.isNotEmpty() }?.let { store.save("enrollment", it.toByteArray()) }
            try {
                val address = PulseContract.enrollmentAddress(response)
                pending.json.put("wg_ip", address).put("expires_at", PulseContract.expiry(response))
                    .put("request", request.put("wg_ip", address))
                pending.stage = "enrolled"
            } catch (e: Exception) {
                // The finally block saves this stage too, and the exception still reaches the
                // caller.
                pending.stage = "enrollment-invalid"
                throw e
            } finally { save(pending) }
        }
        check(pending.stage !in setOf("allocating", "enrollment-invalid")) { pulseStage(pending.stage) }
        if (pending.stage == "enrolled") {
            check(!pending.expired) { "Резерв адреса истёк; отмените заявку и начните заново" }
            // Cancelling here keeps the saved enrolled stage, so the reservation can be resumed or
            // cancelled later.
            if (cancel.get()) { status("Подготовка отменена; резерв сохранён"); return }
            status("Настройка VPN на плате…")
            val request = pending.request
            val boot = api.bootstrap(pending.publicKey, pending.wgIp)
            val network = JSONObject().put("version", 1).put("wan_interface", request.getString("internet_iface"))
                .put("lan_interface", request.opt("lan_interface") ?: JSONObject.NULL)
                .put("lan_addresses", JSONArray(request.getJSONArray("subnets").strings().map { it.replace(".0/24", ".1/24") }))
            root(connection, VPN_SETUP, JSONObject().put("bootstrap", boot).put("network", network).toString())
            // The job is stored in the record, so resumed runs submit and poll the same device,
            // address, key and request.
            pending.json.put("job", JSONObject().put("device_id", serial).put("wg_ip", pending.wgIp)
                .put("public_key", pending.publicKey).put("request", request))
            pending.stage = "vpn-ready"
            save(pending)
        }
        val job = checkNotNull(pending.job)
        // A job-unknown stage left by an interrupted earlier run sends the job again.
        if (pending.stage == "vpn-ready" || pending.stage == "job-unknown") {
            status("Отправка задачи RPIPulse…")
            // Until the answer arrives the outcome is unknown; the saved stage says so.
            pending.stage = "job-unknown"
            save(pending)
            api.refresh()
            pending.json.put("result", api.submit(job))
            pending.stage = "job-submitted"
            save(pending)
        }
        status("Проверка задачи и сети платы…")
        val result = api.job(job)
        pending.json.put("result", result)
        // Any status other than applied keeps the stage, so the next run polls the job again.
        if (result.getString("status") != "applied") {
            save(pending)
            status("Задача ${result.get("job_id")}: ${result.getString("status")}")
            return
        }
        // The board is inspected anew and checked with the record by PulseContract.network; if
        // that throws, the stage is not set to applied.
        PulseContract.network(inspect(connection), pending)
        pending.stage = "applied"
        save(pending)
        // The enrollment token is dropped only once the job is applied and the board checked.
        store.delete("enrollment")
        status(pulseStage("applied"))
    }

    /** Runs a Python [script] as root on the board with [input] after it on stdin; throws on failure. */
    private fun root(connection: PulseConnection, script: String, input: String = ""): String = session(connection) { ssh ->
        val (code, out) = ssh.execRootInput("python3 -c \"\$(head -c ${script.toByteArray().size})\"", (script + input).toByteArray())
        check(code == 0) { "Плата: ${out.trim().take(300)}" }
        out
    }

    /**
     * Both constants are interpolated into the Python scripts below, so the paths the scripts read
     * and write follow any change here.
     */
    companion object {
        const val NETWORK_FILE = "/etc/rpipulse/network.json"
        const val AGENT_UNIT = "rpipulse-agent.service"

        /**
         * Prints one JSON object: interfaces without loopback, docker, veth, bridge and WireGuard
         * names; the serial, lowercased, cut to its last 16 digits and left-padded with zeros; the
         * default-route device as wan; and, when wg0.conf exists, key, handshake, addresses, agent
         * and network. A missing tool reads as code 127 with empty output, and state is working
         * only when wg succeeds and a peer has a nonzero handshake time.
         */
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
    out['addresses'] = re.findall(r'(?m)^Address\s*=\s*(\d+\.\d+\.\d+\.\d+)', open('/etc/wireguard/wg0.conf').read())
    out['state'] = 'working' if code == 0 and out['handshake'] else 'inactive'
    out['pulse_active'] = run('systemctl', 'is-active', '--quiet', '$AGENT_UNIT')[0] == 0
    if os.path.exists('$NETWORK_FILE'):
        out['network'] = json.load(open('$NETWORK_FILE'))
print(json.dumps(out))
""".trimIndent()

        /** Makes the board's WireGuard key once and prints its public half. */
        private val KEYGEN = """
import os, subprocess
os.makedirs('/etc/wireguard', exist_ok=True)
os.umask(0o077)
if not os.path.exists('/etc/wireguard/rpipulse.key'):
    open('/etc/wireguard/rpipulse.key', 'w').write(subprocess.run(['wg', 'genkey'], capture_output=True, text=True, check=True).stdout)
print(subprocess.run(['wg', 'pubkey'], input=open('/etc/wireguard/rpipulse.key').read(), capture_output=True, text=True, check=True).stdout.strip())
"""

        /**
         * Reads the bootstrap and the network from stdin, writes wg0.conf (LAN addresses as PostUp
         * lines) and the network record, and brings WireGuard up.
         */
        private val VPN_SETUP = """
import json, os, subprocess, sys
data = json.load(sys.stdin); boot, net = data['bootstrap'], data['network']
lines = ['[Interface]', 'PrivateKey = ' + open('/etc/wireguard/rpipulse.key').read().strip(), 'Address = ' + boot['address']]
for address in net['lan_addresses']:
    lines.append('PostUp = ip addr replace %s dev %s' % (address, net['lan_interface']))
lines += ['', '[Peer]', 'PublicKey = ' + boot['server_public_key'], 'Endpoint = ' + boot['endpoint'],
          'AllowedIPs = ' + boot['allowed_ips'], 'PersistentKeepalive = 25']
os.umask(0o077)
open('/etc/wireguard/wg0.conf', 'w').write('\n'.join(lines) + '\n')
os.makedirs(os.path.dirname('$NETWORK_FILE'), exist_ok=True)
json.dump(net, open('$NETWORK_FILE', 'w'))
subprocess.run(['systemctl', 'enable', 'wg-quick@wg0'])
subprocess.run(['wg-quick', 'down', 'wg0'], capture_output=True)
subprocess.run(['wg-quick', 'up', 'wg0'], check=True)
print('VPN настроен')
"""
    }
}
