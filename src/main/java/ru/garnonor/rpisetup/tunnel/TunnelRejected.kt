package ru.garnonor.rpisetup.tunnel

/**
 * Сервер отверг туннель.
 *
 * [pauseMs] — пауза в миллисекундах перед повторной попыткой или null, если она не задана.
 */
class TunnelRejected(
    message: String,
    val pauseMs: Long? = null,
) : Exception(message)
