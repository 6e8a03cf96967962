/*
 * Turns an operation failure into the error text, keeping an UnknownDeviceKey in unknownKey.
 */
package ru.garnonor.rpisetup

import org.json.JSONException

import ru.garnonor.rpisetup.ssh.UnknownDeviceKey

fun PulseController.reportOperationError(e: Exception) {
    if (e is UnknownDeviceKey) unknownKey = e
    error = when (e) {
        is JSONException -> "Некорректный ответ или журнал установки; повторной выдачи адреса не было"
        else -> e.message ?: "Не удалось завершить операцию"
    }
}
