/*
 * Registers this device's public key with the identity server and records the outcome in
 * DeviceStore. ensureRegistered derives and stores the device id from DeviceCrypto. It skips the
 * network once both the registered flag and a user id are stored; otherwise it posts device_id and
 * public_key_pem and parses the user id from the reply. Failures come back as a message string
 * instead of an exception, with null meaning success. The call uses execute(), so it blocks the
 * calling thread.
 */
package com.briberia.angelguard.identity

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Registra la llave en Candado y captura candado_user_id para resolve (v2).
 */
class DeviceIdentity(
    private val crypto: DeviceCrypto,
    private val store: DeviceStore,
    private val candadoBase: String = "https://identity.example",
) {
    companion object {
        private const val TAG = "AngelGuardIdentity"
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * All three must hold: the flag, a non-blank id and a key still present in Keystore.
     */
    fun isReady(): Boolean = store.registered && !store.deviceId.isNullOrBlank() && crypto.hasKeyPair()

    fun deviceIdOrNull(): String? = store.deviceId

    fun candadoUserIdOrNull(): Int? = store.candadoUserId

    /** @return mensaje de error o null si OK */
    fun ensureRegistered(): String? {
        return try {
            crypto.ensureKeyPair()
            val deviceId = crypto.getDeviceId()
            // The id is stored before any network call, so deviceIdOrNull has a value even when
            // registration fails.
            store.deviceId = deviceId

            // Being registered without a user id still re-posts, so a missing user id is retried
            // on the next call.
            if (store.registered && store.candadoUserId != null) {
                Log.i(TAG, "device ya registrado: ${deviceId.take(16)}…")
                return null
            }

            val pem = crypto.getPublicKeyPem()
            val body = JSONObject()
                .put("device_id", deviceId)
                .put("public_key_pem", pem)
                .toString()
                .toRequestBody(jsonMedia)

            val req = Request.Builder()
                .url("$candadoBase/v1/identity/app/register")
                .post(body)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .build()

            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                Log.i(TAG, "register HTTP ${resp.code}: ${text.take(180)}")
                when {
                    // A 409 is handled like a 200: the flag is set and the body is still searched
                    // for a user id.
                    resp.code == 200 || resp.code == 409 -> {
                        store.registered = true
                        parseAndStoreUserId(text)
                        null
                    }
                    // Any other status returns null once already registered, so an earlier
                    // registration stays valid. An error string is returned only if the device was
                    // never registered.
                    store.registered -> null
                    else -> "Candado register HTTP ${resp.code}: ${text.take(120)}"
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "ensureRegistered", e)
            // An exception with no message falls back to a fixed text.
            e.message ?: "error registro Candado"
        }
    }

    /**
     * Prefers user_id over candado_user_id. Numbers are truncated by toInt, and strings lose
     * "usr_". For example, "usr_42" stores 42, 7.9 stores 7, and "usr_abc" or 0 stores nothing,
     * leaving any earlier id. Parse errors are only logged.
     */
    private fun parseAndStoreUserId(raw: String) {
        try {
            val o = JSONObject(raw)
            val rawId = when {
                o.has("user_id") && !o.isNull("user_id") -> {
                    when (val v = o.get("user_id")) {
                        is Number -> v.toInt().toString()
                        else -> v.toString()
                    }
                }
                // A JSON null here stringifies to "null", which fails toIntOrNull and returns
                // without storing.
                o.has("candado_user_id") -> o.opt("candado_user_id").toString()
                else -> return
            }
            val numeric = rawId.replace("usr_", "").trim()
            val id = numeric.toIntOrNull() ?: return
            if (id > 0) {
                store.candadoUserId = id
                Log.i(TAG, "candado user_id=$id")
            }
        } catch (e: Exception) {
            Log.w(TAG, "parse user_id: ${e.message}")
        }
    }
}
