package ru.garnonor.rpisetup.control

/**
 * Разбор и проверка таблицы портов: «слово» = порт:порт или один порт
 * (тогда он пересылается сам в себя); вне 1–65535 и не-числа отбрасываются.
 */
object PortPairs {
    fun parsePair(token: String): PortPair? {
        val t = token.trim()
        if (t.isEmpty()) return null
        val (a, b) = if (':' in t) {
            // With limit 2, "1:2:3" leaves "2:3" as forward, which fails parsing.
            val parts = t.split(':', limit = 2)
            parts[0] to parts[1]
        } else {
            t to t
        }
        val listen = a.trim().toIntOrNull() ?: return null
        val forward = b.trim().toIntOrNull() ?: return null
        if (listen !in 1..65535 || forward !in 1..65535) return null
        return PortPair(listen, forward)
    }

    /** Ответ `ports`: пары через пробельные символы. */
    fun parsePortsReply(reply: String): List<PortPair> =
        reply.split(Regex("\\s+")).mapNotNull(::parsePair)

    /**
     * null — таблица валидна; иначе — человеческая причина для подсказки.
     */
    fun validate(pairs: List<PortPair>): String? {
        val seenListen = HashSet<Int>()
        for (pair in pairs) {
            // PortPair does not enforce the range, so it is checked again here.
            if (pair.listen !in 1..65535 || pair.forward !in 1..65535) {
                return "Порт должен быть в диапазоне 1–65535"
            }
            // Duplicate listen ports are rejected; several pairs may share a forward port.
            if (!seenListen.add(pair.listen)) {
                return "Порт прослушки ${pair.listen} указан дважды — " +
                    "у каждого может быть только один порт пересылки"
            }
        }
        return null
    }

    /**
     * Команды `set-ports` с разбиением по лимиту длины: то, что не влезло
     * в первую команду, уходит следующими командами `add`.
     */
    fun buildApplyCommands(pairs: List<PortPair>, maxPayload: Int = 1200): List<String> {
        // An empty table produces no commands, not a bare "set-ports".
        if (pairs.isEmpty()) return emptyList()
        val commands = ArrayList<String>()
        val current = StringBuilder("set-ports")
        for (pair in pairs) {
            val token = pair.toString()
            // The +1 counts the separating space. With a limit of 20, "set-ports 8080:9090" is 19
            // characters, so " 443" starts "add 443".
            if (current.length + 1 + token.length > maxPayload) {
                commands.add(current.toString())
                current.clear().append("add")
            }
            current.append(' ').append(token)
        }
        commands.add(current.toString())
        return commands
    }
}
