/*
 * Runs an SOS button screen by keeping one SosUiState in a StateFlow and updating it from press
 * gestures, network results and a periodic feed poll. A long press while idle fills progress for
 * HOLD_MS, then fires the panic call, records the alert locally, emits it over the bridge and
 * merges the fresh feed. A long press while an own alert is live does the same for cancellation,
 * then returns to Paz after a short flash. Polling every 30 seconds merges the remote feed and
 * switches between Paz and AlertaAjena unless an own alert, a send or a cancel is in progress.
 * Network and bridge calls run on the IO dispatcher, and state changes happen back on the Main
 * scope.
 */
package com.briberia.angelguard.data

import android.app.Application
import android.util.Log

import com.briberia.angelguard.identity.DeviceIdentity
import com.briberia.angelguard.net.NeshamaBridge
import com.briberia.angelguard.net.PanicApi
import com.briberia.angelguard.net.PanicResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SosController(
    app: Application,
    private val noticesStore: NoticesStore,
    private val panicApi: PanicApi,
    private val deviceIdentity: DeviceIdentity,
    private val neshama: NeshamaBridge,
) {
    /**
     * SupervisorJob keeps one failing child, such as a poll that throws, from cancelling the hold,
     * flash and poll jobs. With Main.immediate, a launch from the main thread runs up to its first
     * suspension before launch returns.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * One handle per kind of job, so each can be cancelled or replaced without touching the
     * others.
     */
    private var holdJob: Job? = null
    private var cancelFlashJob: Job? = null
    private var pollJob: Job? = null

    private val _ui = MutableStateFlow(SosUiState())
    val ui: StateFlow<SosUiState> = _ui.asStateFlow()

    init {
        refreshCandadoLine()
    }

    fun refreshCandadoLine() {
        // If identity is ready and a firma is present, the line shows the first 18 characters of
        // the device id, or "device" when the id is null. If only identity is ready, it shows
        // registered without firma. Otherwise it shows no session.
        val line = when {
            deviceIdentity.isReady() && panicApi.hasDeviceFirma() ->
                "Candado: OK · ${deviceIdentity.deviceIdOrNull()?.take(18) ?: "device"}…"
            deviceIdentity.isReady() -> "Candado: registrado · falta firma resolve"
            else -> "Candado: sin sesión"
        }
        _ui.update { it.copy(candadoLine = line) }
    }

    fun startPolling() {
        // Repeated calls do nothing while the loop runs. A cancelled or finished job lets a new
        // loop start.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (isActive) {
                // Readiness, fetch and merge run together on IO. An empty feed leaves the notices
                // store untouched.
                withContext(Dispatchers.IO) {
                    neshama.refreshReadiness()
                    val remote = neshama.fetchFeed()
                    if (remote.isNotEmpty()) {
                        noticesStore.mergeFeed(remote)
                    }
                }
                // The slot is reconciled on Main after each pass, so the period is 30 s plus the
                // fetch time. Cancelling pollJob usually lands in the delay.
                applyRemoteSlotFromNotices()
                delay(30_000)
            }
        }
        // This one-shot refresh runs only when a new loop was launched. pollJob does not track it,
        // so stopPolling cannot cancel it.
        scope.launch {
            withContext(Dispatchers.IO) {
                neshama.refreshReadiness()
            }
        }
    }

    fun stopPolling() {
        pollJob?.cancel()
        // Clearing the handle lets startPolling launch a fresh loop later.
        pollJob = null
    }

    private suspend fun applyRemoteSlotFromNotices() {
        // Read before update, because the update lambda may be retried and must not suspend.
        val remoteActive = noticesStore.hasActiveRemoteAlert()
        _ui.update { cur ->
            when {
                // A live own alert always wins, and send and cancel phases are never interrupted
                // by the poll. Otherwise a remote alert sets AlertaAjena, and its absence turns
                // AlertaAjena back into Paz.
                cur.alertaViva -> cur
                cur.slot == SlotKind.Enviando || cur.slot == SlotKind.Cancelando || cur.slot == SlotKind.Cancelado -> cur
                remoteActive -> when (cur.slot) {
                    SlotKind.AlertaAjena -> cur
                    else -> cur.copy(slot = SlotKind.AlertaAjena)
                }
                else -> when (cur.slot) {
                    SlotKind.AlertaAjena -> cur.copy(slot = SlotKind.Paz)
                    else -> cur
                }
            }
        }
    }

    fun entrarACandado() {
        // When called on the main thread, Main.immediate sets actionBusy before launch returns, so
        // a second tap in a row is rejected here.
        if (_ui.value.actionBusy) return
        scope.launch {
            _ui.update { it.copy(actionBusy = true, message = "Entrando a Candado…") }
            // A null error means registration succeeded. The status line is refreshed afterwards
            // so it reflects the new identity.
            val err = withContext(Dispatchers.IO) { deviceIdentity.ensureRegistered() }
            refreshCandadoLine()
            withContext(Dispatchers.IO) { neshama.refreshReadiness() }
            _ui.update {
                it.copy(
                    actionBusy = false,
                    message = if (err == null) {
                        "Listo: estás en Candado. Ahora vinculá Guía y enrolate."
                    } else {
                        "No pude entrar a Candado: $err"
                    },
                )
            }
        }
    }

    fun enrolarmeEnLaRed() {
        if (_ui.value.actionBusy) return
        scope.launch {
            _ui.update { it.copy(actionBusy = true, message = "Enrolando en la red…") }
            val regErr = withContext(Dispatchers.IO) {
                deviceIdentity.ensureRegistered()
            }
            // Enrolment is attempted only after registration succeeds. On failure, busy is cleared
            // and the registration error is shown.
            if (regErr != null) {
                refreshCandadoLine()
                _ui.update { it.copy(actionBusy = false, message = "Primero Entrar a Candado: $regErr") }
                return@launch
            }
            refreshCandadoLine()
            val enrol = withContext(Dispatchers.IO) { panicApi.enrolar() }
            val hint = when (enrol) {
                is PanicResult.Ok -> "Enrolado en la red de pánico."
                is PanicResult.PendingFirma -> "Falta sesión Candado (${enrol.detail})."
                is PanicResult.Fail -> "Enrol: ${enrol.reason}"
            }
            _ui.update { it.copy(actionBusy = false, message = hint) }
        }
    }

    fun onPressStart() {
        val state = _ui.value
        when {
            // A press during a running hold is ignored because holdMode is not Idle. A new
            // activation is allowed while the slot is Cancelado, since alertaViva is already
            // false.
            state.alertaViva && state.holdMode == HoldMode.Idle -> startCancelHold()
            !state.alertaViva && state.holdMode == HoldMode.Idle &&
                state.slot != SlotKind.Enviando && state.slot != SlotKind.Cancelando ->
                startActivateHold()
        }
    }

    fun onPressEnd() {
        val mode = _ui.value.holdMode
        // Only an unfinished hold is reset; once a hold completes, holdMode is already Idle and a
        // release is ignored. An unfinished cancel hold gives the slot back to the live alert.
        if (mode == HoldMode.Activating || mode == HoldMode.Cancelling) {
            holdJob?.cancel()
            holdJob = null
            _ui.update {
                it.copy(
                    slot = if (mode == HoldMode.Cancelling) SlotKind.AlertaPropia else it.slot,
                    holdMode = HoldMode.Idle,
                    holdProgress = 0f,
                    fillProgress = 0f,
                )
            }
        }
    }

    private fun startActivateHold() {
        holdJob?.cancel()
        holdJob = scope.launch {
            _ui.update {
                it.copy(
                    holdMode = HoldMode.Activating,
                    holdProgress = 0f,
                    fillProgress = 0f,
                )
            }
            smoothFill(toward = HOLD_MS) { p ->
                _ui.update { it.copy(holdProgress = p, fillProgress = p) }
            }
            // smoothFill can also return because the job was cancelled between ticks, so this
            // check stops a released hold from firing.
            if (!isActive) return@launch
            // Enviando with holdMode Idle makes onPressEnd ignore the release and onPressStart
            // refuse a new hold until the send completes.
            _ui.update {
                it.copy(
                    slot = SlotKind.Enviando,
                    holdMode = HoldMode.Idle,
                    fillProgress = 1f,
                    holdProgress = 0f,
                )
            }
            completeDisparo()
        }
    }

    private fun startCancelHold() {
        holdJob?.cancel()
        holdJob = scope.launch {
            // The slot switches to Cancelando as soon as pressing starts, while alertaViva stays
            // true, so releasing early returns to Idle and AlertaPropia with the alert still live.
            _ui.update {
                it.copy(
                    slot = SlotKind.Cancelando,
                    holdMode = HoldMode.Cancelling,
                    holdProgress = 0f,
                )
            }
            smoothFill(toward = HOLD_MS) { p ->
                _ui.update { it.copy(holdProgress = p) }
            }
            if (!isActive) return@launch
            // alertaViva is cleared before the API call, so the screen shows the cancel at once
            // whatever the call returns.
            _ui.update {
                it.copy(
                    slot = SlotKind.Cancelado,
                    holdMode = HoldMode.Idle,
                    alertaViva = false,
                    fillProgress = 0f,
                    holdProgress = 0f,
                )
            }
            // A new alert armed while the cancel call runs must not drop its record and bridge emit.
            withContext(NonCancellable) { completeCancel() }
        }
    }

    private suspend fun completeDisparo() {
        val result = withContext(Dispatchers.IO) { panicApi.disparar() }
        // An alert id exists only on Ok. PendingFirma and Fail still record a local SOS and emit
        // the bridge with a null id, so the alert goes live locally regardless of the API result.
        val alertId = (result as? PanicResult.Ok)?.alertId
        val hint = when (result) {
            is PanicResult.Ok -> "API OK"
            is PanicResult.PendingFirma -> "firma pendiente — alerta local (${result.detail})"
            is PanicResult.Fail -> "API: ${result.reason}"
        }
        Log.i(TAG, "disparo result=$hint")
        noticesStore.recordSosLocal(alertId)
        withContext(Dispatchers.IO) {
            neshama.emitSosBridge(alertId)
            val remote = neshama.fetchFeed()
            if (remote.isNotEmpty()) noticesStore.mergeFeed(remote)
        }
        // The hint is kept as the note, so the outcome of the call stays visible while the alert
        // is live.
        _ui.update {
            it.copy(
                slot = SlotKind.AlertaPropia,
                alertaViva = true,
                fillProgress = 0f,
                lastAlertId = alertId,
                note = hint,
            )
        }
    }

    private suspend fun completeCancel() {
        // Read before the call so the OK record and bridge emit refer to the alert being
        // cancelled.
        val alertId = _ui.value.lastAlertId
        val result = withContext(Dispatchers.IO) { panicApi.cancelar() }
        val hint = when (result) {
            is PanicResult.Ok -> "API OK"
            is PanicResult.PendingFirma -> "firma pendiente — cancel local (${result.detail})"
            is PanicResult.Fail -> "API: ${result.reason}"
        }
        Log.i(TAG, "cancel result=$hint")
        noticesStore.recordOk(alertId)
        withContext(Dispatchers.IO) {
            neshama.emitOkBridge(alertId)
            val remote = neshama.fetchFeed()
            if (remote.isNotEmpty()) noticesStore.mergeFeed(remote)
        }
        // Cancelado is shown for 1.2 s, then Paz with lastAlertId cleared. An earlier pending
        // flash is cancelled so only the latest timer applies. The flash runs in the scope, not in
        // holdJob, so it outlives the hold.
        cancelFlashJob?.cancel()
        cancelFlashJob = scope.launch {
            delay(1200)
            _ui.update { it.copy(slot = SlotKind.Paz, lastAlertId = null, note = hint) }
        }
    }

    fun setAlertaAjena(activa: Boolean) {
        // true sets AlertaAjena unconditionally, even over an own alert or a send in progress.
        // false reverts to Paz only from AlertaAjena with no live own alert.
        if (activa) {
            _ui.update { it.copy(slot = SlotKind.AlertaAjena) }
        } else if (_ui.value.slot == SlotKind.AlertaAjena && !_ui.value.alertaViva) {
            _ui.update { it.copy(slot = SlotKind.Paz) }
        }
    }

    // Advances progress in fixed 16 ms steps until the hold time is reached or the job is cancelled.
    private suspend fun smoothFill(toward: Long, onTick: (Float) -> Unit) {
        val step = 16L
        var elapsed = 0L
        while (currentCoroutineContext().isActive && elapsed < toward) {
            delay(step)
            elapsed += step
            // With toward 3000, tick 187 gives 2992/3000 ≈ 0.997. Tick 188 gives 3008/3000, which
            // is clamped to 1, and the loop ends after 188 ticks.
            onTick((elapsed.toFloat() / toward).coerceIn(0f, 1f))
        }
    }

    companion object {
        /**
         * Hold duration shared by the activation and cancel holds.
         */
        const val HOLD_MS = 3000L
        private const val TAG = "AngelGuardSos"
    }
}
