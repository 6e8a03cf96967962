package ru.garnonor.rpisetup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garnonor.rpisetup.control.ControlClient
import ru.garnonor.rpisetup.control.PortPairs

// Asks the device for its port pairs; the results and the final idle status are applied on the
// main thread.
internal suspend fun AppViewModel.readPortPairs(host: String, port: Int) {
    try {
        val reply = ControlClient.sendCommand(host, port, "ports")
        val pairs = PortPairs.parsePortsReply(reply)
        // A send or parse failure skips this block, so the previously shown pairs stay.
        withContext(Dispatchers.Main) {
            ctlPairs.clear()
            ctlPairs.addAll(pairs)
            ctlPairsRemote = pairs
            ctlPairsError = null
            log.info("С малинки прочитано пар портов: ${pairs.size} (${pairs.joinToString(" ")})")
        }
    } catch (e: Exception) {
        log.error(e.message ?: e.toString())
    } finally {
        // Runs after success and failure alike, so the status always returns to IDLE.
        withContext(Dispatchers.Main) {
            taskStatus = TaskStatus.IDLE
        }
    }
}
