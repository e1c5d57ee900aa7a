/*
 * Checks that launching asks Candado for the device exactly once, and that each tab opens its own
 * screen.
 */
package com.briberia.angelguard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class StartTest : AppHarness() {
    @Test
    fun tabsOpenTheirScreens() {
        launch()
        // Opening the app asks Candado for the device once, in the background.
        val asked = ShadowLog.getLogsForTag("AngelGuardIdentity").filter { it.msg.startsWith("register HTTP") || it.msg.startsWith("device ya registrado") }
        assertEquals(1, asked.size)
        listOf("SOS", "Inbox", "Yo").forEach { node(it) }
        assertTrue(screenText().contains("Botón SOS"))
        click("Inbox")
        waitForText("Mensajes")
        click("Yo")
        waitForText("Buscar actualizaciones")
        click("SOS")
        waitForText("Entrar a Candado")
    }
}
