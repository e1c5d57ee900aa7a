/*
 * Robolectric tests on AppHarness. One checks that feed events reach the Inbox once each and
 * newest first. The other checks that the canal label and the transport line follow simulated
 * connectivity callbacks.
 */
package com.briberia.angelguard

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

class ChannelTest : AppHarness() {
    @Test
    fun feedEventsReachTheInboxOnceEachNewestFirst() {
        launch()
        click("Inbox")
        waitForText("Sin mensajes")
        // Feed polling runs only while SosScreen is composed, so the SOS tab must be open for
        // poll() to fetch anything.
        click("SOS") // the feed is polled while the SOS tab is open
        val me = app.deviceIdentity.candadoUserIdOrNull()!!
        app.neshamaBridge.emitNotice(me, "system", "Aviso uno", "primero", null)
        // The two events must differ at one-second granularity, or their order could not be
        // decided.
        Thread.sleep(1100) // the feed's times count in seconds
        app.neshamaBridge.emitNotice(me, "system", "Aviso dos", "segundo", null)
        // The second poll returns the same events again; the counts below check that merging does
        // not duplicate them.
        repeat(2) { poll() }
        click("Inbox")
        waitForText("Aviso uno")
        val shown = screenText().lines()
        assertEquals(1, shown.count { it == "Aviso uno" })
        assertEquals(1, shown.count { it == "Aviso dos" })
        // The newer notice must be listed above the older one.
        assertEquals(true, shown.indexOf("Aviso dos") < shown.indexOf("Aviso uno"))
    }

    @Test
    fun canalFollowsTransportsAndReadiness() {
        launch()
        waitForText("Canal OK")
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        // Every registered callback, including ConnectivityMonitor's, receives the loss and resets
        // both transports to false. poll() then lets the canal state be evaluated again.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        poll()
        waitForText("Canal sin enlace")
        waitForText("Wifi: no · Móvil: no")
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Capabilities with only the wifi transport bring the state back to wifi true and cellular
        // false.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network, wifi) }
        poll()
        waitForText("Wifi: sí · Móvil: no")
        waitForText("Canal OK")
    }
}
