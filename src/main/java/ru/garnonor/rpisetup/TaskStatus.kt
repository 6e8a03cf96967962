/*
 * Task states, each with an optional progress label; IDLE shows none.
 */
package ru.garnonor.rpisetup

enum class TaskStatus(val label: String?) {
    IDLE(null),
    SCANNING("Сканирование…"),
    CONNECTING("Подключение…"),
    WORKING("Выполнение…"),
}
