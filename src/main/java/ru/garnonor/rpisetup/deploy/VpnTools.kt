/*
 * Sets up WireGuard on a remote device over SSH in three separate flows. One installs and runs the
 * server script, one registers a laptop peer and returns its config text, and one installs a
 * first-boot systemd unit that runs client setup. Each flow checks the form first, then uploads
 * files and runs shell commands through DeploymentSupport. In SERVER_PER_PI mode everything
 * depends on the instance: the server directory becomes paper<instance>, the laptop port is
 * serverPort plus instance, and peers are listed inside a docker container.
 */
package ru.garnonor.rpisetup.deploy

import java.io.IOException
import java.security.SecureRandom
import java.util.Base64

import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

import ru.garnonor.rpisetup.core.AppSettings
import ru.garnonor.rpisetup.core.LogBuffer
import ru.garnonor.rpisetup.core.ScriptRepository
import ru.garnonor.rpisetup.core.VpnMode
import ru.garnonor.rpisetup.core.VpnSettings
import ru.garnonor.rpisetup.ssh.SshClient
import ru.garnonor.rpisetup.vpn.Addressing

object VpnTools {
    /**
     * Uploads the server script for the chosen mode, runs it, and then logs the public key the
     * script produced.
     */
    @Throws(IOException::class)
    fun setupServer(ssh: SshClient, scripts: ScriptRepository, form: VpnForm, docker: Boolean, log: LogBuffer) {
        require(form.serverPort in 1..65535 && form.instance in 1..250) { "Неверный порт или номер экземпляра" }
        // The laptop endpoint uses serverPort + instance in this mode, e.g. 51820 + 3 = 51823, so
        // the sum must still be a valid port.
        if (form.mode == VpnMode.SERVER_PER_PI) require(form.serverPort + form.instance <= 65535) { "Порт экземпляра больше 65535" }
        val name = if (form.mode == VpnMode.SERVER_PER_PI) "vpn_server_instance.bash" else "vpn_server.bash"
        val remote = "${ssh.deviceHome}/$name"
        ssh.uploadFile(scripts.directory("server/$name"), remote)
        val options = if (form.mode == VpnMode.SERVER_PER_PI) "--instance ${form.instance} --port ${form.serverPort}" else "--mode ${if (docker) "docker" else "bare"} --port ${form.serverPort}"
        // With set -e, the remote shell stops at the first command in the script that fails.
        DeploymentSupport.detached(ssh, "set -e; bash ${DeploymentSupport.q(remote)} $options", log)
        log.info("Публичный ключ сервера: " + DeploymentSupport.checked(ssh, "cat ${serverDir(form.mode, form.instance)}/server_public.key", true).trim())
    }

    /**
     * The private key is created locally, and only its public half is sent to the server.
     */
    fun laptop(ssh: SshClient, form: VpnForm, subnets: String): String {
        // toIntOrNull gives null for non-numeric text, and null is never in 2..254, so bad input
        // fails here.
        require(form.groupId in 0..254 && form.nodeId.toIntOrNull() in 2..254) { "Выберите Node ID 2–254 и Group ID 0–254" }
        require(form.instance in 1..250 && form.serverPort in 1..65535) { "Неверный экземпляр или порт" }
        if (form.mode == VpnMode.REAL) require(form.instance in 1..127) { "Номер бумаги: 1–127" }
        // For example, serverPort 51820 with instance 3 gives 51823 in SERVER_PER_PI mode and
        // 51820 in the other modes.
        val port = form.serverPort + if (form.mode == VpnMode.SERVER_PER_PI) form.instance else 0
        require(port <= 65535) { "Порт больше 65535" }
        val peerAllowed = Addressing.laptopAllowedIps(form.mode, form.instance, Addressing.parseSubnets(subnets), form.withLan, form.lanSupernet)
        // Each call makes a new key pair, so calling again registers a second peer with a
        // different key.
        val key = X25519PrivateKeyParameters(SecureRandom())
        val publicBase64 = Base64.getEncoder().encodeToString(key.generatePublicKey().encoded)
        val dir = serverDir(form.mode, form.instance)
        val serverPublic = DeploymentSupport.checked(ssh, "cat $dir/server_public.key", true).trim()
        // A 32-byte key in Base64 is 43 characters plus one '=' of padding, so any other output
        // means no key was read.
        require(serverPublic.matches(Regex("[A-Za-z0-9+/]{43}="))) { "Не прочитан публичный ключ сервера" }
        val peerIp = Addressing.vpnAddress(form.mode, form.groupId, form.nodeId.toInt(), form.instance, true)
        // The peer gets a single-host range no matter which prefix vpnAddress returned.
        val peerCidr = peerIp.substringBefore('/') + "/32"
        // Each output line is a peer key, a tab and then its allowed ranges, so the check below
        // reads the text after the tab.
        val allowedOutput = DeploymentSupport.checked(
            ssh, if (form.mode == VpnMode.SERVER_PER_PI) "docker exec wg-paper${form.instance} wg show wg0 allowed-ips" else "wg show wg0 allowed-ips", true
        )
        // Refuse an address that overlaps any peer already configured on the server
        require(!allowedOutput.lines().any { line -> line.substringAfter('\t', "").split(',', ' ').any { SubnetDeploy.overlaps(it, peerCidr) } }) {
            "Этот VPN IP уже занят. Выберите другой Node/Group ID."
        }
        // The peer is added only after the overlap check passes, and its label holds the laptop's
        // bare IP.
        DeploymentSupport.checked(
            ssh, "bash $dir/add-peer.sh ${DeploymentSupport.q(publicBase64)} ${DeploymentSupport.q(peerCidr)} ${DeploymentSupport.q("laptop ${peerIp.substringBefore('/')}")}", true
        )
        // trimIndent drops the last blank line, so the text ends with a newline after
        // PersistentKeepalive.
        return """
            [Interface]
            PrivateKey = ${Base64.getEncoder().encodeToString(key.encoded)}
            Address = $peerIp

            [Peer]
            PublicKey = $serverPublic
            Endpoint = ${form.serverIp}:$port
            AllowedIPs = ${peerAllowed.joinToString(", ")}
            PersistentKeepalive = 25
            
        """.trimIndent()
    }

    /**
     * The installed unit runs check_wg.bash after network-online, and the script runs client setup
     * only when /etc/wireguard is missing.
     */
    @Throws(IOException::class)
    fun autostart(ssh: SshClient, scripts: ScriptRepository, settings: AppSettings, form: VpnForm, log: LogBuffer) {
        val home = ssh.deviceHome
        // Validation runs before anything is uploaded, so a bad form leaves the device unchanged.
        VpnDeploy.validate(form, settings)
        val prepared = VpnDeploy.withUploadedServerKey(ssh, form)
        ssh.uploadFile(scripts.vpnScript, "$home/vpn_client.bash")
        // Autostart and firstBoot are forced on only in the settings used to build the first-boot
        // command.
        val autoSettings = settings.copy(vpn = settings.vpn.copy(autostart = true, firstBoot = true))
        ssh.uploadBytes(
            "#!/bin/bash\nset -e\nif [ ! -d /etc/wireguard ]; then\n${VpnDeploy.buildCommand(prepared, autoSettings, home, "vpn_client.bash")}\nfi\n".toByteArray(),
            "$home/check_wg.bash"
        )
        DeploymentSupport.checked(ssh, "chmod 600 ${DeploymentSupport.q("$home/check_wg.bash")}")
        ssh.uploadBytes(
            "[Unit]\nDescription=Garnonor VPN first boot\nAfter=network-online.target\nWants=network-online.target\n[Service]\nType=oneshot\nExecStart=/bin/bash ${DeploymentSupport.q("$home/check_wg.bash")}\n[Install]\nWantedBy=multi-user.target\n".toByteArray(),
            "$home/vpn-client.service"
        )
        // daemon-reload must run before enable so that systemd sees the unit file that was just
        // installed.
        DeploymentSupport.checked(ssh, "install -m 0644 ${DeploymentSupport.q("$home/vpn-client.service")} /etc/systemd/system/vpn-client.service; systemctl daemon-reload; systemctl enable vpn-client.service", true)
        log.info("Автонастройка при первой загрузке включена. Существующий /etc/wireguard не удаляется.")
    }

    /**
     * setupServer and laptop both use this, so they read the server key from the same place, e.g.
     * /etc/wireguard/paper3 for instance 3.
     */
    private fun serverDir(mode: VpnMode, instance: Int) = if (mode == VpnMode.SERVER_PER_PI) "/etc/wireguard/paper$instance" else "/etc/wireguard"

}
