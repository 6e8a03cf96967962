/*
 * Stores one Base64-encoded SSH key per endpoint in a JSON file and answers JSch's host-key checks
 * from it. `check` accepts a key that matches the stored one. If nothing is stored yet, it stores
 * the key it is given; a different key is rejected, and the reason goes into `failure`. `trust`
 * and `forget` rewrite the whole JSON through AtomicFile.
 */
package ru.garnonor.rpisetup.ssh

import android.util.AtomicFile
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.UserInfo
import java.io.File
import java.util.Base64
import org.json.JSONObject

/**
 * TOFU-хранилище SSH-ключей устройств: первый увиденный ключ для [endpoint]
 * сохраняется через [trust]; замена сохранённого ключа запрещена, и
 * изменившийся ключ возвращается как failure.
 */
class DeviceHostKeys(
    private val file: File,
    private val endpoint: String,
) : HostKeyRepository {
    /**
     * Set by `check` only when it returns NOT_INCLUDED or CHANGED. Nothing here clears it, so an
     * earlier failure persists.
     */
    var failure: Exception? = null
        private set

    override fun check(host: String, key: ByteArray): Int {
        val base64 = Base64.getEncoder().encodeToString(key)
        // The `host` argument is ignored; lookup uses only `endpoint`, and an absent entry falls
        // into the isEmpty branch.
        val trusted = read().optString(endpoint)
        return when {
            trusted == base64 -> HostKeyRepository.OK
            trusted.isEmpty() -> try {
                // Cloned so the stored key does not share JSch's array.
                trust(UnknownDeviceKey(endpoint, key.clone()))
                HostKeyRepository.OK
            } catch (exception: Exception) {
                failure = exception
                HostKeyRepository.NOT_INCLUDED
            }
            else -> {
                failure = IllegalStateException(
                    "SSH-ключ устройства изменился. Подключение запрещено; подтвердите " +
                        "переустановку устройства отдельно.",
                )
                HostKeyRepository.CHANGED
            }
        }
    }

    /** Сохраняет ключ устройства; другой уже сохранённый ключ заменить нельзя. */
    fun trust(key: UnknownDeviceKey) {
        require(key.endpoint == endpoint)
        val stored = read()
        val base64 = Base64.getEncoder().encodeToString(key.key)
        // Re-trusting the same key rewrites identical content; a different key throws before
        // anything is written.
        if (stored.has(endpoint) && stored.getString(endpoint) != base64) {
            throw IllegalArgumentException("Сохранённый SSH-ключ нельзя заменить автоматически")
        }
        stored.put(endpoint, base64)
        file.parentFile?.mkdirs()
        val atomicFile = AtomicFile(file)
        val output = atomicFile.startWrite()
        try {
            output.write(stored.toString().toByteArray())
            atomicFile.finishWrite(output)
        } catch (exception: Exception) {
            // Discards the partial write, leaving the previous file intact.
            atomicFile.failWrite(output)
            throw exception
        }
    }

    /** Удаляет сохранённый ключ устройства. */
    fun forget() {
        val stored = read()
        stored.remove(endpoint)
        val atomicFile = AtomicFile(file)
        file.parentFile?.mkdirs()
        val output = atomicFile.startWrite()
        try {
            output.write(stored.toString().toByteArray())
            atomicFile.finishWrite(output)
        } catch (exception: Exception) {
            atomicFile.failWrite(output)
            throw exception
        }
    }

    /**
     * AtomicFile can read from its `.bak` backup, so either file existing means stored keys exist.
     */
    private fun read(): JSONObject = if (file.exists() || File("${file.path}.bak").exists()) {
        AtomicFile(file).readFully().toString(Charsets.UTF_8).let(::JSONObject)
    } else JSONObject()

    override fun getKnownHostsRepositoryID(): String = file.path
    /**
     * These return nothing and ignore changes, so keys change only through `trust` and `forget`.
     */
    override fun getHostKey(): Array<HostKey> = emptyArray()
    override fun getHostKey(host: String?, type: String?): Array<HostKey> = emptyArray()
    override fun add(hostkey: HostKey, ui: UserInfo?) = Unit
    override fun remove(host: String, type: String?) = Unit
    override fun remove(host: String, type: String?, key: ByteArray?) = Unit
}
