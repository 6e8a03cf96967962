package ru.garnonor.rpisetup.core

/**
 * Every field has a default, so ReceiverSettings() means no receiver, using gpiochip0.
 */
data class ReceiverSettings(
    val kind: ReceiverKind = ReceiverKind.NONE,
    val port: Int = 8081,
    // GPIO: пины BCM через символьное устройство gpiochip.
    val gpioChip: String = "/dev/gpiochip0",
    val bandPin: Int = 5,
    val channelPin: Int = 6,
    // true — выбор диапазона/канала идёт через транзистор, а не реле.
    val transistor: Boolean = false,
)
