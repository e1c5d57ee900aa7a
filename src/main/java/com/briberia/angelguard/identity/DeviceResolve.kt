/*
 * Builds a signed request description for the resolve endpoint, returned as JSON with headers,
 * method, path, base64 body and query instead of being sent. It needs a stored device id and a key
 * pair, and returns null without either or on any failure. The claims are serialized once, and
 * those bytes are both hashed into the signed message and base64-encoded as the body. The
 * signature covers timestamp, method, path, query, body hash and nonce.
 */
package com.briberia.angelguard.identity

import android.util.Base64
import android.util.Log
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Envolvente v2 firmada para POST /v1/device/resolve. */
object DeviceResolve {

    const val CANDADO_RESOLVE_PATH = "/v1/device/resolve"

    private const val TAG = "AngelGuardResolve"

    fun envelope(crypto: DeviceCrypto, store: DeviceStore): JSONObject? {
        val deviceId = store.deviceId
        if (deviceId == null) {
            Log.w(TAG, "sin deviceId — falta register")
            return null
        }
        if (!crypto.hasKeyPair()) {
            Log.w(TAG, "sin keypair")
            return null
        }
        return try {
            val timestamp = isoNow()
            // One UUID serves as nonce, challenge_id and the x-nonce header.
            val nonce = UUID.randomUUID().toString()
            val path = CANDADO_RESOLVE_PATH
            val query = ""
            // The claims expire three hours after creation.
            val expiresAt = isoInHours(3)

            val claims = JSONObject()
                .put("aud", "YOUR_AUDIENCE")
                .put("app_id", "YOUR_APP_ID")
                .put("nonce", nonce)
                .put("challenge_id", nonce)
                .put("expires_at", expiresAt)
                .put(
                    "scope",
                    JSONArray()
                        .put("personal_circle_id")
                        .put("full_name")
                        .put("phone_number"),
                )

            // Hashing and encoding this same array keeps body_b64 and the signed hash consistent;
            // serializing again could yield different bytes.
            val canonicalBytes = claims.toString().toByteArray(Charsets.UTF_8)
            val bodyHash = sha256Hex(canonicalBytes)
            // The lines are joined by \n, and the empty query leaves a blank line, giving
            // <timestamp>\nPOST\n/v1/device/resolve\n\n<64 hex>\n<nonce>.
            val signMessage = "$timestamp\nPOST\n$path\n$query\n$bodyHash\n$nonce"
            val signature = crypto.signChallenge(signMessage)

            val headers = JSONObject()
                .put("x-device-id", deviceId)
                .put("x-timestamp", timestamp)
                .put("x-signature", signature)
                .put("x-signature-version", "2")
                .put("x-nonce", nonce)

            JSONObject()
                .put("headers", headers)
                .put("method", "POST")
                .put("path", path)
                .put("body_b64", Base64.encodeToString(canonicalBytes, Base64.NO_WRAP))
                .put("query", query)
        } catch (e: Exception) {
            Log.e(TAG, "envelope falló", e)
            null
        }
    }

    internal fun sha256Hex(data: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(data)
        // Keeps all 64 hex chars, unlike the truncated device id.
        return digest.joinToString("") { "%02x".format(it) }
    }

    internal fun isoNow(): String {
        return isoFormat().format(Date())
    }

    private fun isoInHours(hours: Int): String {
        // The Long literal keeps the product in Long, so 3 hours is 10,800,000 ms.
        return isoFormat().format(Date(System.currentTimeMillis() + hours * 3600_000L))
    }

    /**
     * Each call gets a new formatter, so no SimpleDateFormat is shared between threads. Output is
     * UTC to the second with a literal Z.
     */
    private fun isoFormat(): SimpleDateFormat {
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }
}
