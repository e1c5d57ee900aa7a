package com.briberia.angelguard

import android.content.Intent
import android.net.Uri
import com.briberia.angelguard.net.PanicApi
import com.briberia.angelguard.net.PanicResult
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StandIns

class YoTest : AppHarness() {
    private fun nextBrowserPage(): String {
        // Takes the next activity the app started from Robolectric. This fails if none was
        // started, because Robolectric then returns null.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        return started.dataString!!
    }

    @Test
    fun linkButtonOpensTheGuiaPage() {
        launch()
        click("Yo")
        click("Vincular con Guía")
        assertEquals(PanicApi.VINCULAR_URL, nextBrowserPage())
    }

    @Test
    fun coldStartDeepLinkBindsAndShowsYo() {
        launch(Intent(Intent.ACTION_VIEW, guiaLink()))
        waitForText("Vinculado — no enrolado")
        node("Actualizar estado de red")
        waitForText("Kiosco Central")
    }

    @Test
    fun aLinkWithoutTokenIsIgnoredAndABadOneFails() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("angelguard://bind?bind=")))
        // An empty bind value is dropped before any call, so no token waits and the SOS screen
        // stays.
        assertEquals(null, activity.pendingBindToken)
        node("Entrar a Candado")
        // "nope" was never issued by the link page, so vincular.php answers 400 with this detail.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("angelguard://bind?bind=nope")))
        waitForText("Vínculo falló: token de vínculo desconocido")
        node("Último error")
    }

    @Test
    fun aBadTokenAtColdStartStaysFailedOnceTheStartRefreshAnswers() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("angelguard://bind?bind=zz-not-a-token")))
        waitForText("Vínculo falló: token de vínculo desconocido")
        settle(100)
        // Passing screenText as the message shows the whole screen if the later start refresh
        // overwrote the failure.
        assertTrue(screenText(), "Vínculo falló: token de vínculo desconocido" in screenText())
    }

    @Test
    fun panelFollowsTheBackendAndClientCallsWithoutScreen() {
        launch()
        click("Yo")
        waitForText("Sin vínculo Guía")
        assertEquals("usuario Guía inexistente", (app.panicApi.vincular(999) as PanicResult.Fail).reason)
        assertTrue(app.panicApi.vincular(501) is PanicResult.Ok)
        click("Actualizar estado de red")
        waitForText("Vinculado — no enrolado")
        click("Enrolarme en la red")
        waitForText("Estás enrolado · Kiosco Central.")
        // Unenrolling outside the screen leaves the panel stale until the next refresh.
        assertTrue(app.panicApi.desenrolar() is PanicResult.Ok)
        click("Actualizar estado de red")
        waitForText("Vinculado — no enrolado")
    }

    @Test
    fun updateCheckAnswersNewerSameOrCannotTell() {
        val version = File(StandIns.descargas, "version.json")
        // Kept so the finally block can restore the published file for later tests in the same
        // JVM.
        val published = version.readText()
        try {
            launch()
            click("Yo")
            click("Buscar actualizaciones")
            waitForText("Hay nueva: 1.0.9-lite\nMejoras en el canal Neshamá.")
            click("Descargar e instalar APK")
            assertEquals("https://updates.example/descargas/AngelGuard-1.0.9-lite.apk", nextBrowserPage())

            // A file with version_code 9 must not count as newer, so the download button
            // disappears.
            version.writeText("""{"version_code": 9, "version_name": "1.0.8-lite", "apk_url": "https://updates.example/descargas/a.apk"}""")
            click("Buscar actualizaciones")
            waitForText("Ya tenés la última (1.0.8-lite).")
            assertTrue("Descargar e instalar APK" !in screenText())

            version.writeText("sin versión")
            click("Buscar actualizaciones")
            // Non-JSON text fails the check; only the prefix is compared, because the parse
            // message may vary.
            waitForText("No pude chequear: ")
            version.delete()
            click("Buscar actualizaciones")
            waitForText("No pude chequear: HTTP 404")
        } finally {
            version.writeText(published)
        }
    }
}
