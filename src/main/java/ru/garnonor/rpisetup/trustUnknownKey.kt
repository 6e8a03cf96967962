/*
 * Splits the key's endpoint into host and port, then trusts the key for them.
 */
package ru.garnonor.rpisetup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.garnonor.rpisetup.ssh.UnknownDeviceKey

suspend fun PulseController.trustUnknownKey(key: UnknownDeviceKey) {
    val port = key.endpoint.substringAfterLast(':').toInt()
    installer.hostKeys(key.endpoint.substringBeforeLast(':'), port).trust(key)
    withContext(Dispatchers.Main) { markKeyTrusted() }
}
