package ru.garnonor.rpisetup.core

import android.content.Context
import java.io.File

/**
 * Scripts for the Raspberry Pi:
 * - they are bundled right in the APK (assets/scripts) and unpacked into [root];
 * - the digital paper lives in [DIGITAL_DIR] (or the older [LEGACY_DIGITAL_DIR]);
 * - on a bundle version mismatch the bundled files are unpacked again on top.
 */
class ScriptRepository(private val context: Context) {

    /**
     * The whole library is in one folder:
     *   DigitalGarnonor/…
     *   mediamtx_viewer_protected/… or mediamtx_viewer/…
     *   vpn_client.bash
     */
    val root: File = File(context.getExternalFilesDir(null) ?: context.filesDir, "scripts")

    val vpnScript: File get() = File(root, "vpn_client.bash")
    fun directory(name: String): File = File(root, name)

    /** Folder of the analog viewer: compiled → mediamtx_viewer_protected, source → mediamtx_viewer. */
    fun analogDir(compiled: Boolean): File =
        File(root, if (compiled) "mediamtx_viewer_protected" else "mediamtx_viewer")

    /** The version of the digital paper, read from RELAY_VERSION in Python/main.py. */
    fun relayVersion(): String {
        val main = File(digitalDir, "Python/main.py")
        return if (main.isFile) {
            // Multiline mode anchors the match to a line start, and the capture stops at the first
            // quote. For example, RELAY_VERSION = "2.1" gives 2.1. A missing file or an unmatched
            // line falls back to the same placeholder.
            Regex("""(?m)^RELAY_VERSION\s*=\s*['"]([^'"]+)""")
                .find(main.readText())?.groupValues?.get(1) ?: "без номера"
        } else "без номера"
    }

    /**
     * Digital paper: the folder [DIGITAL_DIR] if it exists, otherwise the old
     * [LEGACY_DIGITAL_DIR].
     */
    val digitalDir: File get() =
        File(root, DIGITAL_DIR).takeIf { it.isDirectory }
            ?: File(root, LEGACY_DIGITAL_DIR)

    /**
     * Analog viewer — by the same logic as [digitalDir]: compiled mediamtx_viewer_protected
     * if it exists, otherwise the source mediamtx_viewer.
     */
    val analogDir: File get() =
        File(root, "mediamtx_viewer_protected").takeIf { it.isDirectory }
            ?: File(root, "mediamtx_viewer")

    /** systemd unit of the UDP relay, bundled in the app assets. */
    fun udpRelayUnit(): String =
        context.assets.open("units/udp-relay.service")
            .use { it.readBytes().toString(Charsets.UTF_8) }

    /**
     * The library counts as present if either the VPN script or a digital paper folder exists, so
     * one surviving part is enough to skip unpacking while the marker is current.
     */
    fun isReady(): Boolean = vpnScript.isFile || digitalDir.isDirectory

    /**
     * Unpacks the bundled scripts into [root] when the unpacked version (marker
     * file) is older than [BUNDLE_VERSION] or nothing is unpacked yet. On an older
     * version the folder of the old name ([LEGACY_DIGITAL_DIR]) is removed first.
     * Returns true if the scripts were unpacked.
     */
    fun ensureUnpacked(log: LogBuffer? = null): Boolean {
        val marker = File(root, MARKER)
        // A missing marker or non-numeric marker text counts as version 0, which forces an unpack
        // even when files are already present.
        val unpacked = if (marker.isFile) marker.readText().trim().toIntOrNull() ?: 0 else 0
        if (isReady() && unpacked >= BUNDLE_VERSION) return false
        // Unpacking only writes on top and never deletes, so the old-name folder is removed here.
        // Otherwise it would stay beside the new one after an upgrade.
        if (unpacked < BUNDLE_VERSION && File(root, LEGACY_DIGITAL_DIR).isDirectory) {
            File(root, LEGACY_DIGITAL_DIR).deleteRecursively()
            log?.info("Старая цифровая бумага ($LEGACY_DIGITAL_DIR) убрана — её заменил $DIGITAL_DIR")
        }
        restoreBundled(log)
        return true
    }

    /**
     * Unconditionally unpacks the bundled scripts into [root] on top of the existing
     * files and writes the bundle version marker.
     */
    fun restoreBundled(log: LogBuffer? = null) {
        root.mkdirs()
        val copied = copyAsset("scripts", root)
        // The marker is written only after every file has copied. If the copy throws, the old
        // version stays and the next ensureUnpacked call retries.
        File(root, MARKER).writeText(BUNDLE_VERSION.toString())
        log?.info("Встроенные скрипты распакованы в $root (файлов: $copied)")
    }

    /** The file tree of the current library for the readout in the UI. */
    fun listTree(): List<String> {
        if (!root.isDirectory) return emptyList()
        return root.walkTopDown()
            .filter { it.isFile && !it.name.startsWith('.') }
            .map { it.relativeTo(root).path.replace(File.separatorChar, '/') }
            .sorted()
            .toList()
    }

    fun totalBytes(): Long {
        if (!root.isDirectory) return 0L
        return root.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    }

    private fun copyAsset(assetPath: String, target: File): Int {
        // A failed listing is turned into an empty list, and an empty list means the path is
        // opened as a single file.
        val children = runCatching { context.assets.list(assetPath) }
            .getOrNull().orEmpty()
        if (children.isEmpty()) {
            // No children: the path is treated as a file and copied.
            target.parentFile?.mkdirs()
            context.assets.open(assetPath).use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
            return 1
        }
        target.mkdirs()
        return children.sumOf { copyAsset("$assetPath/$it", File(target, it)) }
    }

    companion object {
        private const val MARKER = ".bundled_version"
        /**
         * Raising this value makes the next ensureUnpacked call unpack again over existing files.
         */
        private const val BUNDLE_VERSION = 25
        const val DIGITAL_DIR = "DigitalGarnonor"
        const val LEGACY_DIGITAL_DIR = "workGCSRU"
    }
}
