package ru.garnonor.rpisetup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garnonor.rpisetup.control.ControlClient

/**
 * Sends one control command and records the reply in the model on the main thread. On success it
 * also caches the short replies, the IP list and the MAC. It always returns the task status to
 * IDLE.
 */
suspend fun sendControlCommandResult(model: AppViewModel, host: String, port: Int, trimmed: String) {
    val result = runCatching {
        // The ips and mac commands get a 65000 ms timeout; every other command gets 5000 ms.
        ControlClient.sendCommand(host, port, trimmed, timeoutMs = if (trimmed.startsWith("ips") || trimmed.startsWith("mac")) 65000 else 5000)
    }
    // On failure the exception message, or its toString, is used, so the log always gets text.
    val reply = result.fold({ it }, { it.message ?: it.toString() })
    withContext(Dispatchers.Main) {
        model.log.multiline(reply, prefix = "  ")
        model.ctlLastReply = reply
        // A reply such as "ERROR: busy" counts as a failure even when delivery succeeded.
        val ok = result.isSuccess && !reply.contains("ошибка", ignoreCase = true) && !reply.startsWith("ERROR") && !reply.contains("неизвестная команда", ignoreCase = true)
        if (ok) {
            // успешно: помним короткие ответы и обновляем список/MAC
            if (trimmed == "remote") model.ctlRemote = reply.trim()
            if (trimmed == "local") model.ctlLocal = reply.trim()
            if (trimmed == "mcast") model.ctlMcast = reply.trim()
            if (trimmed.startsWith("ips")) {
                val ips = Regex("""(?:\d{1,3}\.){3}\d{1,3}/\d{1,2}""").findAll(reply).map { it.value }.toList()
                if (ips.isNotEmpty()) model.ctlIps = ips.joinToString(" ")
            }
            if (trimmed.startsWith("mac")) {
                Regex("""(?i)(?:[0-9a-f]{2}:){5}[0-9a-f]{2}""").find(reply)?.let { model.ctlMac = it.value }
            }
        }
        model.taskStatus = TaskStatus.IDLE
    }
}
