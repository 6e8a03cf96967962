/*
 * Collects log lines and publishes each new list as a fresh snapshot through a StateFlow, so
 * observers always receive whole lists. push and clear write under one lock, and the helpers all
 * go through push.
 */
package ru.garnonor.rpisetup.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// In-memory log with HH:mm:ss timestamps.
// capacity ring: `lines` holds at most `limit` entries.
class LogBuffer(private val limit: Int = 4000) {
    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside push's synchronized block.
     */
    private val formatter = SimpleDateFormat("HH:mm:ss", Locale.US)
    private val _lines = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = _lines

    fun push(message: String) {
        synchronized(this) {
            val line = "[${formatter.format(Date())}] $message"
            val current = _lines.value
            // At capacity the oldest entries are dropped: with limit 3 and [a,b,c], push keeps
            // [b,c] and appends the new line.
            _lines.value = if (current.size >= limit) {
                current.subList(current.size - limit + 1, current.size) + line
            } else {
                current + line
            }
        }
    }

    fun info(message: String) = push(message)

    fun error(message: String) = push("ОШИБКА: $message")

    // Split into non-blank lines (trailing whitespace trimmed), prefix each.
    fun multiline(text: String, prefix: String = "") {
        text.lineSequence()
            .map { it.trimEnd() }
            .filter { it.isNotBlank() }
            .forEach { push("$prefix$it") }
    }

    fun clear() = synchronized(this) { _lines.value = emptyList() }

    /**
     * Reads the current snapshot without locking and sees the last published list.
     */
    fun text(): String = _lines.value.joinToString("\n")
}
