/*
 * Lists virtual address numbering modes, each with a flag string and a Russian label that fromFlag
 * reverses.
 */
package ru.garnonor.rpisetup.core

// Режим нумерации виртуальных адресов.
enum class VirtualNs(val flag: String, val labelRu: String) {
    GROUP(
        "group",
        "group — 192.{G}.{подсеть}.x (одна малинка на group)",
    ),
    NODE(
        "node",
        "node — 192.{N}.{подсеть}.x (уникальный node-id)",
    ),
    GROUP_NODE(
        "group-node",
        "group-node — 192.{G}.{N+i}.x (несколько малинок в группе, по умолчанию)",
    ),
    GROUP_NODE_SUBNET(
        "group-node-subnet",
        "group-node-subnet — 192.{G+подсеть}.{N}.x",
    );

    companion object {
        /**
         * Matches the flag exactly, so null or unknown input, e.g. "Group", yields GROUP_NODE.
         */
        fun fromFlag(value: String?): VirtualNs =
            entries.firstOrNull { it.flag == value } ?: GROUP_NODE
    }
}
