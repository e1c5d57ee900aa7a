package com.briberia.angelguard

import com.briberia.angelguard.data.SlotKind
import com.briberia.angelguard.net.PanicResult
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SosTest : AppHarness() {
    /**
     * A getter rather than a stored value, so each assertion reads the ui state as it is at that
     * moment.
     */
    private val slot get() = app.sosController.ui.value.slot

    @Test
    fun holdFiresTheAlertAndHoldingAgainCancelsIt() {
        launch()
        linkAndEnrol()
        click("SOS")
        hold("Botón SOS", 3100)
        waitForText("Tu alerta está activa")
        assertEquals(SlotKind.AlertaPropia, slot)
        assertTrue(app.sosController.ui.value.lastAlertId!!.startsWith("alr_"))

        // Released before 3 s: the alert goes on.
        hold("Botón SOS", 1000)
        waitForText("Tu alerta está activa")

        // A second full hold while an alert is active cancels that alert instead of firing a new
        // one.
        hold("Botón SOS", 3100)
        waitFor("Cancelado") { slot == SlotKind.Cancelado }
        waitForText("En paz: sin alertas")
        // The backend closed it: there is nothing left to cancel.
        assertEquals("sin alerta abierta", (app.panicApi.cancelar() as PanicResult.Fail).reason)

        click("Inbox")
        // Each text only has to appear somewhere; the order of this list is not checked.
        listOf("ALERTA ENVIADA", "SOS activo", "CANCELADO", "Todo bien").forEach { waitForText(it) }
    }

    @Test
    fun releasingEarlySendsNothing() {
        launch()
        linkAndEnrol()
        click("SOS")
        hold("Botón SOS", 1500)
        // Gives any late effect of the short hold 100 ms to show before the state and notices are
        // read.
        settle(100)
        assertEquals(SlotKind.Paz, slot)
        assertTrue(runBlocking { app.noticesStore.notices.first() }.isEmpty())
    }

    @Test
    fun anotherPhonesAlertShowsHereUntilItsOk() {
        launch()
        linkAndEnrol()
        click("SOS")
        val other = OtherPhone()
        other.api.vincularConBind(guiaLink().getQueryParameter("bind")!!)
        other.api.enrolar()
        assertTrue(other.api.disparar() is PanicResult.Ok)
        poll()
        waitForText("Alerta en tu red: alguien pidió ayuda")
        other.api.cancelar()
        poll()
        waitForText("En paz: sin alertas")
    }

    @Test
    fun enrolFromSosNeedsALinkFirst() {
        launch()
        click("Enrolarme en la red")
        // enrolar.php refuses with 409 until the user is linked; the app shows the backend's
        // detail after "Enrol: ".
        waitForText("Enrol: sin vínculo Guía: vinculá antes de enrolar")
        // Delivers the bind link to the already running activity, not at cold start.
        controller.newIntent(android.content.Intent(android.content.Intent.ACTION_VIEW, guiaLink()))
        waitForText("Vinculado — no enrolado")
        click("SOS")
        click("Enrolarme en la red")
        waitForText("Enrolado en la red de pánico.")
    }

    @Test
    fun enteringCandadoRegistersTheDevice() {
        launch()
        click("Entrar a Candado")
        waitForText("Listo: estás en Candado. Ahora vinculá Guía y enrolate.")
        assertTrue(screenText().contains("Candado: OK · android-"))
    }
}
