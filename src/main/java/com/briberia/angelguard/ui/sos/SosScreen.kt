/*
 * Renders the SOS tab from four StateFlows: the controller's ui, the bridge's canal, the
 * connectivity state and the vinculo state. The round button only forwards press start and end to
 * the controller, which owns the hold timing. The screen draws the resulting progress, holdMode
 * and slot. Polling follows the composition: it starts when the tab appears and stops when it
 * leaves. The two backend action buttons are disabled while actionBusy is true, while the settings
 * button is always enabled.
 */
package com.briberia.angelguard.ui.sos

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.briberia.angelguard.data.HoldMode
import com.briberia.angelguard.data.SlotKind
import com.briberia.angelguard.data.SosController
import com.briberia.angelguard.data.SosUiState
import com.briberia.angelguard.data.VinculoController
import com.briberia.angelguard.net.ConnectivityMonitor
import com.briberia.angelguard.net.NeshamaBridge
import com.briberia.angelguard.ui.yo.InfoCard

/**
 * Tab "SOS": botón de pánico (mantener 3 s para enviar, y otra vez 3 s para cancelar),
 * estado de la alerta, del canal y de la red, y las acciones Candado / enrolar.
 */
@Composable
fun SosScreen(
    controller: SosController,
    connectivityMonitor: ConnectivityMonitor,
    vinculoController: VinculoController,
    neshamaBridge: NeshamaBridge,
    onOpenSettings: () -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so a
    // backgrounded screen does not recompose.
    val ui by controller.ui.collectAsStateWithLifecycle()
    val canal by neshamaBridge.canal.collectAsStateWithLifecycle()
    val red by connectivityMonitor.state.collectAsStateWithLifecycle()
    val vinculo by vinculoController.state.collectAsStateWithLifecycle()

    // El feed y el canal se consultan solo mientras la pantalla está compuesta.
    DisposableEffect(controller) {
        // The effect is keyed on controller: a different controller instance first gets
        // stopPolling on the old one, then startPolling on the new one.
        controller.startPolling()
        onDispose { controller.stopPolling() }
    }

    // The scroll lets the stacked cards fit on short screens. Padding comes after background, so
    // the background reaches the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A1A2A))
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("SOS", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))

        // slotLabel returns a text and a background color for the banner; both change together
        // with ui.slot.
        val (slotText, slotColor) = slotLabel(ui.slot)
        Text(
            slotText,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(slotColor)
                .padding(12.dp),
        )
        Spacer(Modifier.height(20.dp))

        SosButton(ui, onPressStart = controller::onPressStart, onPressEnd = controller::onPressEnd)
        Spacer(Modifier.height(20.dp))

        // One line per source, joined with newlines: the Candado line, the canal label, the
        // transport line and the vinculo message. Tests look for the exact transport text, for
        // example "Wifi: sí · Móvil: no".
        InfoCard(
            title = "Estado",
            body = listOf(
                ui.candadoLine,
                canal.label,
                "Wifi: ${if (red.wifi) "sí" else "no"} · Móvil: ${if (red.cellular) "sí" else "no"}",
                vinculo.message,
            ).joinToString("\n"),
        )
        // message and note take space only when they are non-null.
        ui.message?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = Color(0xFFE8F6FC), fontSize = 14.sp, modifier = Modifier.fillMaxWidth())
        }
        ui.note?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = Color(0xFF8FA8C0), fontSize = 12.sp, modifier = Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(16.dp))

        // Both backend actions check the same actionBusy flag, so while one is running, neither
        // can be started again.
        Button(
            onClick = { controller.entrarACandado() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !ui.actionBusy,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0B4F8A), contentColor = Color.White),
        ) {
            Text("Entrar a Candado", fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = { controller.enrolarmeEnLaRed() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !ui.actionBusy,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1B6B3A), contentColor = Color.White),
        ) {
            Text("Enrolarme en la red", fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(8.dp))
        // Only calls onOpenSettings; it is not gated by actionBusy.
        OutlinedButton(
            onClick = onOpenSettings,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        ) {
            Text("Vincular con Guía en Yo")
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** Cada slot con su texto y un color que lo distingue de los demás. */
private fun slotLabel(slot: SlotKind): Pair<String, Color> = when (slot) {
    // The when has no else branch, so any new SlotKind value needs its own line here before this
    // compiles.
    SlotKind.Paz -> "En paz: sin alertas" to Color(0xFF1B6B3A)
    SlotKind.Enviando -> "Enviando alerta…" to Color(0xFFB45309)
    SlotKind.AlertaPropia -> "Tu alerta está activa" to Color(0xFFC62828)
    SlotKind.Cancelando -> "Cancelando alerta…" to Color(0xFF8A6D00)
    SlotKind.Cancelado -> "Alerta cancelada" to Color(0xFF455A64)
    SlotKind.AlertaAjena -> "Alerta en tu red: alguien pidió ayuda" to Color(0xFF7B1FA2)
}

/**
 * Botón redondo que se llena de abajo hacia arriba mientras se mantiene presionado; el progreso
 * viene del controller (fillProgress al armar, holdProgress al cancelar).
 */
@Composable
private fun SosButton(ui: SosUiState, onPressStart: () -> Unit, onPressEnd: () -> Unit) {
    // Only one hold runs at a time, so the larger of the two progresses drives the fill. Coercing
    // keeps the fillMaxHeight fraction in 0..1. For example, 0.5 fills 100 dp of the 200 dp
    // button.
    val fill = maxOf(ui.fillProgress, ui.holdProgress).coerceIn(0f, 1f)
    // Order matters: a running hold overrides everything else, and Enviando is checked before
    // alertaViva. So a press during an active alert shows "CANCELANDO…", while sending shows
    // "ENVIANDO…" with no hint.
    val (label, hint) = when {
        ui.holdMode == HoldMode.Activating -> "ARMANDO…" to "Soltá para no enviar"
        ui.holdMode == HoldMode.Cancelling -> "CANCELANDO…" to "Soltá para seguir con la alerta"
        ui.slot == SlotKind.Enviando -> "ENVIANDO…" to ""
        ui.alertaViva -> "ALERTA ACTIVA" to "Mantené 3 s para cancelar"
        else -> "SOS" to "Mantené 3 s para enviar"
    }
    // While alertaViva is true, both the base color and the fill color switch.
    Box(
        modifier = Modifier
            .size(200.dp)
            .clip(CircleShape)
            .background(if (ui.alertaViva) Color(0xFF7F1D1D) else Color(0xFF8E2424))
            .semantics { contentDescription = "Botón SOS" }
            .pointerInput(Unit) {
                // onPress suspends at tryAwaitRelease until the finger lifts or the press is
                // cancelled. tryAwaitRelease returns false instead of throwing, so onPressEnd
                // follows onPressStart in both cases.
                detectTapGestures(onPress = {
                    onPressStart()
                    tryAwaitRelease()
                    onPressEnd()
                })
            },
        contentAlignment = Alignment.Center,
    ) {
        // The fill is anchored to the bottom with a height fraction, so it grows upward. It is
        // declared before the Column, so the labels are drawn on top of it.
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(fill)
                .background(if (ui.alertaViva) Color(0xFFF9A825) else Color(0xFFE53935)),
        )
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(label, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // The hint is empty only while sending, and then no second line is drawn.
            if (hint.isNotEmpty()) {
                Text(hint, color = Color.White, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
        }
    }
}
