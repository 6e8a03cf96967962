package ru.garnonor.rpisetup.deploy

import ru.garnonor.rpisetup.core.AppSettings
import ru.garnonor.rpisetup.core.LogBuffer
import ru.garnonor.rpisetup.ssh.SshClient

/**
 * Поиск и запуск скриптов на устройстве. Корни поиска — digitalPaper/analogPaper/vpnScript
 * из настроек.
 */
object ScriptRunner {

    fun scriptRoots(settings: AppSettings): List<String> =
        listOf(settings.remote.digitalPaper.trim().trimEnd(*charArrayOf()),
            settings.remote.analogPaper.trim().trimEnd(*charArrayOf()),
            settings.remote.vpnScript.trim())
            .filter { it.isNotEmpty() }.distinct()

    /**
     * Список скриптов устройства (.py/.sh/.bash + исполняемые) под корнями.
     * Служебные каталоги (.git, venv, __pycache__ и пр.) исключены через -prune.
     */
    fun listScripts(ssh: SshClient, settings: AppSettings): List<String> {
        val roots = scriptRoots(settings)
        if (roots.isEmpty()) return emptyList()
        val rootsArg = roots.joinToString(" ") { "'${SshClient.shellEscape(it)}'" }
        val cmd = "find $rootsArg " +
            "\\( -name .git -o -name __pycache__ -o -name node_modules -o -name venv -o -name .venv \\) -prune -o " +
            "-type f \\( -name '*.py' -o -name '*.sh' -o -name '*.bash' -o -executable \\) -print 2>/dev/null | sort -u"
        return ssh.exec(cmd).second.lines().map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * Запустить скрипт [path]; реальный путь уточняется через [Locate]. Непустые строки вывода
     * пишутся в [log]. Возвращает результат [SshClient.execSudoStream].
     */
    fun runScript(
        ssh: SshClient,
        path: String,
        cache: PathCache,
        host: String,
        log: LogBuffer,
    ): Int {
        val requested = path.trim()
        require(requested.isNotEmpty()) { "Пустой путь к скрипту" }
        val baseName = requested.substringAfterLast('/')
        val resolved = Locate.resolve(
            ssh, cache, host, PathCache.keyScript(baseName),
            requested, baseName, Locate.Kind.FILE, log,
        )
        val target = SshClient.shellEscape(resolved)
        val dir = SshClient.shellEscape(resolved.substringBeforeLast('/', "."))
        val cmd = if (resolved.endsWith(".py", ignoreCase = true)) {
            log.info("Запуск: sudo python3 $resolved")
            "cd '$dir' && sudo -n python3 -u '$target'"
        } else {
            "cd '$dir' && bash '$target'"
        }
        return ssh.execSudoStream(cmd) { line -> if (line.isNotBlank()) log.info(line) }
    }
}
