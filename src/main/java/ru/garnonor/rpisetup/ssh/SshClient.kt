/*
 * Wraps a JSch SSH session to a device for running shell commands and uploading files over SFTP.
 * connect() must run first: it opens the session and then asks the device for its real user name
 * and home directory, which pathFor, sudoWrap and execRootInput depend on. Every exec and upload
 * method opens its own channel on that one shared session and disconnects the channel when done.
 * Cancellation works through the caller's shared AtomicBoolean and the closed flag, which are
 * checked before and during blocking steps; close() can also abort a TCP connect that is still
 * pending.
 */
package ru.garnonor.rpisetup.ssh

import com.jcraft.jsch.ChannelExec
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.Session
import com.jcraft.jsch.SftpException
import com.jcraft.jsch.SocketFactory
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The caller may share the cancelled flag with other code, so setting it from outside stops
 * connect, exec and execRootInput at their next check. The hostKeys object is installed as the
 * JSch host key repository.
 */
class SshClient(
    private val host: String,
    private val port: Int,
    private val username: String,
    private val password: String,
    /** Пароль sudo (обычно совпадает с паролем SSH). */
    private val sudoPassword: String = password,
    private val cancelled: AtomicBoolean = AtomicBoolean(false),
    private val privateKey: String = "",
    private val hostKeys: DeviceHostKeys? = null
) : Closeable {
    /**
     * Volatile because close() may run on another thread while the polling loops are reading this
     * flag.
     */
    @Volatile private var closed = false
    /**
     * Holds the socket only while it is connecting, so close() from another thread can break a
     * blocking socket.connect.
     */
    @Volatile private var connectingSocket: Socket? = null
    @Volatile private var session: Session? = null
    /** Пользователь на устройстве (уточняется через `id -un` после входа). */
    var deviceUser: String = username
        private set
    /** Домашняя папка пользователя устройства. */
    var deviceHome: String = if (username == "root") "/root" else "/home/$username"
        private set

    /**
     * Remaps fixed /home/pi paths and ~/ paths to the real home. With deviceHome "/home/alice",
     * "/home/pi/app/run.sh" becomes "/home/alice/app/run.sh" and "~/x" becomes "/home/alice/x".
     * "/home/pix" is left as it is, because the prefix test needs the trailing slash.
     */
    fun pathFor(path: String): String = when {
        path == "/home/pi" -> deviceHome
        path.startsWith("/home/pi/") -> deviceHome + path.removePrefix("/home/pi")
        path.startsWith("~/") -> deviceHome + path.removePrefix("~")
        else -> path
    }

    private fun checkCancelled() {
        if (closed || cancelled.get()) throw CancellationException("Подключение отменено")
    }

    val isConnected: Boolean get() = session?.isConnected == true

    /**
     * The session is stored before it connects, so a concurrent close() can disconnect it even
     * during the handshake.
     */
    fun connect(timeoutMs: Int = 8_000) {
        checkCancelled()
        val sch = JSch()
        hostKeys?.let { sch.setHostKeyRepository(it) }
        if (privateKey.isNotBlank()) sch.addIdentity(privateKey)
        val s = sch.getSession(username, host, port)
        session = s
        s.setSocketFactory(object : SocketFactory {
            override fun createSocket(remoteHost: String, remotePort: Int): Socket =
                Socket().also { socket ->
                    connectingSocket = socket
                    // The checks on both sides of the blocking connect turn a cancellation during
                    // the TCP phase into a CancellationException rather than a completed socket.
                    checkCancelled()
                    socket.connect(InetSocketAddress(remoteHost, remotePort), timeoutMs)
                    checkCancelled()
                }
            override fun getInputStream(socket: Socket) = socket.getInputStream()
            override fun getOutputStream(socket: Socket) = socket.getOutputStream()
        })
        s.setPassword(password)
        s.setConfig("StrictHostKeyChecking", if (hostKeys != null) "yes" else "")
        s.setConfig("PreferredAuthentications", if (privateKey.isBlank()) "password,keyboard-interactive" else "publickey,password,keyboard-interactive")
        // Дополнительно разрешаем ssh-rsa; ошибки настройки игнорируются.
        runCatching {
            // The runCatching around these lines means a failure to extend the algorithm lists
            // leaves the defaults in place and does not stop the connection.
            s.setConfig("server_host_key", s.getConfig("server_host_key") + ",ssh-rsa")
            s.setConfig("PubkeyAcceptedAlgorithms", s.getConfig("PubkeyAcceptedAlgorithms") + ",ssh-rsa")
        }
        // If the host key repository has recorded a failure, that failure is thrown in place of
        // JSch's generic exception.
        try { s.connect(timeoutMs) } catch (e: Exception) { throw (hostKeys?.failure ?: e) }
        checkCancelled()
        // Получаем реального пользователя и его HOME через обычный exec.
        val (rc, out) = exec("printf '%s\\n' \"$(id -un)\" \"\$HOME\"")
        val lines = out.trim().lines()
        // The values are kept only on exit code 0, with a plain user-name token and an absolute
        // path; otherwise the constructor defaults stay.
        if (rc == 0 && lines.size >= 2 && lines[0].matches(Regex("[A-Za-z0-9._-]+")) && lines[1].startsWith("/")) {
            deviceUser = lines[0]; deviceHome = lines[1]
        }
    }

    override fun close() {
        // The flag is set first so that any thread sitting in checkCancelled fails at once.
        // Calling close() again is harmless.
        closed = true
        runCatching { connectingSocket?.close() }
        session?.disconnect(); session = null
    }

    private fun requireSession(): Session =
        session?.takeIf { it.isConnected } ?: error("SSH-сессия не установлена")

    fun exec(command: String, timeoutMs: Long = 45_000): Pair<Int, String> {
        checkCancelled()
        val ch = requireSession().openChannel("exec") as ChannelExec
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        try {
            ch.setCommand(command)
            ch.outputStream = out
            ch.setErrStream(err)
            ch.connect(12_000)
            // Milliseconds are converted to nanoseconds: the default 45_000 ms gives
            // 45_000_000_000 ns.
            val deadline = System.nanoTime() + timeoutMs * 1_000_000
            // The loop polls every 40 ms until the remote command exits. Timeout throws
            // IllegalStateException, and the finally block still disconnects the channel.
            while (!ch.isClosed) {
                checkCancelled()
                if (System.nanoTime() >= deadline) error("Время ожидания SSH-команды истекло")
                Thread.sleep(40)
            }
            val text = buildString {
                append(out.toString(Charsets.UTF_8.name()))
                val e = err.toString(Charsets.UTF_8.name())
                if (e.isNotEmpty()) {
                    // stderr is appended after all of stdout, not interleaved with it. A newline
                    // is added only if needed: stdout "ok" and stderr "warn" give "ok\nwarn".
                    if (isNotEmpty() && !endsWith("\n")) append('\n')
                    append(e)
                }
            }
            return ch.exitStatus to text
        } finally {
            ch.disconnect()
        }
    }

    /** Выполняет через sudo, если пользователь не root. */
    fun execSudo(command: String): Pair<Int, String> =
        exec(sudoWrap(command))

    /**
     * Выполняет backend от root. Маркер авторизации sudo не смешивается с обычным stdout.
     * Payload передаётся в bash через тот же SSH stdin, поэтому не появляется в аргументах процесса.
     */
    @Throws(JSchException::class, IOException::class, InterruptedException::class)
    fun execRootInput(command: String, payload: ByteArray = ByteArray(0), timeoutMs: Long = 45_000): Pair<Int, String> {
        // Runs the command as root. sudo is told to use the marker as its password prompt, so
        // seeing that marker on stderr tells this method when to send the password. The inner
        // shell prints ROOT_READY_MARKER before exec'ing the command, and seeing it on stdout
        // tells the method that root has started and the payload can be sent.
        checkCancelled()
        val ch = requireSession().openChannel("exec") as ChannelExec
        // Each nesting level escapes quotes again: "echo 'a'" becomes echo '\''a'\'' inside the
        // single-quoted bash -c argument.
        val inner = "printf '%s\\n' '$ROOT_READY_MARKER'; exec bash -c '${shellEscape(command)}'"
        val remote = "bash -c '${shellEscape(inner)}'"
        val out = ByteArrayOutputStream(); val err = ByteArrayOutputStream()
        try {
            ch.setCommand(if (deviceUser == "root") remote else "sudo -S -p '$SUDO_PROMPT_MARKER' -- $remote")
            // With no input stream set, ch.outputStream is a pipe this method writes into, first
            // for the sudo password and then for the payload.
            ch.setInputStream(null)
            val stdout = ch.inputStream; val stderr = ch.extInputStream; val stdin = ch.outputStream
            var wroteSudo = false; var wrotePayload = false
            ch.connect(12_000)
            val deadline = System.nanoTime() + timeoutMs * 1_000_000; val buffer = ByteArray(8192)
            while (true) {
                checkCancelled()
                // Only bytes already available are read, so the loop never blocks and can keep
                // checking cancellation and the deadline. Each stream is capped at 4 MiB.
                for ((source, target) in listOf(stdout to out, stderr to err)) while (source.available() > 0) {
                    val n = source.read(buffer, 0, minOf(buffer.size, source.available()))
                    if (n < 0) break
                    target.write(buffer, 0, n)
                    if (target.size() > 4 * 1024 * 1024) error("Слишком большой ответ SSH")
                }
                if (!wroteSudo && err.toString("UTF-8").contains(SUDO_PROMPT_MARKER)) {
                    val sudoInput = "$sudoPassword\n".toByteArray(Charsets.UTF_8)
                    // The password copy is zeroed even if the write fails, and it is sent at most
                    // once.
                    try { stdin.write(sudoInput); stdin.flush() } finally { sudoInput.fill(0) }; wroteSudo = true
                }
                // Closing stdin after the payload gives the root command end-of-file, so a command
                // that reads stdin can finish.
                if (!wrotePayload && out.toString("UTF-8").contains(ROOT_READY_MARKER)) { stdin.write(payload); stdin.flush(); stdin.close(); wrotePayload = true }
                // The loop ends only once the channel has closed and both streams are fully
                // drained, so no late output is lost.
                if (ch.isClosed && stdout.available() == 0 && stderr.available() == 0) break
                if (System.nanoTime() >= deadline) error("Время ожидания SSH истекло; проверьте состояние установки кнопкой «Продолжить»")
                Thread.sleep(30)
            }
            // Both markers are removed, and stdout is followed directly by stderr with no
            // separator.
            return ch.exitStatus to (out.toString("UTF-8").replace("$ROOT_READY_MARKER\n", "") + err.toString("UTF-8").replace(SUDO_PROMPT_MARKER, ""))
        } finally { ch.disconnect() }
    }

    /**
     * Выполняет команду и передаёт каждую строку вывода в onLine по мере появления.
     * Возвращает код завершения команды. stderr приходит отдельным потоком в JSch,
     * поэтому объединяем его с stdout — он тоже всплывает в логе.
     */
    fun execStream(command: String, onLine: (String) -> Unit): Int {
        // Unlike exec, this method has no cancellation check and no timeout: it blocks until the
        // remote command closes its output.
        val ch = requireSession().openChannel("exec") as ChannelExec
        try {
            // Объединяем stderr с stdout на уровне shell (2>&1), чтобы получить один поток.
            ch.setCommand("( $command ) 2>&1")
            val input = ch.inputStream; ch.connect()
            BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { r ->
                var line = r.readLine()
                while (line != null) { onLine(line.trimEnd(*charArrayOf())); line = r.readLine() }
            }
            // Output end-of-file can arrive before the channel closes, so the method waits for the
            // close to get the exit status.
            while (!ch.isClosed) Thread.sleep(40)
            return ch.exitStatus
        } finally { ch.disconnect() }
    }

    /** execStream, но от root (sudo, если пользователь не root). */
    fun execSudoStream(command: String, onLine: (String) -> Unit): Int =
        execStream(sudoWrap(command), onLine)

    fun uploadBytes(data: ByteArray, remote: String) {
        // Line-ending conversion is chosen from the file name at the end of the remote path.
        val normalized = unixLineEndings(remote.substringAfterLast('/'), data)
        withSftp { s ->
            mkdirs(s, remote.substringBeforeLast('/', ""))
            ByteArrayInputStream(normalized).use { s.put(it, remote) }
        }
    }

    @Throws(IOException::class)
    fun uploadFile(local: File, remote: String) {
        // A missing file fails with IllegalArgumentException before any channel is opened.
        require(local.isFile) { "Файл не найден: ${local.absolutePath}" }
        val data = unixLineEndings(local.name, local.readBytes())
        withSftp { s ->
            mkdirs(s, remote.substringBeforeLast('/', ""))
            ByteArrayInputStream(data).use { s.put(it, remote) }
        }
    }

    /**
     * Рекурсивно загружает локальную папку в [remoteDir] и возвращает число
     * загруженных файлов.
     */
    fun uploadDir(localDir: File, remoteDir: String): Int {
        require(localDir.isDirectory) { "Папка не найдена: ${localDir.absolutePath}" }
        val base = remoteDir.trimEnd('/')
        // The base directory is created through the shell, and mkdirs below also creates it over
        // SFTP.
        exec("mkdir -p '${shellEscape(base)}'")
        var count = 0
        withSftp { s ->
            mkdirs(s, base)
            // walkTopDown visits a directory before its contents, so parent directories exist
            // before files are written. The root itself has an empty relative path and is skipped.
            localDir.walkTopDown().forEach { f ->
                val rel = f.relativeTo(localDir).path.replace(File.separatorChar, '/')
                if (rel.isEmpty()) return@forEach
                val dest = "$base/$rel"
                when {
                    f.isDirectory -> mkdirs(s, dest)
                    f.isFile -> {
                        mkdirs(s, dest.substringBeforeLast('/', ""))
                        val data = unixLineEndings(f.name, f.readBytes())
                        ByteArrayInputStream(data).use { s.put(it, dest) }
                        // Only regular files are counted; directories are not.
                        count++
                    }
                }
            }
        }
        return count
    }

    // --- внутреннее ------------------------------------------------------

    private fun <T> withSftp(block: (ChannelSftp) -> T): T {
        // A fresh SFTP channel is opened for each call and disconnected even if the block throws.
        val ch = requireSession().openChannel("sftp") as ChannelSftp
        try { ch.connect(); return block(ch) } finally { ch.disconnect() }
    }

    private fun mkdirs(sftp: ChannelSftp, path: String) {
        if (path.isBlank() || path == "/") return
        // Works one component at a time: "/opt/a/b" checks "/opt", "/opt/a" and "/opt/a/b",
        // creating any that are missing. A relative "a/b" checks "./a" and then "./a/b".
        val parts = path.trim('/').split('/')
        var cur = if (path.startsWith("/")) "" else "."
        for (p in parts) {
            if (p.isEmpty()) continue
            cur += "/$p"
            // stat() кидает SftpException, если путь отсутствует → значит, надо создать.
            // Другие сбои stat() пробрасываются; ошибка самого mkdir() игнорируется.
            try { sftp.stat(cur) } catch (e: SftpException) {
                runCatching { sftp.mkdir(cur) }
            }
        }
    }

    // Если пользователь не root, передаём пароль sudo через stdin.
    private fun sudoWrap(command: String) = if (deviceUser == "root") command
        else "printf '%s\\n' '${shellEscape(sudoPassword)}' | sudo -S -p '' bash -c '${shellEscape(command)}'"

    companion object {
        /**
         * These strings are searched for in execRootInput's output and removed from its result.
         */
        private const val ROOT_READY_MARKER = "[RPIPULSE_ROOT_READY]"
        private const val SUDO_PROMPT_MARKER = "[RPIPULSE_SUDO_PASSWORD]"

        // bash -c '<cmd>' из Kotlin: экранируем одинарную кавычку для оболочки
        fun shellEscape(value: String) = value.replace("'", "'\\''")

        // Android-редакторы часто добавляют CRLF. Это безопасно для текста, но не для shebang/bash-S.
        // CR в ELF/архиве почти наверняка не является разделителем строк, поэтому такой binary не переписываем.
        fun unixLineEndings(name: String, data: ByteArray): ByteArray {
            // Empty data and data over 2 MiB are returned unchanged.
            if (data.isEmpty() || data.size > 2 * 1024 * 1024) return data
            val shebang = data.size > 2 && data[0] == '#'.code.toByte() && data[1] == '!'.code.toByte()
            val textExtension = name.substringAfterLast('.', "").lowercase() in TEXT_EXTENSIONS
            // Conversion needs a shebang or a listed extension, and at least one CR byte (13).
            if (!shebang && !textExtension || data.none { it == 13.toByte() }) return data
            // A NUL byte marks the data as binary, so it is left unchanged.
            if (data.any { it == 0.toByte() }) return data
            // Only CRLF pairs are replaced: "a\r\nb" becomes "a\nb", and a lone CR stays.
            return data.toString(Charsets.UTF_8).replace("\r\n", "\n").toByteArray(Charsets.UTF_8)
        }

        /**
         * Compared against the lowercase text after the last dot of the name.
         */
        private val TEXT_EXTENSIONS = setOf("", "bash", "", "service", "conf", "", "yaml", "json", "txt", "", "", "html", "cfg", "ini", "example")

        /** Быстрая проверка что хост — Raspberry Pi (по устройству/cpuinfo). */
        fun probePi(host: String, port: Int, username: String, password: String, hostKeys: DeviceHostKeys): Boolean =
            runCatching {
                // Uses a throwaway client with a 4-second connect timeout, closed by use. Any
                // failure, including connect or host key errors, makes the result false.
                SshClient(host, port, username, password, hostKeys = hostKeys).use { c ->
                    c.connect(4_000)
                    val (code, out) = c.exec("grep -qi raspberry /proc/device-tree/model 2>/dev/null || grep -qi bcm /proc/cpuinfo 2>/dev/null")
                    // grep -q prints nothing, so the exit code is the main signal; the output
                    // checks also accept any text that mentions raspberry or bcm, in any case.
                    code == 0 || out.contains("raspberry", true) || out.contains("bcm", true)
                }
            }.getOrDefault(false)
    }
}
