/*
 * Checks a remote manifest for a newer Android build, downloads the offered APK into the cache and
 * hands it to the system installer. check must run first: it verifies the manifest's Ed25519
 * signature against a bundled key and returns an UpdateOffer. The offer's name, version, size and
 * hash then drive download. download returns a file only after size, hash, package name, version
 * code and signers all match, and it deletes its partial file on any failure.
 */
package ru.garnonor.rpisetup.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class AppUpdater(private val context: Context) {
    // The update server's addresses: settings "update.manifest" and "update.fileBase", else the given ones.
    private val addresses = context.getSharedPreferences("rpi_setup_settings", Context.MODE_PRIVATE)
    private val manifest = addresses.getString("update.manifest", null) ?: MANIFEST
    private val fileBase = addresses.getString("update.fileBase", null) ?: FILE_BASE

    /**
     * Reads the whole body into memory and throws once it would pass max bytes. The check runs
     * before each write, so the buffer never holds more than max. Any status but 200 throws, and
     * the connection closes on every path.
     */
    private fun fetch(url: String, max: Long): ByteArray {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 30_000
        c.useCaches = false
        try {
            require(c.responseCode == HttpURLConnection.HTTP_OK) { "Сервер обновлений: HTTP ${c.responseCode}" }
            return c.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(32768)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    require(out.size().toLong() + n <= max) { "Файл превышает допустимый размер" }
                    out.write(buf, 0, n)
                }
                out.toByteArray()
            }
        } finally { c.disconnect() }
    }

    fun check(currentBuild: Int): UpdateOffer? {
        // Timestamp query keeps proxies from serving a stale manifest
        val suffix = "?${System.currentTimeMillis()}"
        val raw = fetch(manifest + suffix, 1_000_000)
        val sig = String(fetch("$manifest.sig$suffix", 16_384), Charsets.UTF_8)
        val key = context.assets.open("release-public.key").bufferedReader().use { it.readText() }
        // Runs on the raw bytes before any parsing, so nothing from an altered manifest is read; a
        // mismatch throws.
        UpdateSecurity.verify(raw, sig, key)
        val json = JSONObject(String(raw, Charsets.UTF_8))
        require(json.optString("app") == "rpi-setup") { "Манифест другого приложения" }
        // A missing android section, or a build not above currentBuild, means no update: with
        // currentBuild 41, build 41 gives null and build 42 gives an offer.
        val a = json.optJSONObject("android") ?: return null
        val build = a.getInt("build")
        if (build <= currentBuild) return null
        // version falls back to the top-level one. sha256 is lowercased so it can match the
        // lowercase hex digest in download.
        val offer = UpdateOffer(
            a.optString("version", json.getString("version")), build, a.getString("file"),
            a.getLong("size"), a.getString("sha256").lowercase(), json.optString("notes")
        )
        // validFile bars slashes and leading dots, so file is usable both as a URL segment and as
        // a name inside the cache directory.
        require(UpdateSecurity.validFile(offer.file) &&
            offer.version.matches(Regex("""[0-9]+\.[0-9]+\.[0-9]+"""))) { "Неверное имя APK или версия" }
        require(offer.size in 1..MAX_BYTES &&
            offer.sha256.matches(Regex("[0-9a-f]{64}"))) { "Неверный размер или SHA-256" }
        return offer
    }

    /**
     * Streams into a .part file while hashing it, and renames it to the offered name only after
     * every check passes.
     */
    fun download(offer: UpdateOffer): File {
        val dir = File(context.cacheDir, "updates"); dir.mkdirs()
        val tmp = File(dir, "${offer.file}.part"); val dst = File(dir, offer.file)
        val c = URL("$fileBase${offer.version}/${offer.file}").openConnection() as HttpURLConnection
        c.connectTimeout = 15_000; c.readTimeout = 30_000
        try {
            require(c.responseCode == HttpURLConnection.HTTP_OK) { "APK: HTTP ${c.responseCode}" }
            val digest = MessageDigest.getInstance("SHA-256")
            var read = 0L
            c.inputStream.use { input -> tmp.outputStream().use { out ->
                val buf = ByteArray(65536)
                while (true) {
                    val n = input.read(buf); if (n < 0) break
                    read += n
                    // Aborts as soon as more bytes arrive than promised, rather than after a full
                    // oversized download.
                    require(read <= offer.size && read <= MAX_BYTES) { "Размер APK не совпадает" }
                    digest.update(buf, 0, n); out.write(buf, 0, n)
                }
            }}
            val h = digest.digest().joinToString("") { "%02x".format(it) }
            // A short body gets through the loop, so the exact length is checked here along with
            // the hash.
            require(read == offer.size && h == offer.sha256) { "SHA-256 или размер APK не совпадает" }
            val metaFlag = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
                else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            // The archive is parsed while still named .part, so an unchecked APK never sits under
            // its final name.
            val info = context.packageManager.getPackageArchiveInfo(tmp.absolutePath, metaFlag)
                ?: error("APK не читается")
            val current = context.packageManager.getPackageInfo(context.packageName, metaFlag)
            require(info.packageName == context.packageName) { "APK другого приложения" }
            val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
            require(code == offer.build.toLong()) { "Версия внутри APK не совпадает" }
            // The update must be signed by exactly the same certificates as the installed app
            val newSigners = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners
                else @Suppress("DEPRECATION") info.signatures
            val oldSigners = if (Build.VERSION.SDK_INT >= 28) current.signingInfo?.apkContentsSigners
                else @Suppress("DEPRECATION") current.signatures
            // Set comparison ignores signer order; an empty or missing list on either side is
            // rejected.
            require(newSigners?.isNotEmpty() == true && oldSigners != null && newSigners.toSet() == oldSigners.toSet()) { "APK подписан другим ключом" }
            require(tmp.renameTo(dst)) { "Не удалось сохранить проверенный APK" }
            return dst
        } catch (e: Exception) { tmp.delete(); throw e } finally { c.disconnect() }
    }

    /**
     * Without permission to install unknown apps, this opens that settings screen and returns, so
     * the caller must call install again once the user allows it.
     */
    fun install(file: File) {
        if (!context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }
        // The read-permission flag below lets the installer open this content URI.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    companion object {
        const val MANIFEST = "http://203.0.113.10:8080/api/apps/rpi-setup/version.json"
        const val FILE_BASE = "http://203.0.113.10:8080/dl/rpi-setup/"
        /**
         * 200 shl 20 = 200 × 1,048,576 = 209,715,200 bytes; this caps both the manifest's size
         * field and the bytes read.
         */
        const val MAX_BYTES = 200L shl 20
    }
}
