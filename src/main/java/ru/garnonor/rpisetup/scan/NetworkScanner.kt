/*
 * Finds hosts that answer with an SSH identification line on the local private networks and on
 * user-listed targets, and can optionally confirm Raspberry Pi hosts by logging in. scan gets its
 * address list from collectCandidates, which sweeps each interface's block nearest-first through
 * sweepAround and appends targets expanded by parseTargets. It then runs probeSshPort on every
 * address and port pair in awaited batches on a capped IO dispatcher, keeps one hit per IP, and
 * sorts by rank. Worker coroutines share a synchronized hit list, atomic progress counters and a
 * found-Pi flag that stops the scan early. Companion helpers convert between dotted IPv4 text and
 * unsigned 32-bit longs.
 */
package ru.garnonor.rpisetup.scan

import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.garnonor.rpisetup.core.LogBuffer
import ru.garnonor.rpisetup.ssh.SshClient

/**
 * Parallel SSH discovery across local subnets.
 * Uses a raw TCP probe + SSH banner read on every candidate port.
 */
class NetworkScanner {

    suspend fun scan(
        options: ScanOptions,
        log: LogBuffer,
        onHit: (ScanHit) -> Unit
    ): List<ScanHit> = coroutineScope {
        // Out-of-range ports are dropped, duplicates removed and the rest sorted, with 22 as the
        // fallback when nothing is left; for example [2222, 22, 0, 22] becomes [22, 2222].
        val portList = options.ports
            .filter { it in 1..65535 }
            .distinct()
            .sorted()
            .ifEmpty { listOf(22) }

        log.info("Поиск SSH на портах: ${portList.joinToString(", ")}")

        val candidates = collectCandidates(options.sweepSubnets, options.extraTargets, log)
        if (candidates.isEmpty()) {
            log.error("Не найдено ни одного адреса для проверки")
            return@coroutineScope emptyList()
        }

        // Jobs are port-major: every candidate is tried on the lowest port before any on the next,
        // and candidates keep their nearest-first order.
        val jobs = ArrayList<Pair<String, Int>>()
        for (port in portList) {
            for (ip in candidates) jobs.add(ip to port)
        }

        val totalChecks = jobs.size
        log.info(
            "Проверка ${candidates.size} адресов × ${portList.size} порт(ов) = $totalChecks проверок"
        )

        val concurrency = options.concurrency.coerceIn(8, 256)
        // Worst case, with every probe waiting the full timeout: 4096 checks at concurrency 64 and
        // a 1500 ms timeout give 4096 / 64 × 1.5 = 96 s, so the notice is logged.
        val estimateSec = totalChecks.toDouble() / concurrency * (options.connectTimeoutMs / 1000.0)
        if (estimateSec > 20.0) {
            log.info(
                "Это займёт примерно ${estimateSec.toInt()}$concurrency потоков). " +
                    "Находки появляются по ходу — можно подключаться, не дожидаясь конца."
            )
        }

        // Workers on different IO threads add to this list, so it must be synchronized.
        val hits = Collections.synchronizedList(ArrayList<ScanHit>())
        val done = AtomicInteger(0)
        val lastReported = AtomicInteger(0)
        val foundPi = AtomicBoolean(false)
        // At most `concurrency` blocking socket probes run at once, whatever the size of the
        // batch.
        val dispatcher = Dispatchers.IO.limitedParallelism(concurrency)

        // Jobs are launched in batches of four times the concurrency.
        for (chunk in jobs.chunked(concurrency * 4)) {
            // The early stop is checked only between batches, so a batch that is already running
            // still finishes.
            if (foundPi.get() && options.stopOnFirstPi) break
            ensureActive()
            // This inner scope waits for every job in the batch. That caps the number of live
            // coroutines and makes the stop check above see the flag.
            coroutineScope {
                for ((ip, port) in chunk) {
                    launch(dispatcher) {
                        // Queued jobs in the current batch return without probing once a Pi has
                        // been found.
                        if (foundPi.get() && options.stopOnFirstPi) return@launch
                        val banner = probeSshPort(ip, port, options.connectTimeoutMs)
                        if (banner != null) {
                            val hit = ScanHit(
                                ip = ip,
                                port = port,
                                banner = banner,
                                likelyPi = bannerLooksLikePi(banner)
                            )
                            hits.add(hit)
                            log.info("SSH отвечает: ${hit.description()}${if (hit.likelyPi) "  [похоже на малинку]" else ""}")
                            // Reported right away, before the scan finishes.
                            onHit(hit)
                            // The flag is set only when stopOnFirstPi is on, and compareAndSet
                            // makes sure just one worker logs the stop message.
                            if (hit.likelyPi && options.stopOnFirstPi &&
                                foundPi.compareAndSet(false, true)
                            ) {
                                log.info("Малинка найдена — остаток сети не досматриваем")
                            }
                        }
                        val d = done.incrementAndGet()
                        // Progress is logged each time the count passes the last reported value by
                        // 500, for example at 500 and then at 1000.
                        if (d >= lastReported.get() + 500) {
                            lastReported.set(d)
                            log.info("Проверено $d/$totalChecks...")
                        }
                    }
                }
            }
        }

        val unique = hits.sortedWith(compareBy({ it.ip }, { it.port }))
            .distinctBy { it.ip }
        log.info("Хостов с открытым SSH: ${unique.size}")

        // Opt-in: promote a host to "looks like a Raspberry Pi" by logging in over SSH.
        val result = if (options.deepProbe && !foundPi.get()) {
            log.info("Проверка входом по SSH (какие из хостов — Raspberry Pi)...")
            withContext(Dispatchers.IO) {
                // Hosts already flagged from their banner are not logged into. For the others,
                // each login runs one after another, and the hit is replaced with a copy only if
                // probePi returns true.
                unique.map { hit ->
                    if (!hit.likelyPi && SshClient.probePi(
                            hit.ip, hit.port, options.username, options.password, options.hostKeys(hit.ip, hit.port)
                        )
                    ) {
                        log.info("Подтверждена Raspberry Pi: ${hit.address()}")
                        hit.copy(likelyPi = true)
                    } else {
                        hit
                    }
                }
            }
        } else {
            unique
        }

        result.sortedBy { it.rank() }
    }

    /**
     * Connects to a TCP port and reads an SSH identification line (`SSH-2.0-...`).
     * Returns null if the port is closed or doesn't speak SSH within [timeoutMs].
     */
    internal fun probeSshPort(ip: String, port: Int, timeoutMs: Int): String? = try {
        // `use` closes the socket on every path. Any exception, such as a refused connection or a
        // timeout, turns into the null at the catch.
        Socket().use { socket ->
            socket.connect(InetSocketAddress(ip, port), timeoutMs)
            // Set after connecting, so each read call blocks for at most timeoutMs. A slow server
            // can therefore take several timeouts in total.
            socket.soTimeout = timeoutMs
            val input = socket.getInputStream()
            val magic = ByteArray(4)
            var read = 0
            // A single read may return fewer than four bytes, so reading repeats until four bytes
            // arrive or the stream ends.
            while (read < 4) {
                val n = input.read(magic, read, 4 - read)
                if (n < 0) break
                read += n
            }
            // The first four bytes must be exactly "SSH-", so a server that sends any other line
            // first gives null.
            if (read < 4 || String(magic, Charsets.US_ASCII) != "SSH-") {
                null
            } else {
                // The rest of the line is read one byte at a time up to 200 characters or a
                // newline, with CR dropped. For example, "SSH-2.0-OpenSSH_9.2p1 Debian-2\r\n"
                // gives "SSH-2.0-OpenSSH_9.2p1 Debian-2".
                val line = StringBuilder()
                while (line.length < 200) {
                    val c = input.read()
                    if (c < 0 || c == '\n'.code) break
                    if (c != '\r'.code) line.append(c.toChar())
                }
                ("SSH-$line").trim()
            }
        }
    } catch (e: Exception) {
        null
    }

    /**
     * For every private IPv4 on every active, non-loopback interface, sweeps the attached
     * network nearest-first from the device, at most [MAX_SWEEP] addresses per network.
     * Interfaces whose prefix is shorter than [MIN_PREFIX] are skipped, and our own
     * addresses are never included. Targets from the settings are appended.
     */
    internal fun collectCandidates(
        sweepSubnets: Boolean,
        extraTargets: String,
        log: LogBuffer
    ): List<String> {
        // Insertion order keeps the nearest-first sweep order, and the set drops addresses
        // repeated across interfaces or targets.
        val ordered = LinkedHashSet<String>()
        // Gathered from every interface, whether up or down and whether private or not, so no
        // address of this device is ever probed.
        val ownAddresses = HashSet<String>()

        // If the interfaces cannot be listed, only the targets from the settings remain.
        val interfaces = runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
        }.getOrDefault(emptyList())

        for (nic in interfaces) {
            for (ia in nic.interfaceAddresses) {
                val ipv4 = ia.address as? Inet4Address ?: continue
                if (ipv4.isLoopbackAddress) continue
                ipv4.hostAddress?.let { ownAddresses.add(it) }
            }
        }

        if (sweepSubnets) {
            var swept = 0
            for (nic in interfaces) {
                // An interface whose isUp throws is treated as down.
                if (runCatching { nic.isUp }.getOrDefault(false).not()) continue
                for (ia in nic.interfaceAddresses) {
                    val ipv4 = ia.address as? Inet4Address ?: continue
                    if (ipv4.isLoopbackAddress || !isPrivate(ipv4)) continue

                    val prefix = ia.networkPrefixLength.toInt().coerceIn(0, 32)
                    if (prefix < MIN_PREFIX) {
                        log.info(
                            "Интерфейс ${nic.name} (/$prefix) пропущен — это не локальная сеть"
                        )
                        continue
                    }

                    val self = ipToLong(ipv4.hostAddress ?: continue)
                    val network = (if (prefix == 0) 0L else (-1L shl (32 - prefix)) and 0xFFFFFFFFL) and self
                    val size = 1L shl (32 - prefix)

                    // A /16 has 65536 addresses, which is more than MAX_SWEEP, so only the 4096
                    // addresses nearest the device are taken.
                    val added = if (size > MAX_SWEEP) {
                        log.info(
                            "${nic.name}$prefix$size адресов; обходим ближние 4096"
                        )
                        sweepAround(self, network, size, ownAddresses, ordered, MAX_SWEEP)
                    } else {
                        sweepAround(self, network, size, ownAddresses, ordered, size)
                    }
                    // Only addresses that were newly added count, so a block already swept through
                    // another interface adds 0.
                    swept += added
                    log.info(
                        "Своя сеть ${nic.name}: ${longToIp(network)}/$prefix, " +
                            "адресов $added"
                    )
                }
            }
            if (swept > 0) {
                log.info("Адресов к проверке: $swept")
            }
        }

        var extraAdded = 0
        for (ip in parseTargets(extraTargets)) {
            // Targets equal to this device's own addresses are skipped, and duplicates are not
            // counted.
            if (ip in ownAddresses) continue
            if (ordered.add(ip)) extraAdded++
        }
        if (extraAdded > 0) {
            log.info("Подсети из настроек: $extraAdded адресов")
        }

        return ordered.toList()
    }

    /**
     * Adds up to [limit] host addresses spreading outward from the device, nearest first.
     * Operates on unsigned 32-bit longs; treats the prefix as the contiguous block.
     */
    private fun sweepAround(
        self: Long,
        network: Long,
        size: Long,
        own: Set<String>,
        ordered: LinkedHashSet<String>,
        limit: Long
    ): Int {
        // The device's offset inside the block is the centre of the outward sweep.
        val selfOffset = self - network
        var added = 0
        var step = 0L
        while (step < size && added < limit) {
            for (sign in intArrayOf(0, 1)) { // 0 = self+step, 1 = self-step
                if (step == 0L && sign == 1) continue
                val offset = if (sign == 0) selfOffset + step else selfOffset - step
                if (offset < 0 || offset >= size) continue
                val ip = network + offset
                val lastOctet = (ip and 0xFF).toInt()
                if (lastOctet == 0 || lastOctet == 255) continue // network / broadcast
                val text = longToIp(ip)
                if (text in own) continue
                // The break leaves only the sign loop; the while condition then ends the sweep.
                if (ordered.add(text)) {
                    added++
                    if (added >= limit) break
                }
            }
            step++
        }
        return added
    }

    companion object {
        /** Most addresses swept around the device on one network. */
        const val MAX_SWEEP = 4096L

        /** Interfaces and target subnets with a shorter prefix are not expanded. */
        const val MIN_PREFIX = 16

        /**
         * The check is a case-insensitive substring match, so any banner mentioning Debian counts.
         */
        fun bannerLooksLikePi(banner: String): Boolean {
            val b = banner.lowercase()
            return "raspbian" in b || "debian" in b || "raspberry" in b
        }

        /**
         * For "SSH-2.0-OpenSSH_9.2", the text after the version is "OpenSSH_9.2", which gives
         * true. For "SSH-2.0-" or a banner with no dash after the version, it is empty and gives
         * false.
         */
        fun bannerHasSoftware(banner: String): Boolean {
            val rest = banner.trim().removePrefix("SSH-").substringAfter('-', "").trim()
            return rest.length >= 3
        }

        /**
         * Entries may be separated by commas, spaces, tabs or newlines. Bare IPv4 addresses are
         * kept as they are, and CIDR blocks with prefix 16 to 32 are expanded. Anything malformed
         * is dropped without a message, and repeated addresses stay in the output.
         */
        fun parseTargets(text: String): List<String> {
            val out = ArrayList<String>()
            for (raw in text.split(',', ' ', '\n', '\r', '\t')) {
                val t = raw.trim()
                if (t.isEmpty()) continue
                val slash = t.indexOf('/')
                if (slash < 0) {
                    if (isIpv4(t)) out.add(t)
                    continue
                }
                val base = t.substring(0, slash).trim()
                val prefix = t.substring(slash + 1).trim().toIntOrNull() ?: continue
                if (prefix !in MIN_PREFIX..32 || !isIpv4(base)) continue
                val start = ipToLong(base) and (if (prefix == 0) 0L else (-1L shl (32 - prefix)) and 0xFFFFFFFFL)
                val size = 1L shl (32 - prefix)
                var offset = 0L
                while (offset < size) {
                    val ip = start + offset
                    val lastOctet = (ip and 0xFF).toInt()
                    val isNet = prefix <= 30 && (lastOctet == 0 || lastOctet == 255)
                    if (!isNet) out.add(longToIp(ip))
                    offset++
                }
            }
            return out
        }

        fun isPrivate(ip: Inet4Address): Boolean {
            // Java address bytes are signed, so they are masked to the range 0 to 255 before
            // comparing.
            val b = ip.address.map { it.toInt() and 0xFF }
            return when {
                b[0] == 10 -> true
                b[0] == 172 && b[1] in 16..31 -> true
                b[0] == 192 && b[1] == 168 -> true
                else -> false
            }
        }

        fun isIpv4(value: String): Boolean {
            val parts = value.split('.')
            return parts.size == 4 && parts.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true }
        }

        fun ipToLong(ip: String): Long {
            val parts = ip.split('.').map { it.toLong() }
            return (parts[0] shl 24) or (parts[1] shl 16) or (parts[2] shl 8) or parts[3]
        }

        /**
         * The inverse of ipToLong; masking each octet with 0xFF ignores any bits above 32.
         */
        fun longToIp(value: Long): String =
            "${(value shr 24) and 0xFF}.${(value shr 16) and 0xFF}." +
                "${(value shr 8) and 0xFF}.${value and 0xFF}"
    }
}
