package ru.garnonor.rpisetup.deploy

import java.io.File
import java.io.IOException
import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.util.OpenSSHPrivateKeyUtil
import org.bouncycastle.crypto.util.OpenSSHPublicKeyUtil
import ru.garnonor.rpisetup.ssh.SshClient

/**
 * Ключ для входа со смартфона — только ed25519. Приватный ключ пишется в файл,
 * на сервер ставится публичная часть.
 */
object ServerKey {

    /**
     * Сгенерировать ключ (перезаписывает [file], если он уже был) и вернуть публичный ключ
     * в формате authorized_keys.
     */
    @Throws(IOException::class)
    fun generate(file: File): String {
        val keyPair = Ed25519PrivateKeyParameters(SecureRandom())

        val encodedPrivate = Base64.getEncoder().encodeToString(
            OpenSSHPrivateKeyUtil.encodePrivateKey(keyPair),
        )
        file.parentFile?.mkdirs()
        file.writeText(
            "-----BEGIN OPENSSH PRIVATE KEY-----\n" + encodedPrivate.chunked(70).joinToString("\n") +
                "\n-----END OPENSSH PRIVATE KEY-----\n",
        )
        // Сначала снять права со всех, потом вернуть их только владельцу.
        file.setReadable(false, false)
        file.setWritable(false, false)
        file.setReadable(true, true)
        file.setWritable(true, true)

        val publicOpenSsh = Base64.getEncoder().encodeToString(
            OpenSSHPublicKeyUtil.encodePublicKey(keyPair.generatePublicKey()),
        )
        return "ssh-ed25519 $publicOpenSsh rpisetup-mobile"
    }

    /** Проверяет формат публичного ключа и ставит его в ~/.ssh/authorized_keys устройства. */
    fun install(ssh: SshClient, publicKey: String) {
        require(publicKey.matches(Regex("""ssh-ed25519 [A-Za-z0-9+/=]+ rpisetup-mobile""")))
        val sshDirQ = DeploymentSupport.q("${ssh.deviceHome}/.ssh")
        val authKeysQ = DeploymentSupport.q("${ssh.deviceHome}/.ssh/authorized_keys")
        val keyQ = DeploymentSupport.q(publicKey)
        DeploymentSupport.checked(
            ssh,
            "mkdir -p $sshDirQ; touch $authKeysQ; grep -qxF $keyQ $authKeysQ || printf '%s\\n' $keyQ >> $authKeysQ; " +
                "chmod 700 $sshDirQ; chmod 600 $authKeysQ",
        )
    }
}
