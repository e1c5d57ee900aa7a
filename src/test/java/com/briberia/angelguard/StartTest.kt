package com.briberia.angelguard

import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppHarness() {
    @Test
    fun tabsOpenTheirScreens() {
        launch()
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
