/*
 * Fetches a Forgejo repository's file tree through its HTTP API and copies selected folders from
 * it into the local script store. download reads the recursive tree once through fetchTree and
 * picks folders by anchor files or directory names. It hands each folder to copySubtree, which
 * downloads the files one by one through downloadFile into a hidden staging folder and then swaps
 * that folder in for the local one. Every request goes through open, and fetchText and
 * downloadFile turn any non-2xx status into an error built by describeHttpError.
 */
package ru.garnonor.rpisetup.forgejo

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

import org.json.JSONObject

import ru.garnonor.rpisetup.core.ForgejoSettings
import ru.garnonor.rpisetup.core.LogBuffer
import ru.garnonor.rpisetup.core.ScriptRepository

/**
 * Скачивает скрипты из репозитория Forgejo через его HTTP API.
 */
class ForgejoClient(private val scripts: ScriptRepository) {
    /**
     * Upper bound of 8 MiB (8 × 1024 × 1024 = 8,388,608 bytes) per file. It is checked against the
     * size the tree reports before a download and against the bytes actually read during it.
     */
    private val maxFileBytes = 8L * 1024 * 1024

    /**
     * One tree record: the path from the repository root with '/' separators, isDir true for Git
     * items of type tree, and the size the server reports (0 when absent).
     */
    data class Entry(val path: String, val isDir: Boolean, val size: Long)
    /**
     * updated holds the local element names that were replaced; totalFiles is the sum of
     * downloaded files across them, with skipped files not counted.
     */
    data class Result(val updated: List<String>, val totalFiles: Int)

    /**
     * Returns the full names of the repositories the configured credentials can see, as one
     * comma-separated string. Without a token it uses the public search endpoint, and with one it
     * uses the current user's repositories, both limited to 50.
     */
    fun listRepos(settings: ForgejoSettings): String {
        val base = settings.baseUrl.trim().trimEnd('/')
        val endpoint = if (settings.token.isBlank()) {
            "$base/api/v1/repos/search?limit=50"
        } else {
            "$base/api/v1/user/repos?limit=50"
        }
        val json = fetchText(endpoint, settings)
        /**
         * The JSON is scanned with a regex for every full_name string instead of being parsed, so
         * names at any depth are collected, and duplicates are dropped in first-seen order.
         */
        val names = Regex("\"full_name\"\\s*:\\s*\"([^\"]+)\"")
            .findAll(json)
            .map { it.groupValues[1] }
            .distinct()
            .joinToString(", ")
        return names.ifEmpty { "(доступных репозиториев не видно)" }
    }

    /**
     * Replaces each recognised element under scripts.root with fresh copies from the repository.
     * The digital element is required, and its absence aborts the run. The other elements are
     * copied only when their anchor is found, and any failure in copySubtree propagates and stops
     * all later elements.
     */
    fun download(settings: ForgejoSettings, log: LogBuffer): Result {
        require(settings.owner.isNotBlank() && settings.repo.isNotBlank()) {
            "Укажите владельца и имя репозитория в настройках Forgejo"
        }
        if (settings.token.isBlank()) {
            log.info("Токен не задан — репозиторий должен быть публичным")
        }
        // A blank or whitespace-only branch falls back to main.
        val branch = settings.branch.trim().ifEmpty { "main" }
        log.info("Читаю дерево ${settings.owner}/${settings.repo}@$branch...")
        val tree = fetchTree(settings, branch)
        log.info("Файлов в репозитории: ${tree.size}")

        val updated = mutableListOf<String>()
        scripts.root.mkdirs()

        // Ядро: DigitalGarnonor.
        val digitalRoot = resolveDigitalRoot(tree, settings.subdir)
            ?: error(
                "Не нашёл цифровую бумагу: нужна папка с Python/main.py (или main.py) рядом с relay/ и bash/. " +
                    "Укажите её в поле «Подпапка»."
            )
        log.info("Цифровая бумага: ${digitalRoot.ifEmpty { "<корень>" }}")
        var files = copySubtree(
            settings, branch, tree, digitalRoot,
            File(scripts.root, ScriptRepository.DIGITAL_DIR), log
        )
        updated += ScriptRepository.DIGITAL_DIR

        // Аналоговая бумага — отдельный элемент.
        findDir(tree, "mediamtx_viewer_protected")?.let { remote ->
            log.info("Аналоговая бумага: $remote")
            files += copySubtree(
                settings, branch, tree, remote,
                File(scripts.root, "mediamtx_viewer_protected"), log
            )
            updated += "mediamtx_viewer_protected"
        }

        // Standalone-скрипты, выбираемые по наличию файла.
        for ((anchor, target) in listOf(
            "mediamtx-install-autostart.sh" to "mediamtx_viewer",
            "fpvctl.service" to "fpv",
        )) {
            val location = findFile(tree, anchor) ?: continue
            // The whole folder that holds the anchor is copied. An anchor at the repository root
            // gives an empty parent, so copySubtree then takes the entire tree.
            val parent = location.substringBeforeLast('/', "")
            files += copySubtree(settings, branch, tree, parent, scripts.directory(target), log)
            updated += target
        }

        for (name in listOf("vrx12", "vrx33", "vrx58")) {
            val anchor = "$name-web.service"
            val location = findFile(tree, anchor) ?: continue
            // Keeps everything before the last /deploy/ segment, e.g.
            // a/vrx12/deploy/vrx12-web.service gives a/vrx12. Without that segment the whole file
            // path becomes the folder, and copySubtree raises its no-files error.
            val parent = location.substringBeforeLast("/deploy/")
            files += copySubtree(settings, branch, tree, parent, scripts.directory("receivers/$name"), log)
            updated += name
        }

        log.info("Готово: обновлено ${updated.size} элемент(ов), файлов $files")
        return Result(updated, files)
    }

    /**
     * Reads RELAY_VERSION from main.py in the digital root on the configured branch and writes
     * nothing locally. It tries Python/main.py first, then main.py, and returns a fixed label when
     * no assignment is found.
     */
    fun latestRelayVersion(settings: ForgejoSettings): String {
        val branch = settings.branch.trim().ifEmpty { "main" }
        val tree = fetchTree(settings, branch)
        val digitalRoot = resolveDigitalRoot(tree, settings.subdir)
            ?: error("main.py не найден")
        // For a digital root at the repository root (empty string), the candidates begin with '/',
        // which removePrefix strips so they match tree paths such as Python/main.py.
        val mainPy = listOf("$digitalRoot/Python/main.py", "$digitalRoot/main.py").map { it.removePrefix("/") }
            .firstOrNull { candidate -> tree.any { it.path == candidate } }
            ?: error("main.py не найден")
        // Each path segment is encoded on its own so the '/' separators stay literal.
        val encodedPath = mainPy.split('/').joinToString("/") { encodeSegment(it) }
        val endpoint = settings.baseUrl.trimEnd('/') + "/api/v1/repos/" +
            settings.owner + "/" + settings.repo + "/raw/" + encodedPath +
            "?ref=" + encodeSegment(branch)
        val source = fetchText(endpoint, settings)
        // Matches a line that starts with RELAY_VERSION = and a quote, and captures up to the next
        // quote of either kind, e.g. RELAY_VERSION = "x-1" yields x-1.
        return Regex("""(?m)^RELAY_VERSION\s*=\s*['"]([^'"]+)""")
            .find(source)
            ?.groupValues
            ?.get(1)
            ?: "без номера"
    }

    /**
     * Loads the whole branch tree in one recursive request and flattens it into Entry records. A
     * truncated flag aborts the call rather than returning a partial list, because the later
     * lookups expect every path to be present.
     */
    private fun fetchTree(settings: ForgejoSettings, branch: String): List<Entry> {
        val base = settings.baseUrl.trim().trimEnd('/')
        val owner = settings.owner.trim()
        val repo = settings.repo.trim()
        val endpoint = "$base/api/v1/repos/$owner/$repo/git/trees/${encodeSegment(branch)}" +
            "?recursive=true&per_page=10000"
        val root = JSONObject(fetchText(endpoint, settings))
        if (root.optBoolean("truncated")) {
            error(
                "Дерево репозитория слишком большое и пришло не целиком — " +
                    "положите скрипты в отдельный репозиторий или укажите подпапку."
            )
        }
        val tree = root.optJSONArray("tree") ?: error("Сервер вернул дерево без списка файлов")
        return buildList {
            for (index in 0 until tree.length()) {
                val item = tree.getJSONObject(index)
                add(
                    Entry(
                        path = item.optString("path"),
                        isDir = item.optString("type") == "tree",
                        size = item.optLong("size"),
                    )
                )
            }
        }
    }

    /** Корень цифровой бумаги в дереве или null, если он не найден. */
    private fun resolveDigitalRoot(tree: List<Entry>, subdir: String): String? {
        // An explicit subfolder takes precedence. It is compared against directory paths after
        // both are normalized, so ' My  Dir/' matches 'my dir', and no match raises an error
        // instead of returning null.
        val hint = subdir.trim().trim('/')
        if (hint.isNotEmpty()) {
            val target = normalize(hint)
            val match = tree.firstOrNull { it.isDir && normalize(it.path) == target }
            return match?.path
                ?: error("В репозитории нет подпапки «$hint")
        }
        // Without a hint, every folder that holds Python/main.py or commands.py is a candidate;
        // a/b/Python/main.py gives a/b, and a file at the root gives the empty string.
        val main = tree.filter { !it.isDir && (it.path == "Python/main.py" || it.path.endsWith("/Python/main.py")) }
            .map { it.path.removeSuffix("Python/main.py").trimEnd('/') }
        val commands = tree.filter { !it.isDir && (it.path == "commands.py" || it.path.endsWith("/commands.py")) }
            .map { it.path.removeSuffix("commands.py").trimEnd('/') }
        val candidates = (main + commands).distinct()
        if (candidates.isEmpty()) return null
        // Paths that contain 'actual' in any case sort first, then shallower paths. Among
        // x/actual/y and z, x/actual/y wins; among a and a/b, a wins. The sort is stable, so ties
        // keep their candidate order.
        return candidates.sortedWith(
            compareBy({ !it.contains("actual", ignoreCase = true) }, { it.count { ch -> ch == '/' } })
        ).first()
    }

    /**
     * Returns the shallowest directory whose last segment equals name; at equal depth, tree order
     * decides.
     */
    private fun findDir(tree: List<Entry>, name: String): String? =
        tree.filter { it.isDir && (it.path == name || it.path.endsWith("/$name")) }
            .minByOrNull { it.path.count { ch -> ch == '/' } }
            ?.path

    /**
     * findFile sorts matches by depth and then by path, so among equally deep matches the
     * lexicographically smallest wins. exclude drops matches under any listed folder prefix.
     */
    companion object {
        /** Путь к файлу с таким именем, ближайшему к корню дерева. */
        fun findFile(tree: List<Entry>, name: String, exclude: List<String> = emptyList()): String? =
            tree.filter { entry ->
                !entry.isDir &&
                    entry.path.substringAfterLast('/') == name &&
                    exclude.none { entry.path.startsWith("$it/") }
            }.sortedWith(compareBy({ entry -> entry.path.count { ch -> ch == '/' } }, { entry -> entry.path }))
                .firstOrNull()
                ?.path
    }

    /**
     * Trims whitespace and slashes at both ends, collapses each run of whitespace into one space
     * and lowercases the result.
     */
    private fun normalize(path: String): String =
        Regex("\\s+").replace(path.trim().trim('/'), " ").lowercase()

    /** Скачивает файлы папки во временную папку и затем подменяет ею localDir. */
    private fun copySubtree(
        settings: ForgejoSettings,
        branch: String,
        tree: List<Entry>,
        remoteDir: String,
        localDir: File,
        log: LogBuffer,
    ): Int {
        // An empty remoteDir means the repository root, so the prefix is empty and every file in
        // the tree is selected.
        val prefix = if (remoteDir.isEmpty()) "" else "$remoteDir/"
        val files = tree.filter { !it.isDir && it.path.startsWith(prefix) && it.path != remoteDir }
        if (files.isEmpty()) error("В папке «$remoteDir» нет файлов")

        // Files whose names start with vpn_client or vpn_server are never downloaded, so they are
        // absent from the installed folder. The emptiness check above runs before this filter.
        val safeFiles = files.filterNot { entry ->
            val name = entry.path.substringAfterLast('/')
            name.startsWith("vpn_client") || name.startsWith("vpn_server")
        }

        // The staging folder is a hidden sibling of localDir with a random suffix, so it shares
        // localDir's parent for the renames that follow.
        val staging = File(localDir.parentFile, ".${localDir.name}-${UUID.randomUUID()}")
        staging.mkdirs()
        var count = 0
        try {
            for (entry in safeFiles) {
                val relative = entry.path.removePrefix(prefix)
                // Oversized files are logged and skipped without being counted. The logged size is
                // in whole MiB, so 9,000,000 bytes shows as 8.
                if (entry.size > maxFileBytes) {
                    log.info("Пропущен $relative: ${entry.size / 1024 / 1024} МБ — слишком большой файл")
                    continue
                }
                val target = File(staging, relative)
                // A relative path must not start with '/', must contain no '..' segment with
                // either slash style, and must have a canonical path inside staging. Otherwise
                // require throws, and the catch below removes staging.
                require(
                    !relative.startsWith("/") &&
                        relative.split('/', '\\').none { it == ".." } &&
                        target.canonicalPath.startsWith(staging.canonicalPath + File.separator)
                ) { "" }
                downloadFile(settings, branch, entry.path, target, log)
                count++
            }
        } catch (e: Exception) {
            // A failed download leaves no partial staging folder behind.
            staging.deleteRecursively()
            throw e
        }
        // Swap order: move the current folder aside, rename staging into its place, then delete
        // the backup. If the second rename fails, the backup is renamed back so the previous
        // scripts stay in place.
        val backup = File(localDir.parentFile, ".${localDir.name}-backup-${UUID.randomUUID()}")
        if (localDir.exists() && !localDir.renameTo(backup)) {
            error("Не удалось сохранить предыдущие скрипты")
        }
        if (!staging.renameTo(localDir)) {
            backup.renameTo(localDir)
            error("Не удалось установить скачанные скрипты")
        }
        backup.deleteRecursively()
        return count
    }

    /**
     * Streams one raw file from the branch into target through a temporary sibling file, and
     * replaces target only after the whole body has been read.
     */
    private fun downloadFile(
        settings: ForgejoSettings,
        branch: String,
        remotePath: String,
        target: File,
        log: LogBuffer,
    ) {
        val base = settings.baseUrl.trim().trimEnd('/')
        val owner = settings.owner.trim()
        val repo = settings.repo.trim()
        val encodedPath = remotePath.split('/').joinToString("/") { encodeSegment(it) }
        val endpoint = "$base/api/v1/repos/$owner/$repo/raw/$encodedPath" +
            "?ref=${encodeSegment(branch)}"
        val conn = open(endpoint, settings)
        try {
            val status = conn.responseCode
            if (status !in 200..299) {
                // A missing error stream gives an empty body for the message.
                val error = conn.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                error(describeHttpError(status, error))
            }
            target.parentFile?.mkdirs()
            val staging = File(target.parentFile, ".${target.name}-${UUID.randomUUID()}")
            try {
                conn.inputStream.use { input ->
                    staging.outputStream().use { output ->
                        val buffer = ByteArray(32 * 1024)
                        var total = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // The running total is checked on every chunk, so a body above
                            // maxFileBytes fails even when the tree reported a smaller size. The
                            // finally block below removes the partial temporary file.
                            require(total <= maxFileBytes) { "" }
                            output.write(buffer, 0, read)
                        }
                    }
                }
                // REPLACE_EXISTING lets the new file overwrite an existing target. After a
                // successful move, the delete in finally finds nothing left to remove.
                Files.move(staging.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } finally {
                staging.delete()
            }
            log.info("  ${remotePath.substringAfterLast('/')} (${target.length()}")
        } finally {
            conn.disconnect()
        }
    }

    /**
     * URLEncoder uses form encoding, which turns spaces into '+'. Replacing that with %20 makes
     * the value valid in a URL path, e.g. 'my file' becomes my%20file. A literal '+' is already
     * encoded as %2B, so the replacement leaves it alone.
     */
    private fun encodeSegment(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * Reads the whole body as text, from the input stream on 2xx and from the error stream
     * otherwise, then throws a readable message for any non-2xx status.
     */
    private fun fetchText(url: String, settings: ForgejoSettings): String {
        val conn = open(url, settings)
        try {
            val status = conn.responseCode
            val body = (if (status in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) error(describeHttpError(status, body))
            return body
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Configures the connection without connecting; the request is sent when the caller first
     * reads responseCode. The timeouts are 15 s to connect and 60 s per read, and a non-blank
     * token goes into the Authorization header with the token scheme.
     */
    private fun open(url: String, settings: ForgejoSettings): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("Accept", "application/json, */*")
        conn.setRequestProperty("User-Agent", "RaspberrySetupMobile")
        if (settings.token.isNotBlank()) {
            conn.setRequestProperty("Authorization", "token ${settings.token.trim()}")
        }
        return conn
    }

    /**
     * 404, 401 and 403 map to fixed guidance text; any other status includes at most the first 300
     * characters of the response body.
     */
    private fun describeHttpError(code: Int, body: String): String = when (code) {
        404 -> "HTTP 404 — не найден репозиторий, ветка или файл. " +
            "Проверьте владельца, имя и ветку."
        401, 403 ->
            "HTTP $code — нет доступа. Репозиторий приватный: создайте токен " +
                "(Forgejo → Настройки → Приложения) и впишите его ниже."
        else -> "HTTP $code: ${body.take(300)}"
    }
}
