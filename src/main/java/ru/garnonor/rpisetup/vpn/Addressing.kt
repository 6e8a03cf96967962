package ru.garnonor.rpisetup.vpn

import ru.garnonor.rpisetup.core.VirtualNs
import ru.garnonor.rpisetup.core.VpnMode

/**
 * Распределение адресов сетевого стенда.
 *
 * Виртуальная подсеть узла вида «192.X.Y.0/24» вычисляется из группы, номера
 * узла и 3-го октета его реальной подсети по выбранной схеме ([VirtualNs]).
 * Схема не выбирается автоматически: [detectScheme] лишь проверяет, какая из
 * схем фактически совпадает с известными парами подсетей.
 */
object Addressing {

    /**
     * Виртуальная подсеть вида `192.X.Y.0/24` для узла и его реальной подсети.
     * Если у реальной подсети нет 3-го октета или X/Y выходят за 0..255 — null.
     *
     * `index` — порядковый номер подсети узла (0,1,…); влияет только на схему
     * [VirtualNs.GROUP_NODE].
     */
    fun virtualSubnet(scheme: VirtualNs, group: Int, node: Int, real: String, index: Int = 0): String? {
        val c = thirdOctet(real) ?: return null
        val (x, y) = when (scheme) {
            VirtualNs.GROUP -> group to c
            VirtualNs.NODE -> node to c
            // Only this scheme uses index: node 5, index 2 gives 192.<group>.7.0/24, so several
            // real subnets get consecutive virtual ones.
            VirtualNs.GROUP_NODE -> group to (node + index)
            // group + c can pass 255 even when both are valid, e.g. group 2, c 254 gives x = 256,
            // so the check below returns null.
            VirtualNs.GROUP_NODE_SUBNET -> (group + c) to node
        }
        // A negative octet such as "-1" parses as an Int and is rejected here.
        if (x !in 0..255 || y !in 0..255) return null
        return "192.$x.$y.0/24"
    }

    /**
     * Определяет схему адресации по фактическому совпадению всех пар подсетей.
     *
     * @return единственную подходящую схему или null, если пар нет, ни одна
     *         схема не подошла или подошло несколько.
     */
    fun detectScheme(pairs: List<SubnetPair>, group: Int, node: Int): VirtualNs? {
        // all() is true on an empty list, so every scheme would pass.
        if (pairs.isEmpty()) return null
        // When group equals node, GROUP and NODE produce the same subnet, both pass, and
        // singleOrNull yields null.
        return VirtualNs.entries
            .filter { scheme -> pairs.all { pair -> fits(scheme, group, node, pair) } }
            .singleOrNull()
    }

    /** Совпадает ли одна пара с выбранной схемой. */
    private fun fits(scheme: VirtualNs, group: Int, node: Int, pair: SubnetPair): Boolean {
        if (scheme == VirtualNs.GROUP_NODE) {
            // Индекс подсети по паре неизвестен, поэтому проверяем только
            // сигнатуру 192.G.K… с K >= node.
            val parts = pair.virtual.split(".")
            if (parts.size < 3) return false
            val third = parts[2].toIntOrNull() ?: return false
            // third >= node holds because index is never negative; group is compared as text, so
            // "02" does not match 2.
            return parts[0] == "192" && parts[1] == group.toString() && third >= node
        }
        // Для остальных схем виртуальная подсеть однозначно выводится из реальной.
        val expected = virtualSubnet(scheme, group, node, pair.real, index = 0)
        return expected == pair.virtual
    }

    /** Адрес VPN-интерфейса: 10.0.<group>.<node>/16 либо 10.<instance>.0.(2|3)/24 для SERVER_PER_PI. */
    fun vpnAddress(mode: VpnMode, group: Int, node: Int, instance: Int, laptop: Boolean): String = when (mode) {
        VpnMode.VIRTUAL, VpnMode.REAL -> "10.0.$group.$node/16"
        VpnMode.SERVER_PER_PI -> "10.$instance.0.${if (laptop) 3 else 2}/24"
    }

    /** Реальная подсеть: instance 1..127 -> 192.168.<instance+127>.0/24, иначе null. */
    fun realSubnet(instance: Int): String? =
        if (instance in 1..127) "192.168.${instance + 127}.0/24" else null

    fun piAllowedIps(
        mode: VpnMode, scheme: VirtualNs, group: Int, node: Int, instance: Int,
        realSubnets: List<String>,
    ): List<String> {
        val out = mutableListOf<String>()
        when (mode) {
            VpnMode.VIRTUAL -> {
                out += "10.0.$group.$node/32"
                // Для каждой реальной подсети: адрес узла в ней (/32) и её виртуальная подсеть.
                realSubnets.forEachIndexed { idx, real ->
                    thirdOctet(real)?.let { c -> out += "192.168.$c.$node/32" }
                    virtualSubnet(scheme, group, node, real, index = idx)?.let { out += it }
                }
            }
            VpnMode.REAL -> {
                out += "10.0.$group.$node/32"
                realSubnet(instance)?.let { out += it }
            }
            VpnMode.SERVER_PER_PI -> {
                // Matches vpnAddress for the Pi (.2); the laptop takes .3.
                out += "10.$instance.0.2/32"
                realSubnets.forEach { out += it }
            }
        }
        // Duplicate real subnets would repeat entries; distinct keeps the first occurrence and its
        // order.
        return out.distinct()
    }

    /**
     * Что роутит ноутбук через туннель:
     *  - VIRTUAL: `10.0.0.0/16`, `10.64.0.0/12`, реальные подсети, `192.0.0.0/8` и `172.0.0.0/8`;
     *  - REAL: `10.0.0.0/16` и [lanSupernet];
     *  - SERVER_PER_PI: `10.<instance>.0.0/24` и, при [withLan], реальные подсети.
     */
    fun laptopAllowedIps(
        mode: VpnMode, instance: Int, realSubnets: List<String>, withLan: Boolean, lanSupernet: String,
    ): List<String> = when (mode) {
        VpnMode.VIRTUAL ->
            listOf("10.0.0.0/16", "10.64.0.0/12") + realSubnets + listOf("192.0.0.0/8", "172.0.0.0/8")
        VpnMode.REAL ->
            listOf("10.0.0.0/16", lanSupernet)
        VpnMode.SERVER_PER_PI ->
            listOf("10.$instance.0.0/24") + (if (withLan) realSubnets else emptyList())
    }

    /** 3-й октет подсети вида a.b.c.d/… ; иначе null. */
    fun thirdOctet(cidr: String): Int? =
        cidr.trim().substringBefore('/').split(".").getOrNull(2)?.toIntOrNull()

    /** Разбивает строку подсетей по запятым/пробелам/переводам строк/табуляциям в список. */
    fun parseSubnets(list: String): List<String> =
        list.split(',', ' ', '\n', '\t').map { it.trim() }.filter { it.isNotEmpty() }
}
