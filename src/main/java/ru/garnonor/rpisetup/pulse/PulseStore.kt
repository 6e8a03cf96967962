/*
 * Keeps each named record as one AtomicFile under noBackupFilesDir/pulse; save replaces the whole
 * file through startWrite and finishWrite, so a reader gets either the old or the new contents.
 */
package ru.garnonor.rpisetup.pulse

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONObject

/** Named records of the VPN tab (session, options, installation journal, enrollment), in the app's private files. */
class PulseStore(context: Context) {
    private val dir = File(context.noBackupFilesDir, "pulse")

    private fun file(name: String): AtomicFile {
        // Lowercase letters and hyphens only, so a name holds no slash or dot.
        require(name.matches(Regex("[a-z-]+")))
        return AtomicFile(File(dir, name))
    }

    /**
     * A leftover .bak counts as present, because AtomicFile reads from the backup when the base
     * file is missing.
     */
    fun load(name: String): ByteArray? = file(name).takeIf { it.baseFile.exists() || File(dir, "$name.bak").exists() }?.readFully()

    fun save(name: String, data: ByteArray) {
        dir.mkdirs()
        val target = file(name)
        val output = target.startWrite()
        // failWrite discards the partial write and keeps the previous contents; the error is
        // rethrown.
        try { output.write(data); target.finishWrite(output) } catch (e: Exception) { target.failWrite(output); throw e }
    }

    fun json(name: String): JSONObject? = load(name)?.let { JSONObject(String(it, Charsets.UTF_8)) }
    fun saveJson(name: String, value: JSONObject) = save(name, value.toString().toByteArray(Charsets.UTF_8))
    fun delete(name: String) { file(name).delete() }
}
