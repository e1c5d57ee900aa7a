/*
 * Tests rules through the app's own services: how long a remote alert stays active in
 * noticesStore, deduplication of notices by event id, recovery of the user id when registration
 * meets a known key, and the reason and code carried by PanicApi failures.
 */
package com.briberia.angelguard

import com.briberia.angelguard.data.Notice
import com.briberia.angelguard.net.NeshamaBridge
import com.briberia.angelguard.net.PanicApi
import com.briberia.angelguard.net.PanicResult
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, through the app's own services. */
class RulesTest : AppHarness() {
    /**
     * A fixed clock in milliseconds, so notice ages are exact.
     */
    private val now = 1_800_000_000_000L
    /**
     * The id is built from kind and age, and the timestamp is now minus the given minutes. For
     * example, 2.0 minutes gives now − 120000.
     */
    private fun notice(kind: String, alertId: String?, minutesAgo: Double) =
        Notice("n$kind$minutesAgo", kind, "", kind, now - (minutesAgo * 60_000).toLong(), alertId)

    @Test
    fun aRemoteAlertLastsUntilItsOkOrFourteenMinutes() {
        val store = app.noticesStore
        // One minute old is still active, while fourteen minutes old is not.
        assertTrue(store.hasActiveRemoteAlertFrom(listOf(notice("sos_remoto", "a", 1.0)), now))
        assertFalse(store.hasActiveRemoteAlertFrom(listOf(notice("sos_remoto", "a", 14.0)), now))
        // An ok with the same alert id that is newer than the SOS ends it.
        assertFalse(store.hasActiveRemoteAlertFrom(listOf(notice("sos_remoto", "a", 2.0), notice("ok", "a", 1.0)), now))
        // An ok for another alert, or from before the SOS, or for an SOS without id, leaves it active.
        assertTrue(store.hasActiveRemoteAlertFrom(listOf(notice("sos_remoto", "a", 2.0), notice("ok", "b", 1.0)), now))
        // The ok here is three minutes old, older than the two-minute SOS, so the alert stays
        // active.
        assertTrue(store.hasActiveRemoteAlertFrom(listOf(notice("sos_remoto", "a", 2.0), notice("ok", "a", 3.0)), now))
        // Null alert ids never pair, so a null ok does not end a null SOS.
        assertTrue(store.hasActiveRemoteAlertFrom(listOf(notice("sos_remoto", null, 2.0), notice("ok", null, 1.0)), now))
    }

    @Test
    fun noticesAreKeptOnceEach() = runBlocking {
        val store = app.noticesStore
        store.appendLocal("system", "uno", "", eventId = "e1")
        // The second append reuses e1, so only the first title, "uno", is kept.
        store.appendLocal("system", "uno otra vez", "", eventId = "e1")
        val ev = NeshamaBridge.FeedEvent("e2", "ok", "dos", "", "a", System.currentTimeMillis())
        // Returns true because e2 is new. The duplicate ev inside the list and the e1 already
        // stored are dropped.
        assertTrue(store.mergeFeed(listOf(ev, ev, NeshamaBridge.FeedEvent("e1", "ok", "uno feed", "", null, 0))))
        // Nothing new, so mergeFeed reports false.
        assertFalse(store.mergeFeed(listOf(ev)))
        assertEquals(listOf("dos", "uno"), store.notices.first().map { it.title })
    }

    @Test
    fun aKnownDeviceGetsItsUserBackThrough409() {
        launch()
        val user = app.deviceIdentity.candadoUserIdOrNull()!!
        // Clearing both fields makes ensureRegistered register again. The backend already knows
        // this key, and the stored user id must come back through that 409.
        app.deviceStore.registered = false
        app.deviceStore.candadoUserId = null
        assertEquals(null, app.deviceIdentity.ensureRegistered())
        assertEquals(user, app.deviceIdentity.candadoUserIdOrNull())
        assertTrue(app.deviceIdentity.isReady())
    }

    @Test
    fun backendFailuresCarryTheirReasonAndCode() {
        launch()
        // Enrolling before any Guía link is refused with 409 and this reason text.
        val refused = app.panicApi.enrolar() as PanicResult.Fail
        assertEquals(409, refused.httpCode)
        assertEquals("sin vínculo Guía: vinculá antes de enrolar", refused.reason)
        // An unreachable host gives httpCode 0, meaning there was no HTTP response.
        val unreachable = PanicApi("https://nowhere.example/api") { org.json.JSONObject() }.estado() as PanicResult.Fail
        assertEquals(0, unreachable.httpCode)
        // A PanicApi built with no arguments answers estado with PendingFirma.
        assertTrue(PanicApi().estado() is PanicResult.PendingFirma)
    }
}
