/*
 * Tries SSH logins in turn against one host and applies the outcome on the main thread. Each
 * attempt opens a client, runs uname -a and stops at the first non-blank reply. A failure whose
 * message lacks "auth" ends the loop. On success it records the user, rewrites remote script paths
 * to the device home, saves settings and starts follow-up refreshes; otherwise it logs the last
 * error.
 */
package ru.garnonor.rpisetup

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.garnonor.rpisetup.ssh.SshClient

/** Пробует логины по очереди; по результату обновляет UI, настройки и запускает сканирование команд. */
internal suspend fun AppViewModel.startConnectLoop(user: String, cancelled: AtomicBoolean, host: String, port: Int, password: String) {
    // Candidate order with duplicates removed: " admin " gives [admin, pi, orangepi], while a
    // blank user gives [pi, orangepi].
    val tried = (listOf(user.trim().ifBlank { "pi" }) + listOf("pi", "orangepi")).distinct()
    var ok = false; var usedUser = user; var usedHome = ""
    var lastError = ""
    for ((i, u) in tried.withIndex()) {
        if (cancelled.get()) return
        log.info("Вход: $u (${i + 1}/${tried.size})...")
        try {
            // use closes the client when the block ends, including after a successful uname check.
            SshClient(host, port, u, password, hostKeys = pulse.deviceKeys(host, port), cancelled = cancelled).use { c ->
                connectingClient = c; c.connect()
                val (_, uname) = c.exec("uname -a")
                if (uname.isNotBlank()) {
                    log.info("Ответ: ${uname.trim()}"); ok = true; usedUser = c.deviceUser; usedHome = c.deviceHome
                }
            }
            // The loop breaks only after use has closed the client.
            if (ok) break
        } catch (e: Exception) {
            if (cancelled.get()) return
            // Falls back to toString when the exception has no message.
            lastError = e.message ?: e.toString()
            // При ошибке, не связанной с авторизацией, остальные логины не пробуем
            log.info("Ошибка: $lastError"); if (!lastError.contains("auth", ignoreCase = true)) break
        }
    }
    withContext(Dispatchers.Main) {
        // Cancellation is checked again here so results that arrive late are discarded.
        if (cancelled.get()) return@withContext   // задача отменена — результаты не применяются
        taskStatus = TaskStatus.IDLE; sshConnected = ok
        if (ok) {
            connUser = usedUser
            // Подставляем реальный домашний каталог вместо /home/pi/ в путях удалённых скриптов.
            settings = settings.copy(
                ssh = settings.ssh.copy(username = usedUser),
                remote = settings.remote.copy(
                    vpnScript = settings.remote.vpnScript.replace("/home/pi/", "$usedHome/"),
                    digitalPaper = settings.remote.digitalPaper.replace("/home/pi/", "$usedHome/"),
                    analogPaper = settings.remote.analogPaper.replace("/home/pi/", "$usedHome/")
                ))
            settingsStore.save(settings)
            log.info("Пользователь: $usedUser; домашний каталог: $usedHome")
            log.info("SSH подключение установлено")
            // cmdScannedOnce is reset and cmdScripts cleared before startCmdScan runs for the new
            // connection.
            cmdScannedOnce = false; cmdScripts.clear(); refreshNetIfaces(); startCmdScan(); refreshRelayVersion()
        } else log.error(lastError.ifEmpty { "Не удалось подключиться" })
    }
}
