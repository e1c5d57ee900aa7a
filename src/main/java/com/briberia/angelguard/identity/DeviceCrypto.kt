/*
 * Creates and keeps one EC P-256 signing key pair in Android Keystore under a fixed alias, and
 * derives the device id, the public key PEM and signatures from it. Each public method calls
 * ensureKeyPair first, so the key is made on first use and reused afterwards. Every call reloads
 * the keystore instead of caching it. getDeviceId hashes the exact text of getPublicKeyPem, so any
 * change to the PEM formatting changes the id.
 */
package com.briberia.angelguard.identity

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Llave EC P-256 en Android Keystore — misma identidad que candado identity/app/register.
 */
class DeviceCrypto {

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "com.briberia.angelguard.identity.ec.p256"
    }

    fun ensureKeyPair() {
        // The early return makes repeated calls keep one key, and so one device id.
        if (hasKeyPair()) return
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
            .build()
        kpg.initialize(spec)
        // The returned pair is discarded because the provider stores it under the alias, and every
        // later read goes through that alias.
        kpg.generateKeyPair()
    }

    fun hasKeyPair(): Boolean {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        return ks.containsAlias(KEY_ALIAS)
    }

    /** device_id canónico: android-<sha256(pub_pem) 32 hex>. */
    fun getDeviceId(): String {
        ensureKeyPair()
        val pem = getPublicKeyPem()
        val digest = MessageDigest.getInstance("SHA-256").digest(pem.toByteArray(Charsets.UTF_8))
        // SHA-256 gives 32 bytes, which is 64 hex chars, and take(32) keeps the first 16 bytes.
        // Digest bytes 0x0a, 0xff become "0aff…", and the full id is 8 + 32 = 40 chars.
        val hex = digest.joinToString("") { "%02x".format(it) }.take(32)
        return "android-$hex"
    }

    fun getPublicKeyPem(): String {
        ensureKeyPair()
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val cert = ks.getCertificate(KEY_ALIAS)
        val pub = cert?.publicKey ?: throw IllegalStateException("Sin public key en Keystore")
        // DEFAULT wraps lines and ends with a newline, and trim drops that newline so no blank
        // line precedes the footer.
        val b64 = Base64.encodeToString(pub.encoded, Base64.DEFAULT).trim()
        return "-----BEGIN PUBLIC KEY-----\n$b64\n-----END PUBLIC KEY-----"
    }

    fun signChallenge(message: String): String {
        ensureKeyPair()
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val entry = ks.getEntry(KEY_ALIAS, null) as? KeyStore.PrivateKeyEntry
            ?: throw IllegalStateException("Sin private key en Keystore")
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(entry.privateKey)
        sig.update(message.toByteArray(Charsets.UTF_8))
        // NO_WRAP keeps the DER signature on one line, so it fits in a header value.
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    }
}
