/*
 * Keeps the app's settings in one private SharedPreferences file, with each AppSettings field
 * stored under a dotted key grouped by section. load rebuilds an AppSettings from the stored keys
 * and falls back, field by field, to the values of a freshly built AppSettings(). save writes
 * every field back through a single editor. Both methods strip any key starting with "vpn." and
 * neither reads nor writes VPN fields, so VpnSettings always comes back at its defaults. The
 * device ID and the applied config version use their own keys, which save never touches, so they
 * survive a settings save.
 */
package ru.garnonor.rpisetup.core

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.UUID

/** Persistent application settings (SharedPreferences). */
class SettingsStore(context: Context) {

    /**
     * This one file name ties together load, save, deviceId and appliedConfigVersion; renaming it
     * would make every stored value unreachable.
     */
    private val prefs = context.getSharedPreferences("rpi_setup_settings", Context.MODE_PRIVATE)

    /**
     * The vpn.* cleanup runs in its own editor before anything is read, and the rest of the method
     * only reads, building a new AppSettings on each call.
     */
    fun load(): AppSettings {
        // Выпиливаем оставшиеся ключи vpn.* из уже установленных prefs.
        prefs.edit { prefs.all.keys.filter { it.startsWith("vpn.") }.forEach { remove(it) } }
        // Defaults come from a newly built AppSettings, so changing a default there changes what
        // load returns for any key that has not been saved yet.
        val defaults = AppSettings()
        // scanPorts falls back to the default list both when nothing is stored and when the stored
        // text holds no valid port, because parsePorts returns an empty list in either case.
        return AppSettings(
            ssh = SshSettings(
                username = prefs.getString("ssh.username", defaults.ssh.username)!!,
                password = prefs.getString("ssh.password", defaults.ssh.password)!!,
                port = prefs.getInt("ssh.port", defaults.ssh.port),
                scanPorts = parsePorts(prefs.getString("ssh.scanPorts", null))
                    .ifEmpty { defaults.ssh.scanPorts },
                sweepSubnets = prefs.getBoolean("ssh.sweepSubnets", defaults.ssh.sweepSubnets),
                deepProbe = prefs.getBoolean("ssh.deepProbe", defaults.ssh.deepProbe),
                stopOnFirstPi = prefs.getBoolean("ssh.stopOnFirstPi", defaults.ssh.stopOnFirstPi),
                scanTimeoutMs = prefs.getInt("ssh.scanTimeoutMs", defaults.ssh.scanTimeoutMs),
                controlPort = prefs.getInt("ssh.controlPort", defaults.ssh.controlPort),
                scanTargets = prefs.getString("ssh.scanTargets", defaults.ssh.scanTargets)!!,
            ),
            vpn = VpnSettings(),
            control = ControlDefaults(
                multicastGroup = prefs.getString("control.multicastGroup",
                    defaults.control.multicastGroup)!!,
            ),
            remote = RemotePaths(
                vpnScript = prefs.getString("remote.vpnScript", defaults.remote.vpnScript)!!,
                digitalPaper = prefs.getString("remote.digitalPaper", defaults.remote.digitalPaper)!!,
                analogPaper = prefs.getString("remote.analogPaper", defaults.remote.analogPaper)!!,
            ),
            forgejo = ForgejoSettings(
                baseUrl = prefs.getString("forgejo.baseUrl", defaults.forgejo.baseUrl)!!,
                owner = prefs.getString("forgejo.owner", defaults.forgejo.owner)!!,
                repo = prefs.getString("forgejo.repo", defaults.forgejo.repo)!!,
                branch = prefs.getString("forgejo.branch", defaults.forgejo.branch)!!,
                token = prefs.getString("forgejo.token", defaults.forgejo.token)!!,
                subdir = prefs.getString("forgejo.subdir", defaults.forgejo.subdir)!!,
            ),
            server = RemoteSettings(
                baseUrl = prefs.getString("server.baseUrl", defaults.server.baseUrl)!!,
                token = prefs.getString("server.token", defaults.server.token)!!,
                pollSeconds = prefs.getInt("server.pollSeconds", defaults.server.pollSeconds),
                idlePollSeconds = prefs.getInt("server.idlePollSeconds", defaults.server.idlePollSeconds),
                maxPollSeconds = prefs.getInt("server.maxPollSeconds", defaults.server.maxPollSeconds),
                enabled = prefs.getBoolean("server.enabled", defaults.server.enabled),
                tunnelEnabled = prefs.getBoolean("server.tunnelEnabled", defaults.server.tunnelEnabled),
                tunnelHost = prefs.getString("server.tunnelHost", defaults.server.tunnelHost)!!,
                tunnelPort = prefs.getInt("server.tunnelPort", defaults.server.tunnelPort),
            ),
            receiver = ReceiverSettings(
                kind = ReceiverKind.entries.firstOrNull {
                    // A missing key reads as "" and an id that matches no entry finds nothing;
                    // both cases yield ReceiverKind.NONE, not defaults.receiver.kind, unlike the
                    // other receiver fields.
                    it.id == prefs.getString("receiver.kind", "")
                } ?: ReceiverKind.NONE,
                port = prefs.getInt("receiver.port", defaults.receiver.port),
                gpioChip = prefs.getString("receiver.chip", defaults.receiver.gpioChip)!!,
                bandPin = prefs.getInt("receiver.band", defaults.receiver.bandPin),
                channelPin = prefs.getInt("receiver.channel", defaults.receiver.channelPin),
                transistor = prefs.getBoolean("receiver.transistor", defaults.receiver.transistor),
            ),
            unitTemplate = prefs.getString("unit.template", "")!!,
        )
    }

    /**
     * Overwrites all persisted fields inside one editor, so they are applied together; keys not
     * listed here, such as device.id and server.configVersion, keep their values because the
     * editor is never cleared.
     */
    fun save(s: AppSettings) {
        prefs.edit {
            // Performs the same vpn.* removal as load, batched with the writes below so that the
            // removal and the new values land in the same edit.
            prefs.all.keys.filter { it.startsWith("vpn.") }.forEach { remove(it) }
            putString("receiver.kind", s.receiver.kind.id)
            putInt("receiver.port", s.receiver.port)
            putString("receiver.chip", s.receiver.gpioChip)
            putInt("receiver.band", s.receiver.bandPin)
            putInt("receiver.channel", s.receiver.channelPin)
            putBoolean("receiver.transistor", s.receiver.transistor)
            putString("unit.template", s.unitTemplate)
            putString("ssh.username", s.ssh.username)
            putString("ssh.password", s.ssh.password)
            putInt("ssh.port", s.ssh.port)
            // Stored as a comma-joined string, e.g. [22, 2222] becomes "22,2222", which parsePorts
            // in load reads back as the same sorted list.
            putString("ssh.scanPorts", s.ssh.scanPorts.joinToString(","))
            putBoolean("ssh.sweepSubnets", s.ssh.sweepSubnets)
            putBoolean("ssh.deepProbe", s.ssh.deepProbe)
            putBoolean("ssh.stopOnFirstPi", s.ssh.stopOnFirstPi)
            putInt("ssh.scanTimeoutMs", s.ssh.scanTimeoutMs)
            putInt("ssh.controlPort", s.ssh.controlPort)
            putString("ssh.scanTargets", s.ssh.scanTargets)
            putString("control.multicastGroup", s.control.multicastGroup)
            putString("remote.vpnScript", s.remote.vpnScript)
            putString("remote.digitalPaper", s.remote.digitalPaper)
            putString("remote.analogPaper", s.remote.analogPaper)
            putString("forgejo.baseUrl", s.forgejo.baseUrl)
            putString("forgejo.owner", s.forgejo.owner)
            putString("forgejo.repo", s.forgejo.repo)
            putString("forgejo.branch", s.forgejo.branch)
            putString("forgejo.token", s.forgejo.token)
            putString("forgejo.subdir", s.forgejo.subdir)
            putString("server.baseUrl", s.server.baseUrl)
            putString("server.token", s.server.token)
            putInt("server.pollSeconds", s.server.pollSeconds)
            putInt("server.idlePollSeconds", s.server.idlePollSeconds)
            putInt("server.maxPollSeconds", s.server.maxPollSeconds)
            putBoolean("server.enabled", s.server.enabled)
            putBoolean("server.tunnelEnabled", s.server.tunnelEnabled)
            putString("server.tunnelHost", s.server.tunnelHost)
            putInt("server.tunnelPort", s.server.tunnelPort)
        }
    }

    /** Persistent ID of this device (stable between launches). */
    fun deviceId(): String {
        // Once an ID is stored it is returned unchanged; a new random UUID is made only when the
        // key is absent, such as on first use or after the preferences are wiped.
        prefs.getString("device.id", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit { putString("device.id", id) }
        return id
    }

    /** Последняя применённая версия конфига с панели (0 = ни разу не синкали). */
    var appliedConfigVersion: Int
        get() = prefs.getInt("server.configVersion", 0)
        set(value) = prefs.edit { putInt("server.configVersion", value) }

    /**
     * parsePorts sits in the companion so load and other callers can use it without an instance.
     * Traced: "0, 22,,22 70000" splits into ["0","22","22","70000"]; 0 and 70000 fall outside
     * 1..65535 and the duplicate 22 is dropped, giving [22]. A leading separator yields an empty
     * piece that isNotBlank discards, and a digit run too large for Int fails toIntOrNull and is
     * skipped.
     */
    companion object {
        /** List of ports like "22, 8022\n2222" → [22, 2222, 8022]. */
        fun parsePorts(text: String?): List<Int> =
            (text ?: "").split(Regex("[^0-9]+"))
                .filter { it.isNotBlank() }
                .mapNotNull { it.toIntOrNull() }
                .filter { it in 1..65535 }
                .distinct()
                .sorted()
    }
}
