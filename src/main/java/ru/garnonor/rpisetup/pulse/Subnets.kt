/*
 * Turns subnet input into subnet numbers S from 192.168.S.0/24. Input can be full subnet strings
 * or bare numbers, and each value is checked to be in 0..255. Analog and digital selections are
 * merged into at most 16 distinct numbers, and any invalid input throws IllegalArgumentException.
 */
package ru.garnonor.rpisetup.pulse

/** Парсинг подсетей 192.168.S.0/24. */
object Subnets {
    /** S из "192.168.S.0/24". */
    fun number(net: String): Int =
        Regex("""192\.168\.(\d{1,3})\.0/24""").matchEntire(net)
            ?.groupValues?.get(1)?.toInt()
            ?.takeIf { it in 0..255 }
            ?: throw IllegalArgumentException("Нужна подсеть 192.168.S.0/24")

    /** "25", "192.168.25.0/24" или "25, 30" → распарсенные 0..255. */
    fun numbers(text: String): List<Int> {
        val out = text.split(Regex("[,\\s]+")).filter { it.isNotEmpty() }.map { tok ->
            (if (tok.contains('.')) number(tok) else tok.toIntOrNull())
                ?.takeIf { it in 0..255 }
                ?: throw IllegalArgumentException("Номер подсети: 0–255")
        }
        // Repeats within one field are rejected, while template silently drops repeats across the
        // two fields.
        require(out.distinct().size == out.size && out.size <= 16) { "Не более 16 разных подсетей" }
        return out
    }

    fun text(values: List<Int>): String = values.joinToString(", ")

    /** Объединяет выбранные аналоговые и цифровые подсети без повторов. Бросает при ошибке. */
    fun template(analog: Boolean, digital: Boolean, a: String, d: String): List<Int> {
        var v = listOf<Int>()
        if (analog) v = v + numbers(a)
        if (digital) v = v + numbers(d)
        v = v.distinct()
        require(v.size <= 16)
        return v
    }
}
