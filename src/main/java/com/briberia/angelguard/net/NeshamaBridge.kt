/*
 * Connects a notice channel to a CandadoClient in three ways. refreshReadiness combines two local
 * checks and a readiness request into a CanalUi value and publishes it through the canal
 * StateFlow. emitNotice posts an event envelope to one user, and fetchFeed reads those events back
 * as FeedEvent records. The SOS and OK bridges look up the current user through candadoUserId and
 * send the notice to that user, doing nothing when no id is available. The three lambdas are read
 * again on every call, so their current answers decide each outcome.
 */
package com.briberia.angelguard.net

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Puente ligero Neshamá para AngelGuard.
 *
 * Emite vía POST /v1/neshama/send y consulta readiness del canal.
 * Solo cliente ligero Candado.
 */
class NeshamaBridge(
    private val candado: CandadoClient,
    private val hasLocalLink: () -> Boolean,
    private val deviceReady: () -> Boolean,
    private val candadoUserId: () -> Int?,
) {
    /**
     * The only mutable state in the class. Each refreshReadiness replaces it with a whole new
     * CanalUi, and readers outside see only the read-only canal view.
     */
    private val _canal = MutableStateFlow(CanalUi())
    val canal: StateFlow<CanalUi> = _canal.asStateFlow()

    /**
     * Runs in this order: local link, then device readiness, then the network. No readiness
     * request is sent when either local check fails.
     */
    fun refreshReadiness() {
        if (!hasLocalLink()) {
            _canal.value = CanalUi(CanalState.NoLocalLink, label = "Canal sin enlace")
            return
        }
        if (!deviceReady()) {
            _canal.value = CanalUi(CanalState.Unverified, label = "Canal pendiente")
            return
        }
        val resp = candado.getV2("/v1/neshama/readiness", mapOf("capability" to CAPABILITY))
        val code = resp.code
        val json = resp.json
        // A non-2xx code and a body that did not parse as JSON both land here. httpCode is stored
        // only when positive: a code of 0 or below becomes null, while 503 stays 503.
        if (code !in 200..299 || json == null) {
            _canal.value = CanalUi(CanalState.Unverified, "Canal sin verificar", httpCode = if (code > 0) code else null)
            return
        }
        // Status is lowercased, so "READY" still maps to Ready. A missing status reads as "" and
        // falls to the else branch.
        val status = json.optString("status").lowercase()
        _canal.value = when (status) {
            "ready" -> CanalUi(CanalState.Ready, "Canal OK", resp.code, status)
            "not_ready" -> CanalUi(CanalState.RielOk, "Riel OK", resp.code, status)
            else -> CanalUi(CanalState.Unverified, "Canal —", resp.code, status)
        }
    }

    /**
     * Title is cut to 40 characters and body to 160, so a 200-character body sends only its first
     * 160. Returns the server event_id, or null on a non-2xx code or when that id is absent or
     * blank.
     */
    fun emitNotice(targetUserId: Int, kind: String, title: String, body: String, alertId: String?): String? {
        val payload = JSONObject()
            .put("title", title.take(40))
            .put("body", body.take(160))
            .put("kind", kind)
            .put("app_id", APP_ID)
        // alert_id is sent only when non-blank; otherwise the key is left out of the payload.
        if (!alertId.isNullOrBlank()) payload.put("alert_id", alertId)
        // The target id goes out as a string. A fresh random trace_id is made on every call, so
        // repeated sends never share one.
        val body = JSONObject()
            .put("kind", "event")
            .put("event_type", EVENT_TYPE)
            .put("priority", "high")
            .put("target", JSONObject().put("target_type", "user").put("target_id", targetUserId.toString()))
            .put("payload", payload)
            .put("trace_id", UUID.randomUUID().toString())
        val resp = candado.postV1("/v1/neshama/send", body)
        if (resp.code !in 200..299) {
            Log.w(TAG, "emit fail kind=$kind http=${resp.code} ${resp.raw.take(120)}")
            return null
        }
        val eventId = resp.json?.optString("event_id")?.takeIf { it.isNotBlank() }
        Log.i(TAG, "emit ok kind=$kind target=$targetUserId event_id=$eventId")
        return eventId
    }

    /** Puente SOS→Neshamá: aviso sos_local al propio usuario. */
    fun emitSosBridge(alertId: String?, body: String = "Alerta SOS disparada") {
        val myId = candadoUserId()
        if (myId == null) {
            Log.i(TAG, "emit SOS skip: sin candado user_id")
            return
        }
        // The SOS notice always carries an alert_id and generates a random one when the caller
        // passes null.
        emitNotice(
            targetUserId = myId,
            kind = "sos_local",
            title = "SOS activo",
            body = body,
            alertId = alertId ?: UUID.randomUUID().toString(),
        )
    }

    /** Puente OK→Neshamá: aviso ok al propio usuario. */
    fun emitOkBridge(alertId: String?, body: String = "Alerta cancelada") {
        val myId = candadoUserId()
        if (myId == null) {
            Log.i(TAG, "emit OK skip: sin candado user_id")
            return
        }
        // Unlike the SOS bridge, a null alertId is passed through, so emitNotice leaves alert_id
        // out.
        emitNotice(
            targetUserId = myId,
            kind = "ok",
            title = "Todo bien",
            body = body,
            alertId = alertId,
        )
    }

    /** Feed ligero de avisos angelguard_notice. */
    fun fetchFeed(limit: Int = 50): List<FeedEvent> {
        val resp = candado.getV1("/v1/neshama/feed?event_type=$EVENT_TYPE&limit=$limit")
        if (resp.code !in 200..299 || resp.json == null) {
            Log.w(TAG, "feed fail http=${resp.code} ${resp.raw.take(100)}")
            return emptyList()
        }
        val arr = resp.json.optJSONArray("events") ?: return emptyList()
        val out = mutableListOf<FeedEvent>()
        // Entries that are not objects or have a blank event_id are skipped, so the result can be
        // shorter than the array.
        for (i in 0 until arr.length()) {
            val ev = arr.optJSONObject(i) ?: continue
            val eventId = ev.optString("event_id")
            if (eventId.isBlank()) continue
            val payload = ev.optJSONObject("payload") ?: JSONObject()
            val kind = payload.optString("kind", "system")
            // Sin título: se usa uno por defecto según el tipo de aviso
            val title = payload.optString("title").ifBlank {
                when (kind) {
                    "ok" -> "Todo bien"
                    "sos_local" -> "SOS activo"
                    "sos_remoto" -> "Alerta en el círculo"
                    else -> "Aviso"
                }
            }
            val body = payload.optString("body").ifBlank { "—" }
            // Accepts the id under "alert_id" or "alertId", preferring the first. When both are
            // blank the value is null.
            val alertId = payload.optString("alert_id").ifBlank { payload.optString("alertId") }
                .takeIf { it.isNotBlank() }
            // An unparseable or missing timestamp is replaced by the time of the fetch.
            val createdAt = parseIsoMs(ev.optString("created_at")) ?: System.currentTimeMillis()
            out.add(
                FeedEvent(
                    eventId = eventId,
                    kind = kind,
                    title = title,
                    body = body,
                    alertId = alertId,
                    createdAtMs = createdAt,
                ),
            )
        }
        return out
    }

    private fun parseIsoMs(raw: String): Long? {
        if (raw.isBlank()) return null
        return try {
            // Every Z becomes +0000 and fractional seconds are removed, so a UTC stamp with
            // milliseconds fits the fixed pattern. Any text that still fails to parse returns
            // null.
            val normalized = raw.replace("Z", "+0000").replace(Regex("\\.\\d+"), "")
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(normalized)?.time
        } catch (_: Exception) {
            null
        }
    }

    data class FeedEvent(
        val eventId: String,
        val kind: String,
        val title: String,
        val body: String,
        val alertId: String?,
        val createdAtMs: Long,
    )

    companion object {
        /**
         * CAPABILITY goes only to the readiness query, while EVENT_TYPE is used for both sending
         * and reading the feed.
         */
        private const val TAG = "AngelGuardNeshama"
        private const val CAPABILITY = "angelguard_notice"
        private const val APP_ID = "angelguard"
        private const val EVENT_TYPE = "angelguard_notice"
    }
}
