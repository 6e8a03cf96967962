/*
 * Runs the Settings tab's script download, restore and connection check against a Python HTTP
 * server started from stubs/forgejo/server.py over a temporary directory tree. The init block lays
 * out repositories as owner/repo/branch/path under that directory, starts the server on a free
 * port and waits for it, so every test launches the app against a server that is already
 * listening. start() points the app's forgejo.* settings at that server. Teardown closes the app,
 * kills the server and deletes the tree.
 */
package ru.garnonor.rpisetup

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.RandomAccessFile
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Settings' script repository against the Forgejo stand-in (stubs/forgejo/server.py). */
@RunWith(AndroidJUnit4::class)
class ForgejoTest {
    /**
     * An empty rule launches no activity: launchApp starts the app, and the rule only drives its
     * UI.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Root of the served tree. Only scripts, secret and top exist under team, so the repo nothing
     * and the branch dev have no directory, and the tests expect HTTP 404 for both.
     */
    private val root = Files.createTempDirectory("forgejo").toFile()
    /**
     * Binding port 0 asks the OS for a free port. The socket is closed at once so the Python
     * server can bind the same number.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val server: Process

    init {
        fun put(path: String, text: String) = File(root, path).apply { parentFile!!.mkdirs(); writeText(text) }
        put("team/scripts/main/papers/actual/DigitalGarnonor/Python/main.py", "RELAY_VERSION = \"3.1\"\n")
        put("team/scripts/main/papers/actual/DigitalGarnonor/relay/relay_on.sh", "echo on\n")
        // A file of 9L shl 20 = 9,437,184 bytes. The download test expects it to be skipped and
        // logged as 9 МБ, so it is not among the 7 files counted.
        RandomAccessFile(File(root, "team/scripts/main/papers/actual/DigitalGarnonor/big.bin"), "rw").use { it.setLength(9L shl 20) }
        put("team/scripts/main/viewer/mediamtx_viewer_protected/bin/run", "run\n")
        put("team/scripts/main/fpv/fpvctl.service", "[Service]\n")
        put("team/scripts/main/fpv/app.py", "print('fpv')\n")
        put("team/scripts/main/rx/vrx12/deploy/vrx12-web.service", "[Service]\n")
        put("team/scripts/main/rx/vrx12/deploy/install.sh", "echo install\n")
        // Only the secret repository has a .token file. The tests expect HTTP 401 without a token,
        // 403 with wrong, and access with s3cret, which also exposes RELAY_VERSION 9.
        put("team/secret/main/DigitalGarnonor/Python/main.py", "RELAY_VERSION = \"9\"\n")
        put("team/secret/.token", "s3cret")
        // The top repository keeps Python/main.py at its root, outside papers/actual, and its
        // version 4 must still be read.
        put("team/top/main/Python/main.py", "RELAY_VERSION = \"4\"\n")
        server = ProcessBuilder("python3", "stubs/forgejo/server.py", "$port", root.path).start()
        waitForPort(port)
    }

    @After fun stop() { closeApp(); server.destroy(); root.deleteRecursively() }

    /**
     * Each call launches a fresh app with the given repository, branch and token, with the other
     * values fixed to the local server, and opens Настройки. A caller that starts again must call
     * closeApp first.
     */
    private fun start(repo: String = "scripts", branch: String = "main", token: String = "") = launchApp(mapOf(
        "forgejo.baseUrl" to "http://127.0.0.1:$port/", "forgejo.owner" to "team", "forgejo.repo" to repo,
        "forgejo.branch" to branch, "forgejo.token" to token)).model().also { compose.click("Настройки") }

    @Test
    fun downloadTakesEveryPaperSkipsLargeFilesAndRestoreBringsTheBundleBack() {
        val model = start()
        compose.waitFor { model.latestRelayVersion == "3.1" }
        compose.click("Подгрузить актуальные скрипты")
        // Worked count: the 4 items are the paper, the viewer, fpv and rx/vrx12. The 7 files are
        // every file under them except big.bin: 2 in the paper, 1 in the viewer, 2 in fpv and 2 in
        // vrx12.
        compose.waitLog(model, "Готово: обновлено 4 элемент(ов), файлов 7")
        assertTrue(model.log.text().contains("Цифровая бумага: papers/actual/DigitalGarnonor"))
        assertTrue(model.log.text().contains("Пропущен big.bin: 9 МБ"))
        assertEquals("3.1", model.scripts.relayVersion())
        // Local paths differ from the repository: rx/vrx12 lands under receivers/, and
        // viewer/mediamtx_viewer_protected lands at the top level.
        compose.waitFor { model.scriptFiles.containsAll(listOf("fpv/app.py", "receivers/vrx12/deploy/install.sh", "mediamtx_viewer_protected/bin/run")) }
        compose.waitForText("Файлов: ${model.scriptFiles.size},")
        compose.click("Файлы")
        compose.waitForText("receivers/vrx12/deploy/vrx12-web.service")
        compose.click("Скрыть")
        compose.click("Вернуть из приложения")
        // Restoring from the app's bundle returns the version that was there before the download.
        compose.waitFor { !model.scriptsBusy && model.scripts.relayVersion() == "2.0-stand-in" }
    }

    @Test
    fun wrongOwnerBranchOrTokenEndInTheirMessageAndKeepTheScripts() {
        // Each pair holds settings overrides and the expected error suffix. A missing repo or
        // branch gives 404; the secret repo gives 401 without a token and 403 with a wrong one.
        listOf(
            mapOf("repo" to "nothing") to "HTTP 404",
            mapOf("branch" to "dev") to "HTTP 404",
            mapOf("repo" to "secret") to "HTTP 401 — нет доступа",
            mapOf("repo" to "secret", "token" to "wrong") to "HTTP 403 — нет доступа",
        ).forEach { (values, message) ->
            val model = start(values["repo"] ?: "scripts", values["branch"] ?: "main", values["token"] ?: "")
            compose.click("Подгрузить актуальные скрипты")
            compose.waitLog(model, "ОШИБКА: $message")
            // A failed download must leave the local scripts at their previous version.
            assertEquals("2.0-stand-in", model.scripts.relayVersion())
            closeApp()
        }
    }

    @Test
    fun connectionCheckListsVisibleRepositories() {
        var model = start()
        compose.click("Проверить связь")
        compose.waitLog(model, "Доступные репозитории: team/scripts")
        // Without a token the protected repository must not be listed.
        assertFalse(model.log.text().contains("team/secret"))
        closeApp()
        model = start(repo = "secret", token = "s3cret")
        // Waiting for version 9 shows the token was accepted before the connection check runs.
        compose.waitFor { model.latestRelayVersion == "9" }
        compose.click("Проверить связь")
        compose.waitLog(model, "Доступные репозитории: team/secret")
    }

    @Test
    fun latestVersionIsReadWithTheAppAtTheRepositoryRoot() {
        val model = start(repo = "top")
        compose.waitFor { model.latestRelayVersion == "4" }
    }

    @Test
    fun withTheServerDownThePaperTabShowsGitUnavailable() {
        // waitFor makes sure the process has exited, so the app's first request fails instead of
        // racing the shutdown.
        server.destroy(); server.waitFor()
        start()
        compose.click("Бумага")
        // The Git version line on the Paper tab must read Git недоступен.
        compose.waitForText("актуальный в Git: Git недоступен")
    }
}
