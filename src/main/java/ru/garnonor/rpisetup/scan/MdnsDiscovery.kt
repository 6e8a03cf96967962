/*
 * Finds devices on the local network by browsing mDNS for SSH and SFTP-over-SSH services and
 * resolving each one to an IPv4 address and port. One listener is started per service type, and
 * resolved results collect from NSD callbacks into a shared synchronized list. After a fixed wait
 * every started listener is stopped and a snapshot of the list is returned. The result is empty
 * when NSD is unavailable or no discovery could start.
 */
package ru.garnonor.rpisetup.scan

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.Inet4Address
import java.util.Collections
import kotlinx.coroutines.delay
import ru.garnonor.rpisetup.core.LogBuffer

/** Поиск устройств в Wi-Fi через mDNS по объявленным SSH-службам. */
class MdnsDiscovery(private val context: Context) {

    private val serviceTypes = listOf("_ssh._tcp.", "_sftp-ssh._tcp.")

    suspend fun discover(timeoutMs: Long = 4_000, log: LogBuffer? = null): List<Found> {
        val nsd = runCatching {
            context.getSystemService(Context.NSD_SERVICE) as NsdManager
        }.getOrNull() ?: return emptyList()
        // NSD callbacks fill this list off the calling coroutine, and entries are skipped by IP,
        // so a device advertising both types is usually listed once.
        val found = Collections.synchronizedList(mutableListOf<Found>())

        val listeners = serviceTypes.mapNotNull { type ->
            val l = object : NsdManager.DiscoveryListener {
                override fun onServiceFound(service: NsdServiceInfo) {
                    runCatching {
                        nsd.resolveService(service, object : NsdManager.ResolveListener {
                            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}
                            override fun onServiceResolved(info: NsdServiceInfo) {
                                // Hosts resolving only to IPv6 are ignored, and a missing service
                                // name falls back to the address.
                                val addr = (info.host as? Inet4Address)?.hostAddress ?: return
                                if (found.none { it.ip == addr }) {
                                    found += Found(addr, info.port, info.serviceName ?: addr)
                                }
                            }
                        })
                    }
                }
                override fun onServiceLost(service: NsdServiceInfo) {}
                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
            }
            try {
                // A type whose discovery start throws is dropped, so only listeners that actually
                // started are stopped later.
                nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, l); type to l
            } catch (e: Throwable) { null }
        }
        if (listeners.isEmpty()) return emptyList()

        // Results are only what resolved within timeoutMs. Listeners are stopped afterwards, also
        // when the caller is cancelled while waiting.
        try {
            delay(timeoutMs)
        } finally {
            // runCatching keeps one failed stop from skipping the remaining listeners.
            listeners.forEach { (_, l) -> runCatching { nsd.stopServiceDiscovery(l) } }
        }
        // The copy is taken after listeners are stopped, so late callbacks cannot change the
        // returned list.
        val list = found.toList()
        if (list.isNotEmpty()) {
            log?.info("Устройства объявили о себе сами: " + list.joinToString(", ") { "${it.name} (${it.ip})" })
        }
        return list
    }

    data class Found(val ip: String, val port: Int, val name: String)
}
