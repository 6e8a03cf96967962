/*
 * Opens an SSH session checked against host keys from pulse, runs block on the connected client,
 * then closes it; any exception is logged rather than rethrown.
 */
package ru.garnonor.rpisetup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garnonor.rpisetup.ssh.SshClient

internal suspend fun AppViewModel.withSshBody(
	host: String,
	port: Int,
	user: String,
	password: String,
	block: (SshClient) -> Unit,
) {
	try {
		val keys = pulse.deviceKeys(host, port)
		SshClient(host, port, user, password, hostKeys = keys).use { ssh ->
			ssh.connect()
			block(ssh)
		}
	} catch (e: Exception) {
		log.error(e.message ?: e.toString())
	} finally {
		// Runs after success or failure alike, switched to the main dispatcher so finishSshTask
		// always runs there.
		withContext(Dispatchers.Main) { finishSshTask() }
	}
}
