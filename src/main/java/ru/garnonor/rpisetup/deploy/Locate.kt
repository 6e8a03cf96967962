package ru.garnonor.rpisetup.deploy

import ru.garnonor.rpisetup.core.LogBuffer
import ru.garnonor.rpisetup.ssh.SshClient

/**
 * Есть ли файл/папка по программному пути? Если нет — берётся запомненный путь, а если и его нет,
 * ищется по имени в домашней папке устройства. Среди кандидатов сначала те, что лежат в той же папке,
 * что и программный путь, затем более поверхностные; при прочих равных — первый по сортировке.
 */
object Locate {
    enum class Kind { FILE, DIR }

    fun exists(ssh: SshClient, path: String, kind: Kind): Boolean {
        val flag = if (kind == Kind.DIR) "-d" else "-f"
        return runCatching { ssh.exec("test $flag '${SshClient.shellEscape(path)}'").first == 0 }.getOrDefault(false)
    }

    fun resolve(
        ssh: SshClient,
        cache: PathCache,
        host: String,
        key: String,
        preferred: String,
        basename: String,
        kind: Kind,
        log: LogBuffer,
    ): String {
        if (exists(ssh, preferred, kind)) {
            cache.forget(host, key)
            return preferred
        }

        cache.get(host, key)?.let { remembered ->
            if (exists(ssh, remembered, kind)) {
                log.info("$preferred не найден — использую запомненный путь: $remembered")
                return remembered
            }
        }

        log.info("$preferred не найден — ищу $basename по всей /home/pi...")
        val home = ssh.deviceHome
        val type = if (kind == Kind.DIR) "-type d" else "-type f"
        val out = ssh.exec(
            "find '${SshClient.shellEscape(home)}' -xdev " +
                "\\( -name .git -o -name __pycache__ -o -name node_modules -o -name .venv -o -name venv \\) -prune -o " +
                "$type -name '${SshClient.shellEscape(basename)}' -print 2>/dev/null | sort",
        ).second
        val candidates = out.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val preferredDir = preferred.substringBeforeLast('/', "")

        // Сначала та же папка, где программный путь, затем более мелкие пути.
        val found = candidates.minWithOrNull(
            compareBy(
                { if (preferredDir.isNotEmpty()) !it.startsWith(preferredDir) else true },
                { it.count { ch -> ch == '/' } },
            ),
        )
            ?: error("$basename не найден ни по пути $preferred, ни где-либо в /home/pi")

        if (candidates.size > 1) {
            log.info("Кандидатов ${candidates.size}: ${candidates.joinToString(", ")} — выбран $found")
        }
        log.info("Найден и запомнен путь: $found")
        cache.remember(host, key, found)
        return found
    }
}
