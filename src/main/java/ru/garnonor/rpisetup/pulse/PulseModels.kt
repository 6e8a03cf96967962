/*
 * Provides shared helpers for the pulse code: a JSONArray-to-string-list converter and the
 * user-facing Russian text for each setup stage.
 */
package ru.garnonor.rpisetup.pulse

import org.json.JSONArray

/**
 * Keeps the array's order and reads each element with getString.
 */
fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }

/**
 * Stage codes not listed fall through to else and are returned as they are.
 */
fun pulseStage(stage: String): String = when (stage) {
    "allocating" -> "Ожидание выдачи адреса (запрос автоматически не повторяется)"
    "enrolled" -> "Адрес зарезервирован, VPN ещё не устанавливался"
    "enrollment-invalid" -> "Неполный профиль: отмените резерв или дождитесь его истечения"
    "vpn-ready" -> "VPN готов, ожидается подключение RPIPulse"
    "job-submitted" -> "Задача RPIPulse сохранена на сервере"
    "job-unknown" -> "Ответ на отправку задачи не получен: проверьте её состояние"
    "installing" -> "Установка на плате: после обрыва связи нажмите «Продолжить»"
    "applied" -> "VPN и RPIPulse установлены"
    "cancelled" -> "Резерв отменён"
    else -> stage
}
