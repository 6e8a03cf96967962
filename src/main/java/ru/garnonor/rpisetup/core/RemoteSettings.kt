package ru.garnonor.rpisetup.core

/**
 * Настройки удалённого управления.
 */
data class RemoteSettings(
    // Базовый URL сервиса с завершающим слэшем.
    val baseUrl: String = "http://203.0.113.10:8100/",
    // Токен устройства. Пусто — не задан.
    val token: String = "",
    val pollSeconds: Int = 2,
    // Интервал опроса в холостом режиме.
    val idlePollSeconds: Int = 30,
    // Макс. интервал опроса. Дефолт 300 сек.
    val maxPollSeconds: Int = 300,
    val enabled: Boolean = true,
    // Создавать reverse-туннель к серверу.
    val tunnelEnabled: Boolean = false,
    // SSH-хост/порт сервера туннеля.
    val tunnelHost: String = "",
    val tunnelPort: Int = 8101,
)
