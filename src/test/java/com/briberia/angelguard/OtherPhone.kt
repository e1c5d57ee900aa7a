/*
 * Plays a second device. It generates an in-memory P-256 key pair and registers its PEM public key
 * with the Candado register endpoint while being constructed, so creating one performs network
 * I/O. Its PanicApi receives a provider that builds and signs a fresh resolve envelope on every
 * call.
 */
package com.briberia.angelguard

import com.briberia.angelguard.identity.DeviceResolve
import com.briberia.angelguard.net.PanicApi
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Another phone: a Candado device with a key of its own that signs its resolve envelopes as the
 * app does, and talks to the backend through the app's PanicApi.
 */
class OtherPhone {
    /**
     * The key is generated with plain JCA rather than the Android keystore, so each instance is a
     * new identity and the keystore cleanup in AppHarness does not touch it.
     */
    private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val pem = "-----BEGIN PUBLIC KEY-----\n${Base64.getEncoder().encodeToString(keys.public.encoded)}\n-----END PUBLIC KEY-----"
    /**
     * The id is "android-" plus the first 32 hex characters of the PEM text's sha256, so the same
     * key always yields the same id.
     */
    private val deviceId = "android-" + DeviceResolve.sha256Hex(pem.toByteArray()).take(32)
    val api = PanicApi(resolveProvider = { envelope() })

    init {
        val body = JSONObject().put("device_id", deviceId).put("public_key_pem", pem).toString()
        OkHttpClient().newCall(
            Request.Builder().url("https://identity.example/v1/identity/app/register")
                .post(body.toRequestBody("application/json".toMediaType())).build(),
        ).execute().close()
    }

    /**
     * Each call uses a new timestamp and nonce. The claims hold that nonce and an expiry one hour
     * ahead, truncated to seconds. The signed string follows CandadoClient's v2 layout: timestamp,
     * method, path, query, body hash and nonce.
     */
    private fun envelope(): JSONObject {
        val timestamp = DeviceResolve.isoNow()
        val nonce = UUID.randomUUID().toString()
        val claims = JSONObject().put("nonce", nonce)
            .put("expires_at", Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString())
            .toString().toByteArray()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private)
            // The empty line between the path and the hash is the empty query; it has to match the
            // "" placed under "query" below.
            update("$timestamp\nPOST\n/v1/device/resolve\n\n${DeviceResolve.sha256Hex(claims)}\n$nonce".toByteArray())
            Base64.getEncoder().encodeToString(sign())
        }
        // The header names and the version "2" match what CandadoClient sends for a v2 call.
        val headers = JSONObject().put("x-device-id", deviceId).put("x-timestamp", timestamp)
            .put("x-signature", signature).put("x-signature-version", "2").put("x-nonce", nonce)
        // The body travels as base64, so the exact bytes that were hashed and signed reach the
        // verifier.
        return JSONObject().put("headers", headers).put("method", "POST").put("path", "/v1/device/resolve")
            .put("body_b64", Base64.getEncoder().encodeToString(claims)).put("query", "")
    }
}
