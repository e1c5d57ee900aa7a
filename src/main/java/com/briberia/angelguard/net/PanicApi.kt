/*
 * Wraps a JSON-over-HTTP backend whose calls each carry a device identity object. Every public
 * call first asks resolveProvider for that identity: when it returns null, the call returns
 * PendingFirma without any network traffic. Otherwise the identity goes in the "resolve" key and
 * the body goes through post. post runs the request synchronously, so the calling thread blocks
 * until a response arrives or a timeout fires. It then turns the HTTP status and the body's "ok"
 * flag into an Ok or Fail result.
 */
package com.briberia.angelguard.net

import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Cliente REST hacia el backend panico de AngelGuard. Todas las llamadas a
 * disparar/cancelar/estado/enrolar/desenrolar/vincular llevan la identidad de
 * dispositivo resuelta por [resolveProvider].
 */
class PanicApi(
    private val baseUrl: String = "https://backend.example/panico/api/angelguard",
    private val resolveProvider: () -> JSONObject? = { null }
) {
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /** true si hay identidad de dispositivo disponible para firmar las llamadas. */
    fun hasDeviceFirma(): Boolean = resolveProvider() != null

    // ─── Endpoints firmados (device) ───
    fun estado(): PanicResult {
        // The identity is resolved again on each call, so a provider that starts returning a value
        // takes effect without rebuilding this client.
        val r = resolveProvider() ?: return PanicResult.PendingFirma()
        return post("estado.php", JSONObject().put("resolve", r))
    }

    fun disparar(extra: JSONObject = JSONObject()): PanicResult {
        val r = resolveProvider() ?: return PanicResult.PendingFirma()
        // Rebuilding from toString copies the caller's object, so the caller's object is left
        // unchanged. The keys "resolve", "tipo" and "sos_intent_id" overwrite any keys of the same
        // name in extra. A fresh UUID is drawn on every call, so a repeated trigger sends a
        // different intent id.
        val body = JSONObject(extra.toString())
            .put("resolve", r)
            .put("tipo", "alerta")
            .put("sos_intent_id", UUID.randomUUID().toString())
        return post("disparar.php", body)
    }

    fun cancelar(extra: JSONObject = JSONObject()): PanicResult {
        val r = resolveProvider() ?: return PanicResult.PendingFirma()
        // Same copy-and-overwrite as disparar, but only "resolve" is added.
        return post("cancelar.php", JSONObject(extra.toString()).put("resolve", r))
    }

    fun enrolar(): PanicResult {
        val r = resolveProvider() ?: return PanicResult.PendingFirma()
        return post("enrolar.php", JSONObject().put("resolve", r))
    }

    fun desenrolar(): PanicResult {
        val r = resolveProvider() ?: return PanicResult.PendingFirma()
        return post("desenrolar.php", JSONObject().put("resolve", r))
    }

    /** Vinculación con un token de enlace, firmada con la identidad local. */
    fun vincularConBind(bindToken: String): PanicResult {
        val r = resolveProvider() ?: return PanicResult.PendingFirma()
        // This call and vincular post to the same endpoint. They differ only in sending "bind" or
        // "confirmar_usuario_id".
        return post("vincular.php", JSONObject().put("resolve", r).put("bind", bindToken))
    }

    /** Vinculación confirmando el usuario_id indicado. */
    fun vincular(usuarioId: Int): PanicResult {
        val r = resolveProvider() ?: return PanicResult.PendingFirma()
        return post("vincular.php", JSONObject().put("resolve", r).put("confirmar_usuario_id", usuarioId))
    }

    // ─── helpers ───
    private fun post(endpoint: String, payload: JSONObject, requireOk: Boolean = true): PanicResult {
        return try {
            val req = Request.Builder()
                .url("$baseUrl/$endpoint")
                .post(payload.toString().toRequestBody(jsonMedia))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .build()
            client.newCall(req).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                Log.i(TAG, "$endpoint → HTTP ${resp.code} ${raw.take(160)}")
                // A body that is empty or not JSON becomes an empty object. Its "ok" then reads
                // false, and the reason falls through to the later fallbacks.
                val json = try { JSONObject(raw) } catch (e: Exception) { JSONObject() }
                val appOk = json.optBoolean("ok", false)
                if (resp.isSuccessful) {
                    // A 2xx response still fails unless the body has ok:true. For example, HTTP
                    // 200 with {"error":"x"} gives Fail("x", 200).
                    if (requireOk && !appOk) {
                        val reason = json.optString("detail")
                            .ifBlank { json.optString("error") }
                            .ifBlank { json.optString("mensaje") }
                            .ifBlank { "HTTP ${resp.code} sin ok:true" }
                        PanicResult.Fail(reason, resp.code)
                    } else {
                        PanicResult.Ok(raw, json, alertIdFrom(json))
                    }
                } else {
                    // For non-2xx responses, the reason tries detail, error and mensaje in that
                    // order. It then falls back to the first 200 characters of the raw body, and
                    // finally to the bare status code.
                    val reason = json.optString("detail")
                        .ifBlank { json.optString("error") }
                        .ifBlank { json.optString("mensaje") }
                        .ifBlank { raw.take(200) }
                        .ifBlank { "HTTP ${resp.code}" }
                    PanicResult.Fail(reason, resp.code)
                }
            }
        } catch (e: Exception) {
            // Exceptions such as a timeout, an unreachable host or a malformed URL report httpCode
            // 0, which no real HTTP response uses.
            PanicResult.Fail(e.message ?: "error de red", 0)
        }
    }

    private fun alertIdFrom(json: JSONObject): String? {
        // "alerta_id" wins over "alert_id". If both are absent or blank, the result is null.
        val id = json.optString("alerta_id").ifBlank { json.optString("alert_id") }
        return id.ifBlank { null }
    }

    companion object {
        private const val TAG = "AngelGuardPanicApi"

        /** URL del flujo de vinculación web. */
        const val VINCULAR_URL =
            "https://backend.example/auth/vincular_candado.php?from=angelguard&return_scheme=angelguard"
    }
}
