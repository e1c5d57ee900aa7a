/*
 * Keeps a newest-first log of alert notices as one JSON string in a preferences DataStore and
 * exposes it as a Flow. appendLocal puts device-side entries at the front, and mergeFeed adds
 * remote feed events not yet stored, then re-sorts them by time. Both skip eventIds already
 * present and keep at most 100 rows. hasActiveRemoteAlertFrom checks a notice list for a recent
 * remote SOS that has not been cancelled. Every read and write goes through parse and serialize,
 * so a malformed stored string reads as an empty list.
 */
package com.briberia.angelguard.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.briberia.angelguard.net.NeshamaBridge
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

internal val Context.noticesDataStore: DataStore<Preferences> by preferencesDataStore(name = "angelguard_notices")

class NoticesStore(private val context: Context) {
    private val key = stringPreferencesKey("notices_json")

    // Emits the whole parsed list again on every DataStore change. A missing key gives an empty
    // list.
    val notices: Flow<List<Notice>> =
        context.noticesDataStore.data.map { p ->
            parse(p[key] ?: "[]")
        }

    /** Registro local inmediato. Idempotente por eventId: si ya hay una
     *  fila con ese eventId, no se añade otra. */
    suspend fun appendLocal(kind: String, title: String, body: String, alertId: String? = null, eventId: String? = null) {
        context.noticesDataStore.edit { p ->
            val list = parse(p[key] ?: "[]").toMutableList()
            // Returning from the edit lambda leaves the stored string unchanged, so a repeated
            // eventId is a no-op.
            if (eventId != null && list.any { it.eventId == eventId }) return@edit
            // Building the id from eventId gives the same id that mergeFeed would give the same
            // event.
            val id = eventId?.let { "agn_$it" }
                     ?: ("agn_" + UUID.randomUUID().toString().replace("-", "").take(16))
            // Inserting at index 0 keeps newest first without sorting, because the timestamp is
            // the current time.
            list.add(0, Notice(id, title, body, kind, System.currentTimeMillis(), alertId, eventId))
            p[key] = serialize(list.take(100))
        }
    }

    /** Registra un SOS disparado desde este dispositivo. */
    suspend fun recordSosLocal(alertId: String?) {
        appendLocal("sos_local", "ALERTA ENVIADA", "SOS disparado desde este dispositivo", alertId)
    }

    /** Registra la cancelación (OK) de una alerta. */
    suspend fun recordOk(alertId: String?) {
        appendLocal("ok", "CANCELADO", "Alerta cancelada", alertId)
    }

    /** Fusiona el feed: solo los eventos cuyo eventId no exista. Devuelve true si hubo cambios. */
    suspend fun mergeFeed(events: List<NeshamaBridge.FeedEvent>): Boolean {
        var added = false
        context.noticesDataStore.edit { p ->
            val list = parse(p[key] ?: "[]").toMutableList()
            // The set grows as events are added, so a duplicate inside one batch is added only
            // once.
            val have = list.mapNotNull { it.eventId }.toHashSet()
            for (ev in events) {
                if (ev.eventId !in have) {
                    list.add(Notice(
                        id = "agn_" + ev.eventId, title = ev.title, body = ev.body,
                        kind = ev.kind, createdAtMs = ev.createdAtMs,
                        alertId = ev.alertId, eventId = ev.eventId,
                    ))
                    have.add(ev.eventId); added = true
                }
            }
            // Feed events carry their own timestamps, so the list is re-sorted. For example, 98
            // stored rows plus 5 new ones keep the 100 newest.
            if (added) p[key] = serialize(list.sortedByDescending { it.createdAtMs }.take(100))
        }
        return added
    }

    /** Hay un SOS remoto reciente SIN un OK posterior del mismo alertId. */
    suspend fun hasActiveRemoteAlert(now: Long = System.currentTimeMillis()): Boolean =
        hasActiveRemoteAlertFrom(notices.first(), now)

    fun hasActiveRemoteAlertFrom(list: List<Notice>, now: Long = System.currentTimeMillis()): Boolean {
        val windowMs = 14 * 60_000L // 14 min
        // An sos_remoto row for alert A created 10 minutes ago counts unless an ok row for A
        // exists at or after it. At 14 minutes it expires.
        return list.any { n ->
            n.kind == "sos_remoto" &&
            (now - n.createdAtMs) < windowMs &&
            list.none { o -> o.kind == "ok" && o.alertId != null && o.alertId == n.alertId && o.createdAtMs >= n.createdAtMs }
        }
    }

    // optString returns an empty string for absent fields. Blank alertId and eventId become null,
    // and any malformed element empties the whole list.
    private fun parse(raw: String): List<Notice> = try {
        val arr = JSONArray(raw)
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(Notice(o.optString("id"), o.optString("title"), o.optString("body"),
                    o.optString("kind"), o.optLong("createdAtMs"),
                    o.optString("alertId").takeIf { it.isNotBlank() },
                    o.optString("eventId").takeIf { it.isNotBlank() }))
            }
        }
    } catch (_: Exception) { emptyList() }

    // A null alertId or eventId is written as an empty string, which parse turns back into null.
    private fun serialize(list: List<Notice>): String = JSONArray().apply {
        list.forEach { n -> put(JSONObject().put("id", n.id).put("title", n.title)
            .put("body", n.body).put("kind", n.kind).put("createdAtMs", n.createdAtMs)
            .put("alertId", n.alertId ?: "").put("eventId", n.eventId ?: "")) }
    }.toString()
}
