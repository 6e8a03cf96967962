/*
 * Stateless helpers for update checks: Ed25519 verification of a signed body, an APK name filter,
 * and lowercase hex SHA-256.
 */
package ru.garnonor.rpisetup.update

import java.security.MessageDigest
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

object UpdateSecurity {
    fun verify(body: ByteArray, signature: String, publicKey: String) {
        val key = Base64.getDecoder().decode(publicKey.trim())
        val sig = Base64.getDecoder().decode(signature.trim())
        // Ed25519 keys are 32 bytes and signatures 64; trim drops newlines from the fetched and
        // asset text.
        require(key.size == 32 && sig.size == 64) { "Неверный формат подписи" }
        val verifier = Ed25519Signer()
        verifier.init(false, Ed25519PublicKeyParameters(key, 0))
        verifier.update(body, 0, body.size)
        require(verifier.verifySignature(sig)) { "Подпись обновления не совпадает" }
    }

    /**
     * The name must start with a letter or digit and end in .apk.
     */
    fun validFile(name: String) = name.matches(Regex("[a-zA-Z0-9][a-zA-Z0-9_.-]*\\.apk"))

    fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
