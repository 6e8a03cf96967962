/*
 * Tests self-update against a Python static server that each test instance starts over its own
 * temporary folder. publish writes the APK and a signed manifest into that folder. start waits for
 * the port and launches the app pointed at it. Each test then presses buttons and reads the view
 * model's log, offer and downloaded file. stop closes the app, kills the server and deletes the
 * folder.
 */
package ru.garnonor.rpisetup

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Self-update against the stand-in update server: a static server over a folder, manifests signed by stubs/updates/sign.sh. */
@RunWith(AndroidJUnit4::class)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val www = Files.createTempDirectory("updates").toFile()
    /**
     * Takes a port the OS reports as free and releases it, so the Python server can bind the same
     * number.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * JUnit builds a new instance for each test, so each test starts its own server over its own
     * folder.
     */
    private val server = ProcessBuilder("python3", "-m", "http.server", "--bind", "127.0.0.1", "$port", "--directory", www.path).start()
    private val manifest = File(www, "api/apps/rpi-setup/version.json")
    /**
     * Bytes count from 0 to 255 and repeat. They pass the size and hash checks but are not a
     * readable package archive.
     */
    private val apk = ByteArray(4096) { it.toByte() }

    @After fun stop() { closeApp(); server.destroy(); www.deleteRecursively() }

    /** Publishes a manifest for [build] signed with the project's key; [tamper] changes it after signing. */
    private fun publish(build: Int, app: String = "rpi-setup", file: String = "rpi-setup-0.2.6.apk",
                        sha: String = sha256(apk), tamper: Boolean = false) {
        File(www, "dl/rpi-setup/0.2.6").apply { mkdirs() }.resolve("rpi-setup-0.2.6.apk").writeBytes(apk)
        manifest.parentFile!!.mkdirs()
        val json = JSONObject().put("app", app).put("version", "0.2.6").put("notes", "")
            .put("android", JSONObject().put("build", build).put("file", file).put("size", apk.size).put("sha256", sha))
        manifest.writeText(json.toString())
        ProcessBuilder("bash", "stubs/updates/sign.sh", manifest.path).start().waitFor()
        // Changing the notes after signing leaves the manifest different from what was signed.
        if (tamper) manifest.writeText(json.put("notes", "changed").toString())
    }

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun start(): androidx.test.core.app.ActivityScenario<MainActivity> {
        waitForPort(port)
        return launchApp(mapOf("update.manifest" to "http://127.0.0.1:$port/api/apps/rpi-setup/version.json",
            "update.fileBase" to "http://127.0.0.1:$port/dl/rpi-setup/"))
    }

    @Test
    fun refusedManifestsAreLoggedAndNoOfferIsMade() {
        // With build 25 the first check reports the installed version as current, so no offer
        // exists before the refused manifests are tried.
        publish(25)
        val model = start().model()
        compose.waitLog(model, "Приложение 0.2.5: актуальная версия")
        listOf(
            { publish(26, tamper = true) } to "Подпись обновления не совпадает",
            { publish(26, app = "other") } to "Манифест другого приложения",
            { publish(26, file = "../evil.apk") } to "Неверное имя APK или версия",
        ).forEach { (make, message) ->
            make()
            compose.waitFor { !model.updateBusy }
            compose.click("Обновить")
            compose.waitLog(model, "Проверка обновления: $message")
            assertEquals(null, model.updateOffer)
        }
    }

    @Test
    fun downloadChecksSizeAndHashAndKeepsNoUncheckedFile() {
        // The size is right but the hash is well-formed and wrong. The manifest is offered, and
        // only the download's check fails.
        publish(26, sha = "0".repeat(64))
        val model = start().model()
        compose.waitForText("Доступна версия 0.2.6")
        compose.waitFor { !model.updateBusy }
        compose.click("Скачать")
        compose.waitLog(model, "ОШИБКА: Обновление: SHA-256 или размер APK не совпадает")
        publish(26)
        compose.waitFor { !model.updateBusy }
        compose.click("Обновить")
        // The new hash shows the offer now comes from the republished manifest before the second
        // download starts.
        compose.waitFor { !model.updateBusy && model.updateOffer?.sha256 == sha256(apk) }
        compose.click("Скачать")
        // Size and hash pass; the package manager's archive check needs a real APK and the real host.
        compose.waitLog(model, "ОШИБКА: Обновление: APK не читается")
        val dir = File(compose.let { model.getApplication<android.app.Application>().cacheDir }, "updates")
        // After a failed check, no unchecked APK may stay in the updates cache folder.
        assertTrue(dir.listFiles().orEmpty().isEmpty())
        assertEquals(null, model.downloadedApk)
    }

    @Test
    fun installAsksForPermissionThenOpensTheInstaller() {
        publish(25)
        val scenario = start()
        val model = scenario.model()
        val app = model.getApplication<android.app.Application>()
        // Places the file where a download would land, so only the install step is tested.
        val file = File(app.cacheDir, "updates/rpi-setup-0.2.6.apk").apply { parentFile!!.mkdirs(); writeBytes(apk) }
        compose.runOnUiThread { model.downloadedApk = file }
        // With installs from this app disallowed, the first press must open the unknown-sources
        // settings screen rather than the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        compose.click("Установить")
        var intent: Intent? = null
        // nextStartedActivity yields the intent started since the last read, so each press is
        // checked on its own.
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent!!.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.click("Установить")
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        // The APK is handed over as a content URI under the updates authority, not as a file path.
        assertEquals("content://ru.garnonor.rpisetup.updates/updates/rpi-setup-0.2.6.apk", intent!!.data.toString())
        assertEquals("application/vnd.android.package-archive", intent!!.type)
    }
}
