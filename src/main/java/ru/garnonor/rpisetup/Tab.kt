/*
 * Five navigation tabs, each carrying its Russian display title.
 */
package ru.garnonor.rpisetup

enum class Tab(val title: String) {
    CONNECTION("Подключение"),
    VPN("VPN"),
    PAPER("Бумага"),
    COMMANDS("Команды"),
    SETTINGS("Настройки"),
}
