/*
 * Holds the Compose-observable state of a board setup screen and turns user actions into
 * background work. Most actions go through operation, which does nothing while busy is set, clears
 * error and unknownKey, and runs its block on the IO dispatcher; results return to the state by
 * switching to the Main dispatcher. Options and a network cache are kept in the "pulse-options"
 * preferences, while the installation record and enrollment data live in PulseStore. A loop
 * started in init polls the pending job or the current device profile once a minute.
 */
package ru.garnonor.rpisetup

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.json.JSONObject

import ru.garnonor.rpisetup.pulse.ProfileEditor
import ru.garnonor.rpisetup.pulse.PulseApi
import ru.garnonor.rpisetup.pulse.PulseConnection
import ru.garnonor.rpisetup.pulse.PulseContract
import ru.garnonor.rpisetup.pulse.PulseInstaller
import ru.garnonor.rpisetup.pulse.PulseOptions
import ru.garnonor.rpisetup.pulse.PulsePending
import ru.garnonor.rpisetup.pulse.PulseStore
import ru.garnonor.rpisetup.pulse.Subnets
import ru.garnonor.rpisetup.pulse.strings
import ru.garnonor.rpisetup.ssh.DeviceHostKeys
import ru.garnonor.rpisetup.ssh.UnknownDeviceKey

class PulseController(context: Context, private val scope: CoroutineScope) {
    var probe by mutableStateOf<JSONObject?>(null); internal set
    var probeHost by mutableStateOf(""); internal set
    var editor by mutableStateOf(ProfileEditor()); internal set

    /**
     * Non-null while a subnet row is being edited; the minute loop skips profile refresh then, and
     * inspect, accept and changeRows set it back to null.
     */
    var rowEdit by mutableStateOf<Int?>(null)

    var rowNumber by mutableStateOf("")

    var canInstall by mutableStateOf(false); internal set
    var canManageNetwork by mutableStateOf(false); internal set
    /**
     * A new flag is made at each install start and handed to the installer, so cancelPreparation
     * only ever flags the run that is currently in progress.
     */
    private var cancel = AtomicBoolean(false)

    var options by mutableStateOf(PulseOptions())
    var password by mutableStateOf("")
    var username by mutableStateOf(""); internal set
    var busy by mutableStateOf(false); internal set
    var installing by mutableStateOf(false); internal set
    var status by mutableStateOf(""); internal set
    var error by mutableStateOf<String?>(null); internal set
    var pending by mutableStateOf<PulsePending?>(null); internal set
    var unknownKey by mutableStateOf<UnknownDeviceKey?>(null); internal set
    var journalError by mutableStateOf(false); internal set
    private val store = PulseStore(context)
    internal val preferences: SharedPreferences = context.getSharedPreferences("pulse-options", Context.MODE_PRIVATE)
    // The RPIPulse API base: setting "pulse.apiBase", else the given one.
    internal val api = PulseApi(store, preferences.getString("pulse.apiBase", null) ?: PulseContract.BASE)
    internal val installer = PulseInstaller(context, store)

    init {
        // Runs as the first operation, so busy is set while the records load and any other
        // operation call made in that time returns without doing anything.
        operation {
            try {
                // Options are taken from the preferences "options" key first, then from the
                // store's "options" record, and fall back to defaults.
                val saved = preferences.getString("options", null)?.let { PulseOptions.from(JSONObject(it)) }
                    ?: store.json("options")?.let(PulseOptions::from)
                    ?: PulseOptions()
                // Reading every field makes a damaged installation record fail here.
                val restored = store.json("installation")?.let(::PulsePending)?.apply { stage; request; deviceId; publicKey; expired }
                withContext(Dispatchers.Main) { RestoreOptionsState(this@PulseController, saved, restored)() }
                // A damaged network cache is ignored.
                withContext(Dispatchers.Main) { LoadPreferences(this@PulseController)() }
            } catch (error: Exception) {
                // A failed read sets the journal flag, which makes install return at once, and the
                // rethrow skips api.restore.
                withContext(Dispatchers.Main) { SetJournalError(this@PulseController)() }
                throw IllegalStateException("Не прочитать защищённый журнал; новая выдача адреса заблокирована", error)
            }
            api.restore()
        }
        scope.launch {
            while (isActive) {
                // Every 60 s, when no operation runs and a user is known, a pending record that
                // watches a job is polled without resubmitting; otherwise, with a known device and
                // no row being edited, the profile is reloaded.
                delay(60_000)
                if (!busy && username.isNotEmpty() && pending?.watchesJob == true) checkJob(false)
                else if (!busy && username.isNotEmpty() && editor.deviceId.isNotEmpty() && rowEdit == null) refreshProfile()
            }
        }
    }

    fun saveOptions() = preferences.edit().putString("options", options.json().toString()).apply()
    /**
     * Passing null for the probe or the queue removes that key, as SharedPreferences treats a null
     * string as a removal.
     */
    internal fun saveNetworkCache() = preferences.edit()
        .putString("network-host", probeHost)
        .putString("network-probe", probe?.toString())
        .putString("network-id", editor.deviceId)
        .putString("network-profile", editor.profile.toString())
        .putString("network-queue", editor.queue?.toString())
        .apply()

    /**
     * Options and password are captured and the password field is cleared before the background
     * call. The profile is fetched after login only when the probe reports state "working" and a
     * serial of exactly 16 characters.
     */
    fun login() {
        val configured = options
        val value = password
        password = ""
        val serial = probe?.takeIf { it.optString("state") == "working" }?.optString("serial")?.takeIf { text -> text.length == 16 }
        saveOptions()
        operation {
            api.login(configured.username, value)
            if (serial != null) {
                val profile = api.profile(serial)
                val queue = api.queue(serial)
                withContext(Dispatchers.Main) { LoginAccept(this@PulseController, serial, profile, queue)() }
            }
        }
    }

    fun logout() = operation { api.logout() }

    fun deviceKeys(host: String, port: Int): DeviceHostKeys = installer.hostKeys(host, port)
    fun forgetKey(host: String, port: Int) = operation {
        deviceKeys(host, port).forget()
        withContext(Dispatchers.Main) { unknownKey = null; ForgetKeyStatus(this@PulseController)() }
    }

    fun trustKey() {
        unknownKey?.let { unknown -> operation { trustUnknownKey(unknown) } }
    }


    /**
     * Refuses while busy or after a failed journal read; the options are captured at this point,
     * so later edits do not affect this run.
     */
    fun install(connection: PulseConnection) {
        if (busy || journalError) return
        val selected = options
        cancel = AtomicBoolean(false)
        installing = true
        operation {
            saveOptions()
            // The installer reports progress from its own thread; runBlocking waits until each
            // status is set on Main, so updates arrive in order before the installer goes on.
            installer.run(api, connection, selected, cancel, SavePendingRef(this@PulseController)) { value ->
                runBlocking(Dispatchers.Main) { SetInstallStatus(this@PulseController, value)() }
            }
        }
    }

    /**
     * Only sets the flag; the installer decides when it is safe to stop.
     */
    fun cancelPreparation() { cancel.set(true); status = "Отмена запрошена; ожидаю безопасного завершения подготовки" }

    fun cancelReservation() {
        // Works on a copy, so the visible record only changes when save publishes it; nothing
        // happens unless the reservation allows cancelling.
        pending?.copy()?.takeIf { reservation -> reservation.canCancel }?.let { reservation ->
            operation {
                api.refresh()
                val request = checkNotNull(store.load("enrollment")) { "Нет временного разрешения; дождитесь истечения резерва" }
                // The request bytes are zero-filled in finally, whether or not the cancel call
                // throws.
                try { api.cancel(String(request, Charsets.UTF_8)) } finally { request.fill(0) }
                // The stage is saved before the enrollment records are deleted; if the save
                // throws, they stay in the store.
                reservation.stage = "cancelled"
                save(reservation)
                store.delete("enrollment")
                store.delete("enrollment-response")
                withContext(Dispatchers.Main) { CancelReservationStatus(this@PulseController)() }
            }
        }
    }

    fun checkJob(resubmit: Boolean) {
        // A plain check needs only a job. A resubmit also needs stage "job-unknown", so a record
        // at "job-submitted" with resubmit = true does nothing.
        pending?.copy()?.takeIf { reservation -> reservation.job != null && (!resubmit || reservation.stage == "job-unknown") }?.let { reservation ->
        val job = reservation.job ?: return
        operation {
            api.refresh()
            val updated = if (resubmit) api.submit(job) else api.job(job)
            reservation.json.put("result", updated)
            // Only status "applied" marks the record applied; any other status leaves it at
            // "job-submitted", and a missing status makes getString throw.
            reservation.stage = if (updated.getString("status") == "applied") "applied" else "job-submitted"
            save(reservation)
            withContext(Dispatchers.Main) { CheckJobStatus(this@PulseController, updated)() }
        }
        }
    }

    fun inspect(connection: PulseConnection) {
        if (busy) return
        // A different host clears the previous board's editor, probe and row edit so they are not
        // shown for the new one.
        if (probeHost != connection.host) {
            editor = ProfileEditor()
            probe = null
            rowEdit = null
        }
        probeHost = connection.host
        operation {
            val value = installer.inspect(connection)
            withContext(Dispatchers.Main) { InspectResult(this@PulseController, value)() }
            val serial = value.optString("serial")
            // The profile is fetched only for a working board with a serial, and only when the API
            // has a logged-in user.
            if (value.optString("state") == "working" && checkNotNull(serial).isNotEmpty() && api.username.isNotEmpty()) {
                api.refresh()
                val profile = api.profile(serial)
                val queue = api.queue(serial)
                withContext(Dispatchers.Main) { AcceptInspected(this@PulseController, serial, profile, queue)() }
            }
        }
    }

    internal fun accept(id: String, profile: JSONObject?, queue: JSONObject?) {
        val accepted = editor.accept(id, profile ?: JSONObject(), queue)
        // An unchanged editor instance means nothing new was accepted, so the state and the cache
        // are left untouched.
        if (accepted === editor) return
        editor = accepted
        rowEdit = null
        status = editor.status
        val values = editor.rows.map { it.subnet }.toMutableList()
        if (queue == null) probe?.optJSONObject("network")?.optJSONArray("lan_addresses")?.strings()?.forEach { address ->
            val subnet = address.split('.')[2].toInt()
            if (subnet !in values) values += subnet
        }
        options = options.copy(subnets = Subnets.text(values))
        saveNetworkCache()
    }

    fun refreshProfile() {
        val id = editor.deviceId
        if (id.isEmpty()) return
        operation {
            val profile = api.profile(id)
            val queue = api.queue(id)
            withContext(Dispatchers.Main) { acceptRefreshedProfile(id, profile, queue) }
        }
    }

    fun saveProfile(numbers: List<Int>) {
        // The editor and the LAN addresses are read here, before the background work starts, so
        // later state changes do not alter what is saved.
        val current = editor
        val lan = probe?.optJSONObject("network")?.optJSONArray("lan_addresses")?.strings().orEmpty()
        operation {
            persistProfile(current, numbers, lan)
        }
    }
    fun changeRows(numbers: List<Int>) {
        // Rejects more than 16 entries, duplicates and values outside 0–255; [1, 1] fails on the
        // duplicate check.
        if (numbers.size > 16 || numbers.distinct().size != numbers.size || numbers.any { it !in 0..255 }) {
            error = "Не более 16 разных подсетей (0–255)"
            return
        }
        if (editor.deviceId.isNotEmpty()) return saveProfile(numbers)
        // Marking the subnets as edited stops selectPaper from replacing them with a template
        // later.
        options = options.copy(subnets = Subnets.text(numbers), edited = true)
        rowEdit = null
        saveOptions()
    }

    fun selectPaper(analog: Boolean, digital: Boolean, apply: Boolean = false, host: String = probeHost) {
        // Applying is only allowed for the host whose state was last read; surrounding spaces are
        // ignored.
        if (apply && host.trim() != probeHost) {
            error = "Сначала прочитайте состояние выбранной платы во вкладке VPN"
            return
        }
        runCatching {
            Subnets.template(analog, digital, options.analogTemplate, options.digitalTemplate)
        }.fold({ numbers ->
            if (apply && editor.deviceId.isNotEmpty()) {
                val lan = if (editor.queue == null) probe?.optJSONObject("network")?.optJSONArray("lan_addresses")?.strings()
                    ?.map { address -> address.split('.')[2].toInt() }.orEmpty() else emptyList()
                // Existing rows, then the template, then LAN octets (only when there is no queue)
                // are merged, keeping the first copy of each value.
                saveProfile((editor.rows.map { row -> row.subnet } + numbers + lan).distinct())
                return
            }
            // Without apply, the template only replaces subnets the user has not edited while no
            // device is loaded; edited takes the value of apply.
            if (apply || (!options.edited && editor.deviceId.isEmpty())) {
                options = options.copy(subnets = Subnets.text(numbers), edited = apply)
                saveOptions()
            }
        }) { value -> error = value.message }
    }

    /**
     * Merges the current subnets with the template and hands the result to changeRows, which
     * checks the limits; parse or template errors go to error.
     */
    fun addTemplate(analog: Boolean, digital: Boolean) {
        runCatching {
            (Subnets.numbers(options.subnets) + Subnets.template(analog, digital, options.analogTemplate, options.digitalTemplate)).distinct()
        }.onSuccess(::changeRows).onFailure { error = it.message }
    }

    /**
     * The record is written to the store first, then a copy is published on Main, and the caller
     * waits until that is done.
     */
    internal fun save(value: PulsePending) { store.saveJson("installation", value.json); runBlocking(Dispatchers.Main) { pending = value.copy() } }
    /**
     * The busy check and set happen on the calling thread before the block is launched on the IO
     * dispatcher.
     */
    private fun operation(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        error = null
        unknownKey = null
        scope.launch(Dispatchers.IO) { runOperation(block) }
    }
}
