/*
 * Renders a scrollable profile screen that shows app and linking status and lets the user open the
 * linking page, enroll, refresh the network state and check for app updates. Data flows one way:
 * the controller's state flow is collected into vinculo, and each recomposition decides from its
 * fields which cards and buttons appear. Clicks call back into the controller through enrolar or
 * refreshEstado, and their results return through that same state. The update check is kept
 * locally in three remembered values that are reset before a coroutine calls UpdateChecker.check
 * and are filled from its result.
 */
package com.briberia.angelguard.ui.yo

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.briberia.angelguard.BuildConfig
import com.briberia.angelguard.R
import com.briberia.angelguard.data.VinculoController
import com.briberia.angelguard.data.VinculoUi
import com.briberia.angelguard.net.PanicApi
import com.briberia.angelguard.net.UpdateCheckResult
import com.briberia.angelguard.net.UpdateChecker
import kotlinx.coroutines.launch

@Composable
fun YoScreen(vinculoController: VinculoController) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED by
    // default, so changes made while the app is in the background appear once the screen is
    // visible again.
    val vinculo by vinculoController.state.collectAsStateWithLifecycle()
    // These use remember rather than rememberSaveable, so a configuration change such as rotation
    // clears the update status and the download link.
    var checking by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    var downloadUrl by remember { mutableStateOf<String?>(null) }

    // Padding comes after verticalScroll, so it belongs to the scrolled content and scrolls with
    // it, while the background fills the whole viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A1A2A))
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(R.drawable.angelguard_emblema),
            contentDescription = "AngelGuard",
            modifier = Modifier
                .width(160.dp)
                .padding(bottom = 8.dp),
            contentScale = ContentScale.Fit
        )
        Text("Yo", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(16.dp))

        // Shows the version name followed by the code in parentheses, so name 1.2 with code 12
        // reads "1.2 (12)".
        InfoCard(title = "Versión", body = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        Spacer(Modifier.height(10.dp))
        InfoCard(title = "Backend Guía", body = "https://backend.example")
        Spacer(Modifier.height(10.dp))
        InfoCard(title = "Canal Candado", body = "Neshamá readiness · emit/feed angelguard_notice")
        Spacer(Modifier.height(10.dp))
        InfoCard(
            title = "Estado red de pánico",
            body = estadoTexto(vinculo.ui, vinculo.message, vinculo.comercioNombre)
        )
        Spacer(Modifier.height(10.dp))
        InfoCard(
            title = "Candado",
            body = buildString {
                // When deviceReady is false, "Sin sesión" is shown, but the short device id and
                // name are still appended if present.
                append(if (vinculo.deviceReady) "Device listo" else "Sin sesión")
                // The trailing ellipsis marks the label as shortened, giving for example "Device
                // listo · abc…".
                vinculo.deviceIdLabel?.let { append(" · $it…") }
                vinculo.candadoNombre?.let { append("\n$it") }
            }
        )
        // The error card appears whenever lastError is non-null, even if the string is empty.
        vinculo.lastError?.let { err ->
            Spacer(Modifier.height(10.dp))
            InfoCard(title = "Último error", body = err)
        }

        Spacer(Modifier.height(16.dp))

        // The link button shows in every state except Vinculado and Enrolado, including Cargando
        // and Error, and is disabled while loading. In those two states it can appear together
        // with the enroll button below when linked is true and enrolled is false.
        if (vinculo.ui !in setOf(VinculoUi.Vinculado, VinculoUi.Enrolado)) {
            Button(
                onClick = {
                    ctx.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(PanicApi.VINCULAR_URL)
                        )
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vinculo.loading,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0B4F8A), contentColor = Color.White)
            ) {
                Text("Vincular con Guía")
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "Abre Guía, iniciá sesión y volvé con el deep link angelguard://bind",
                color = Color(0xFF8FA8C0),
                fontSize = 12.sp
            )
            Spacer(Modifier.height(12.dp))
        }

        // Shown for an explicit Vinculado state, or when the guide link exists but enrollment
        // doesn't, so the button can still appear while ui is Cargando or Error. Kotlin binds &&
        // tighter than ||, so this reads Vinculado || (linked && !enrolled).
        if (vinculo.ui == VinculoUi.Vinculado || vinculo.linked && !vinculo.enrolled) {
            // Enrolling goes through the controller, and the loading flag it sets disables this
            // button and changes its label until new state arrives.
            Button(
                onClick = { vinculoController.enrolar() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !vinculo.loading,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1B6B3A), contentColor = Color.White)
            ) {
                Text(
                    text = if (vinculo.loading) "Enrolando…" else "Enrolarme en la red",
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.height(12.dp))
        }

        // If comercioNombre is null the card reads just "Estás enrolado."; with a name it reads
        // "Estás enrolado · <name>.".
        if (vinculo.ui == VinculoUi.Enrolado) {
            InfoCard(
                title = "Red",
                body = "Estás enrolado" +
                    (vinculo.comercioNombre?.let { " · $it" } ?: "") +
                    "."
            )
            Spacer(Modifier.height(12.dp))
        }

        // The refresh button is always shown, but like the other network buttons it is disabled
        // while the controller reports loading.
        OutlinedButton(
            onClick = { vinculoController.refreshEstado() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !vinculo.loading,
            shape = RoundedCornerShape(12.dp)
        ) {
            Text("Actualizar estado de red")
        }

        Spacer(Modifier.height(20.dp))

        InfoCard(title = "Actualizaciones", body = "Repo: updates.example/descargas")
        Spacer(Modifier.height(12.dp))
        // Before launching, the click clears the previous link, so a link from an earlier
        // Available result cannot be tapped while a new check is running. While checking is true
        // the button stays disabled.
        Button(
            onClick = {
                checking = true
                status = "Buscando…"
                downloadUrl = null
                scope.launch {
                    // The when covers the three result types. Only Available sets a download link,
                    // and the other two branches clear it. The coroutine belongs to the
                    // composition scope, so it is cancelled if the screen leaves composition.
                    when (val r = UpdateChecker.check()) {
                        is UpdateCheckResult.UpToDate -> {
                            status = "Ya tenés la última (${r.remote.versionName})."
                            downloadUrl = null
                        }
                        is UpdateCheckResult.Available -> {
                            status = "Hay nueva: ${r.remote.versionName}\n${r.remote.notes}"
                            downloadUrl = r.remote.apkUrl
                        }
                        is UpdateCheckResult.Error -> {
                            status = "No pude chequear: ${r.message}"
                            downloadUrl = null
                        }
                    }
                    // Clearing checking after the when enables the button again and restores its
                    // label for every result handled above.
                    checking = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !checking,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0B4F8A), contentColor = Color.White)
        ) {
            Text(if (checking) "Buscando…" else "Buscar actualizaciones", fontWeight = FontWeight.SemiBold)
        }

        status?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = Color(0xFFE8F6FC), fontSize = 14.sp)
        }
        // The download button opens apkUrl with ACTION_VIEW, which hands the URL to whichever
        // installed app handles it.
        downloadUrl?.let {
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1B6B3A), contentColor = Color.White)
            ) { Text("Descargar e instalar APK") }
        }

        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Builds the network status card as lines: a label for the state, then the controller's status
 * line, then the store name only if it is non-blank and not already part of the status line. For
 * example, with status "Enrolado en Tienda" and store "Tienda" there are two lines, but with store
 * "Otra" a third line is added. The when is used as an expression, so adding a new VinculoUi value
 * causes a compile error until it gets a label here.
 */
private fun estadoTexto(ui: VinculoUi, statusLine: String, comercio: String?): String =
    buildString {
        append(when (ui) {
            VinculoUi.Desconocido -> "Desconocido"
            VinculoUi.Cargando -> "Consultando…"
            VinculoUi.SinVinculo -> "Sin vínculo Guía"
            VinculoUi.Vinculado -> "Vinculado — no enrolado"
            VinculoUi.Enrolado -> "Enrolado en la red"
            VinculoUi.Error -> "Error"
        })
        append("\n")
        append(statusLine)
        if (!comercio.isNullOrBlank() && !statusLine.contains(comercio)) {
            append("\n")
            append(comercio)
        }
    }

/**
 * Internal, so other screens in the module can reuse the same card look. Clip comes before
 * background so the fill follows the rounded corners, and padding comes after background so the
 * fill includes the padded area.
 */
@Composable
internal fun InfoCard(title: String, body: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF102437))
            .padding(14.dp)
    ) {
        Text(title, color = Color(0xFF7EC8E8), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(body, color = Color.White, fontSize = 15.sp, modifier = Modifier.padding(top = 4.dp))
    }
}
