/*
 * Sends text commands to a control channel over UDP and returns each reply as a string.
 * sendSequence calls sendCommand once per command, in order, and reports progress through a
 * callback. QUICK_COMMANDS pairs button captions with the command strings they send, and
 * needsConfirmation flags reboot commands. Each call opens and closes its own socket, so calls
 * share no state.
 */
package ru.garnonor.rpisetup.control

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * Клиент управляющего канала main.py (UDP).
 */
object ControlClient {

    /** Быстрые команды: подпись кнопки и отправляемая команда. */
    val QUICK_COMMANDS: List<Pair<String, String>> = listOf(
        "Статус" to "status",
        "Порты" to "ports",
        "Версия скрипта" to "version",
        "Интерфейсы" to "ifaces",
        "Реле ВКЛ" to "relay on",
        "Реле ВЫКЛ" to "relay off",
        "Пауза" to "pause",
        "Продолжить" to "resume",
        "Сохранить настройки" to "save",
        "Перезапуск скрипта" to "restart",
        "Пути" to "paths",
    )

    /** Перезагрузка требует подтверждения. */
    fun needsConfirmation(command: String): Boolean {
        // After trimming and lowercasing, " Reboot now" matches through the "reboot " prefix,
        // while "rebooted" does not.
        val c = command.trim().lowercase()
        return c == "reboot" || c.startsWith("reboot ")
    }

    /**
     * Одна команда → одна строка ответа. Бросает понятный RuntimeException,
     * если ответа нет (таймаут — обычно main.py не запущен или порт закрыт).
     */
    fun sendCommand(host: String, port: Int, command: String, timeoutMs: Int = 3000): String {
        val cmd = command.trim()
        // These checks throw IllegalArgumentException before any name lookup or socket is created.
        require(cmd.isNotEmpty()) { "Пустая команда" }
        require(host.isNotBlank()) { "Не указан адрес малинки" }
        require(port in 1..65535) { "Неверный порт управления" }

        val address = InetAddress.getByName(host.trim())
        DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMs
            // A connected socket accepts datagrams only from this address and port.
            socket.connect(address, port)
            val payload = cmd.toByteArray(Charsets.UTF_8)
            // The socket is already open here, but use closes it if this check throws.
            require(payload.size <= 65_000) { "Команда слишком длинная" }
            socket.send(DatagramPacket(payload, payload.size, address, port))

            // This buffer is large enough for any single UDP datagram, so a reply is never cut
            // short.
            val buf = ByteArray(65_536)
            val reply = DatagramPacket(buf, buf.size)
            try {
                // Waits at most timeoutMs and reads only the first reply datagram.
                socket.receive(reply)
            } catch (e: SocketTimeoutException) {
                throw IllegalStateException(
                    "Нет ответа от $host:$port за $timeoutMs мс. " +
                        "Запущен ли main.py на малинке и открыт ли UDP-порт $port?"
                )
            }
            // Only reply.length bytes are decoded, and trailing whitespace such as a newline is
            // dropped.
            return String(reply.data, 0, reply.length, Charsets.UTF_8).trimEnd()
        }
    }

    /**
     * Несколько команд подряд, каждая отдельным запросом; возвращает ответы,
     * объединённые через перевод строки.
     */
    fun sendSequence(
        host: String,
        port: Int,
        commands: List<String>,
        timeoutMs: Int = 5000,
        onStep: (index: Int, total: Int, reply: String) -> Unit,
    ): String {
        val replies = ArrayList<String>()
        for ((i, cmd) in commands.withIndex()) {
            // A failure here propagates and stops the loop, so replies already collected are not
            // returned.
            val reply = sendCommand(host, port, cmd, timeoutMs)
            // The index starts at 1, so for three commands the callback gets (1,3), (2,3), then
            // (3,3).
            onStep(i + 1, commands.size, reply)
            replies.add(reply)
        }
        // An empty command list yields an empty string.
        return replies.joinToString("\n")
    }
}
