/*
 * Adds a new /24 LAN behind a board that already runs WireGuard with virtual addresses. It reads
 * the board's wg0.conf over SSH to find the forwarded LAN device, the address 10.0.group.node and
 * the existing NETMAP pairs, and infers the addressing scheme from those pairs. From that it
 * derives the new virtual subnet and checks the server's peers for conflicts. Every check runs
 * before the first upload, so a rejected request changes neither host. It then runs the uploaded
 * scripts on the board and re-registers the peer on the server with the full allowed list.
 */
package ru.garnonor.rpisetup.deploy

import ru.garnonor.rpisetup.core.AppSettings
import ru.garnonor.rpisetup.core.LogBuffer
import ru.garnonor.rpisetup.core.ScriptRepository
import ru.garnonor.rpisetup.core.VirtualNs
import ru.garnonor.rpisetup.ssh.SshClient
import ru.garnonor.rpisetup.vpn.Addressing

/** Добавление новой локальной сети: NETMAP на плате, разрешённые адреса пира на сервере, адреса интерфейса LAN. */
object SubnetDeploy {
    private fun cidrRange(s: String): Pair<Long, Long>? {
        val p = s.trim().split('/'); if (p.size != 2) return null
        val prefix = p[1].toIntOrNull() ?: return null
        val ip = p[0].split('.').map { it.toLongOrNull() }
        if (prefix !in 0..32 || ip.size != 4 || ip.any { it == null || it !in 0..255 }) return null
        val addr = ip.fold(0L) { a, b -> (a shl 8) or b!! }
        // Prefix 0 is handled apart because a 32-bit shift is not wanted. The final mask clears
        // the bits that the Long shift pushes above bit 31.
        val mask = (if (prefix == 0) 0L else 0xFFFF_FFFFL shl (32 - prefix)) and 0xFFFF_FFFFL
        val net = addr and mask; return net to (net or (mask xor 0xFFFF_FFFFL))
    }

    /** Пересечение CIDR-подсетей; невалидные адреса не пересекаются ни с чем. */
    fun overlaps(a: String, b: String): Boolean {
        val x = cidrRange(a) ?: return false
        val y = cidrRange(b) ?: return false
        // Two inclusive ranges intersect when each one starts no later than the other ends.
        return x.first <= y.second && y.first <= x.second
    }

    /**
     * Keeps only lines with exactly two space-separated CIDR-shaped tokens, and drops duplicate
     * pairs.
     */
    fun pairs(text: String): List<Pair<String, String>> = text.lines().mapNotNull { l ->
        val p = l.trim().split(' '); if (p.size == 2 && p.all { it.matches(Regex("[0-9.]+/[0-9]+")) }) p[0] to p[1] else null
    }.distinct()

    /**
     * Returns the single scheme that every pair fits, or null if none or several fit. With an
     * empty list every scheme fits, so the result is non-null only when there is one entry.
     */
    fun scheme(pairs: List<Pair<String, String>>, group: Int, node: Int): VirtualNs? =
        VirtualNs.entries.filter { ns -> pairs.all { (v, r) -> if (ns == VirtualNs.GROUP_NODE) v.startsWith("192.$group.") && (v.split('.')[2].toIntOrNull() ?: -1) >= node else Addressing.virtualSubnet(ns, group, node, r, 0) == v } }.singleOrNull()

    fun add(pi: SshClient, server: SshClient, settings: AppSettings, scripts: ScriptRepository, real: String, log: LogBuffer) {
        val ip = real.removeSuffix("/24").split('.').map { it.toIntOrNull() }
        require(real.endsWith("/24") && ip.size == 4 && ip.none { it == null || it !in 0..255 }) { "" }
        require(ip.last() == 0) { "" }
        val config = DeploymentSupport.checked(pi, "cat /etc/wireguard/wg0.conf", true)
        // The LAN device is taken from the first PostUp rule that forwards out of wg0.
        val eth = Regex("""(?m)^PostUp.*?-A FORWARD -i wg0 -o ([a-zA-Z0-9_-]+)""").find(config)?.groupValues
            ?: error("")
        val device = eth[1]
        // Rejects the device that carries the default route, so the internet uplink is never
        // renumbered.
        require(!Regex("""\bdev\s+${Regex.escape(device)}""").containsMatchIn(DeploymentSupport.checked(pi, "ip route show default"))) { "$device используется для интернета" }
        val address = Regex("""(?m)^Address\s*=\s*(10\.0\.([0-9]+)\.([0-9]+))/""").find(config)
            ?: error("Добавление NETMAP доступно только в режиме виртуальных IP")
        val routerAddress = address.groupValues[1]; val group = address.groupValues[2].toInt(); val node = address.groupValues[3].toInt()
        val pairs = Regex("""PREROUTING -i wg0 -d +([0-9./]+) -j NETMAP --to +([0-9./]+)""").findAll(config).map { it.groupValues[1] to it.groupValues[2] }.distinct().toList()
        require(pairs.none { it.second == real }) { "Подсеть уже настроена" }
        val ns = scheme(pairs, group, node) ?: error("Схема неоднозначна; ничего не изменено")
        val nodeCount = if (ns == VirtualNs.GROUP_NODE) pairs.maxOf { it.first.split('.')[2].toInt() } - node + 1 else pairs.size
        val logical = Addressing.virtualSubnet(ns, group, node, real, nodeCount) ?: error("")
        val client = DeploymentSupport.checked(pi, "cat /etc/wireguard/client_public.key", true).trim()
        require(client.matches(Regex("[A-Za-z0-9+/]{43}="))) { "Не прочитан ключ платы" }
        // A server line for any other key whose allowed IPs overlap the new virtual subnet or the
        // board's LAN /32 blocks the change.
        DeploymentSupport.checked(server, "wg show wg0 allowed-ips", true).lines().any { !it.startsWith(client) && it.substringAfter('\t', "").split(',', ' ').any { r -> overlaps(r, logical) || overlaps(r, selfAddress(real, node)) } }
            .let { require(!it) { "Виртуальная подсеть или адрес LAN занят другой бумагой; ничего не изменено" } }

        val add = pi.pathFor(settings.remote.digitalPaper) + "/bash/add_lan_subnet.sh"
        pi.uploadFile(scripts.directory("DigitalGarnonor/bash/add_lan_subnet.sh"), add)
        val ownNetwork = selfAddress(real, node).substringBefore('/') + "/24"
        log.info("$logical$real${device}, адрес платы $ownNetwork")
        log.multiline(DeploymentSupport.checked(pi, "bash ${DeploymentSupport.q(add)} ${DeploymentSupport.q(device)} ${DeploymentSupport.q(real)} ${DeploymentSupport.q(logical)} ${DeploymentSupport.q(ownNetwork)}", true))
        // Re-reads the device's global IPv4 addresses after the script has run, so they can be
        // passed to set_lan_ips.sh.
        val addresses = DeploymentSupport.checked(pi, "ip -4 -o addr show dev ${DeploymentSupport.q(device)} scope global | awk '{print $4}'").lines().map(String::trim).filter { it.matches(Regex("""[0-9./]+""")) }
        val setLanIps = pi.pathFor(settings.remote.digitalPaper) + "/bash/set_lan_ips.sh"
        pi.uploadFile(scripts.directory("DigitalGarnonor/bash/set_lan_ips.sh"), setLanIps)
        DeploymentSupport.checked(pi, "bash ${DeploymentSupport.q(setLanIps)} ${DeploymentSupport.q(device)} ${addresses.joinToString(" ") { DeploymentSupport.q(it) }}", true)

        // The allowed list is rebuilt in full: router /32, each LAN address as /32, the existing
        // virtual subnets, then the new one, with duplicates removed.
        val allowed = (listOf("$routerAddress/32") + addresses.map { it.substringBefore('/') + "/32" } + pairs.map { it.first } + logical).distinct().joinToString(",")
        log.multiline(DeploymentSupport.checked(server, "bash /etc/wireguard/add-peer.sh ${DeploymentSupport.q(client)} ${DeploymentSupport.q(allowed)} ${DeploymentSupport.q(routerAddress + " (подсеть добавлена)")}", true))
        log.info("Готово. Доступ к устройствам: ${logical.substringBeforeLast('.')}.*")
    }

    private fun selfAddress(real: String, node: Int) = real.substringBeforeLast('.') + ".$node/32"
}
