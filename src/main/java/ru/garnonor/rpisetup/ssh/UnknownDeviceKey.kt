/*
 * Carries an unconfirmed endpoint key as an Exception, plus a fingerprint for confirmation.
 */
package ru.garnonor.rpisetup.ssh

import java.security.MessageDigest
import java.util.Base64

/** Ключ устройства с отпечатком SHA-256 для подтверждения. */
class UnknownDeviceKey(val endpoint: String, val key: ByteArray) :
    Exception("Подтвердите SSH-ключ устройства") {
    /**
     * Unpadded Base64 of the key's SHA-256 digest.
     */
    val fingerprint: String = "SHA256:" + Base64.getEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(key))
}
