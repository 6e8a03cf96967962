package ru.garnonor.rpisetup

import ru.garnonor.rpisetup.control.ControlClient
import ru.garnonor.rpisetup.control.PortPairs

/**
 * Runs the pre-built control [commands] against [host]:[port], optionally sends `save`,
 * re-reads remote pairs and applies them. Exceptions go to the log; in every case
 * [setTaskStatusIdle] clears [AppViewModel.taskStatus] afterwards.
 */
internal suspend fun applyPortPairs(
    host: String,
    port: Int,
    commands: List<String>,
    saveAfter: Boolean,
    model: AppViewModel,
) {
    try {
        var reply = ControlClient.sendSequence(host, port, commands) { i, n, line ->
            model.log.info("  [$i/$n] ${line.trim()}")
        }
        if (saveAfter) {
            // A failed save is only logged; the ports re-read still runs, and the reply keeps the
            // sequence output.
            runCatching { ControlClient.sendCommand(host, port, "save") }
                .onSuccess { reply += "\n${it.trim()}" }
                .onFailure { model.log.error("save: ${it.message}") }
        }
        // The pairs shown afterwards come from the device's own ports reply, not from the commands
        // sent.
        val afterLine = ControlClient.sendCommand(host, port, "ports")
        applyPortPairsUpdate(model, PortPairs.parsePortsReply(afterLine), reply)
    } catch (t: Exception) {
        // Falls back to toString when the exception has no message.
        model.log.error(t.message ?: t.toString())
    } finally {
        setTaskStatusIdle(model)
    }
}
