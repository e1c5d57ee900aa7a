/*
 * Keeps one StateFlow of VinculoState that callers observe, and changes it only through `update {
 * copy(...) }`. Each action (refresh, bind, enrol) launches a coroutine on the main-immediate
 * scope. It runs `ensureRegistered` and the PanicApi calls on IO, then routes a fresh `estado()`
 * result through `applyEstadoResult` and `parsePanel` to set the panel fields. Construction reads
 * the local identity and then starts a refresh. `vincularConBind` waits for the latest refresh job
 * before it writes, so its result lands last.
 */
package com.briberia.angelguard.data

import android.util.Log
import com.briberia.angelguard.identity.DeviceIdentity
import com.briberia.angelguard.net.PanicApi
import com.briberia.angelguard.net.PanicResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class VinculoController(
    private val panicApi: PanicApi,
    private val identity: DeviceIdentity,
) {
    /**
     * Main.immediate keeps every state update on the main thread, and SupervisorJob stops one
     * failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(VinculoState())
    val state: StateFlow<VinculoState> = _state.asStateFlow()
    /**
     * Holds only the job from the most recent `refreshEstado` call; `vincularConBind` joins it and
     * `enrolar` does not.
     */
    private var refreshJob: Job? = null

    init {
        // Runs synchronously before the refresh launches, so the state shows the local device
        // status before any network work.
        refreshIdentityLocal()
        refreshEstado()
    }

    /**
     * Vuelca en el estado el candado local (id del device y si está listo); [registered] es lo que
     * devolvió ensureRegistered, que corre en IO.
     */
    fun refreshIdentityLocal(registered: String? = null) {
        val ready = identity.isReady()
        val id = identity.deviceIdOrNull()
        // With `registered` set to "timeout" and the device not ready, the message becomes
        // "Candado: timeout" and lastError becomes "timeout". When the device is ready, lastError
        // keeps its previous value. When it is not ready and `registered` is null, lastError is
        // cleared to null.
        _state.update { s ->
            s.copy(
                deviceReady = ready,
                deviceIdLabel = id?.take(20),
                message = when {
                    registered != null && !ready -> "Candado: $registered"
                    // The message shows the first 12 characters of the id, while `deviceIdLabel`
                    // keeps 20.
                    ready -> "Candado: device listo (${id?.take(12)}…)"
                    else -> "Candado: sin sesión"
                },
                lastError = if (!ready) registered else s.lastError,
            )
        }
    }

    fun refreshEstado() {
        // Replaces the stored reference without cancelling the earlier job, so overlapping calls
        // all run to completion.
        refreshJob = scope.launch {
            _state.update {
                it.copy(
                    ui = VinculoUi.Cargando,
                    lastError = null,
                    loading = true,
                )
            }
            // The registration result is shown only if the device still reports not ready
            // afterwards.
            val registered = withContext(Dispatchers.IO) { identity.ensureRegistered() }
            refreshIdentityLocal(registered)
            val result = withContext(Dispatchers.IO) { panicApi.estado() }
            applyEstadoResult(result)
        }
    }

    /** Vincula con Guía usando el token de bind y refresca el estado. */
    fun vincularConBind(token: String) {
        scope.launch {
            // A refresh still running (the one started at construction) ends first, so the bind's
            // result is the last one written.
            refreshJob?.join()
            _state.update {
                it.copy(
                    ui = VinculoUi.Cargando,
                    message = "Vinculando con Guía…",
                    lastError = null,
                    loading = true,
                )
            }
            // The registration result is discarded here; the bind request is sent whatever it
            // returned.
            withContext(Dispatchers.IO) { identity.ensureRegistered() }
            when (val bind = withContext(Dispatchers.IO) { panicApi.vincularConBind(token) }) {
                is PanicResult.Ok -> {
                    Log.i(LOG, "vincular bind OK")
                    // A successful bind is followed by a fresh `estado()` call, so the panel
                    // reflects the server view rather than the bind response.
                    val estado = withContext(Dispatchers.IO) { panicApi.estado() }
                    applyEstadoResult(estado, successHint = "Vínculo OK")
                }
                is PanicResult.Fail -> {
                    // A bind failure leaves `deviceReady`, `linked` and `enrolled` as they were
                    // and records only the HTTP code in `lastStep`.
                    _state.update {
                        it.copy(
                            ui = VinculoUi.Error,
                            message = "Vínculo falló: ${bind.reason}",
                            lastError = bind.reason,
                            loading = false,
                            lastStep = "vincular HTTP ${bind.httpCode}",
                        )
                    }
                }
                is PanicResult.PendingFirma ->
                    _state.update {
                        it.copy(
                            ui = VinculoUi.Error,
                            message = "Sin firma device: ${bind.detail}",
                            lastError = bind.detail,
                            loading = false,
                        )
                    }
            }
        }
    }

    /** Enrola el device en la red y refresca el estado. */
    fun enrolar() {
        scope.launch {
            // Unlike the other actions, this leaves `ui` unchanged while loading, so the current
            // panel stays visible.
            _state.update {
                it.copy(
                    message = "Enrolando…",
                    lastError = null,
                    loading = true,
                )
            }
            withContext(Dispatchers.IO) { identity.ensureRegistered() }
            when (val result = withContext(Dispatchers.IO) { panicApi.enrolar() }) {
                is PanicResult.Ok -> {
                    Log.i(LOG, "enrolar OK")
                    val estado = withContext(Dispatchers.IO) { panicApi.estado() }
                    applyEstadoResult(estado, successHint = "Enrolado en la red")
                }
                is PanicResult.Fail ->
                    _state.update {
                        it.copy(
                            message = "Enrol falló (HTTP ${result.httpCode}): ${result.reason}",
                            lastError = result.reason,
                            loading = false,
                            lastStep = "enrolar HTTP ${result.httpCode}",
                        )
                    }
                is PanicResult.PendingFirma ->
                    _state.update {
                        it.copy(
                            message = "Sin firma: ${result.detail}",
                            lastError = result.detail,
                            loading = false,
                        )
                    }
            }
        }
    }

    /**
     * Ok results go to `parsePanel`. Fail and PendingFirma write an error state directly and clear
     * `loading`.
     */
    private fun applyEstadoResult(result: PanicResult, successHint: String? = null) {
        when (result) {
            is PanicResult.Ok -> parsePanel(result.json, successHint)
            is PanicResult.Fail ->
                _state.update {
                    it.copy(
                        ui = VinculoUi.Error,
                        message = "Estado: ${result.reason}",
                        lastError = result.reason,
                        loading = false,
                        lastStep = "estado HTTP ${result.httpCode}",
                    )
                }
            is PanicResult.PendingFirma ->
                _state.update {
                    // A missing device signature forces `deviceReady` to false and the panel to
                    // SinVinculo, whatever was shown before.
                    it.copy(
                        ui = VinculoUi.SinVinculo,
                        deviceReady = false,
                        message = "Candado: ${result.detail}",
                        lastError = result.detail,
                        loading = false,
                    )
                }
        }
    }

    private fun parsePanel(json: JSONObject, successHint: String?) {
        val candado = json.optJSONObject("candado")
        // The `has()` guard makes an absent key null rather than false, so later checks can tell
        // "not reported" apart from "false".
        val candadoOk = candado?.takeIf { it.has("ok") }?.optBoolean("ok")
        // A blank name becomes null, so the state never holds an empty string for it.
        val candadoNombre = candado?.optString("nombre")?.ifBlank { null }

        val guia = json.optJSONObject("guia")
        val guiaVinculada = guia?.takeIf { it.has("vinculada") }?.optBoolean("vinculada")
        val enrolado = guia?.takeIf { it.has("enrolado") }?.optBoolean("enrolado")
        // The merchant name nested under `guia` wins; the top-level `comercio.nombre` is used only
        // when that one is missing or blank.
        val comercio = guia?.optJSONObject("comercio")?.optString("nombre")?.ifBlank { null }
            ?: json.optJSONObject("comercio")?.optString("nombre")?.ifBlank { null }

        // `guia.enrolado` takes precedence, and the top-level `enrolado` is read only when the
        // guia flag is absent.
        val enrolledFlag = enrolado ?: if (json.has("enrolado")) json.optBoolean("enrolado") else null
        val estadoRed = json.optString("estado")

        // Either signal alone is enough: `vinculada` false with `estado` "listo" still counts as
        // linked.
        val linked = guiaVinculada == true || estadoRed == "listo"
        val enrolledPanel = enrolledFlag == true

        // Enrolment outranks linking: `vinculada` false with `enrolado` true yields Enrolado.
        val ui = when {
            enrolledPanel -> VinculoUi.Enrolado
            linked -> VinculoUi.Vinculado
            else -> VinculoUi.SinVinculo
        }

        val msg = when {
            // The success hint appears only when the panel confirms enrolment. After a bind Ok
            // that reports linked but not enrolled, the message becomes "Vinculado con Guía —
            // falta enrolar" instead of "Vínculo OK".
            successHint != null && enrolledPanel -> successHint
            enrolledPanel -> "Enrolado" + (comercio?.let { " · $it" } ?: "")
            linked -> "Vinculado con Guía" + (comercio?.let { " · $it" } ?: "") + " — falta enrolar"
            candadoOk == true || identity.isReady() -> "Candado OK — sin vínculo Guía"
            else -> "Sin vínculo"
        }

        // A successful parse clears `lastError`. It marks the device ready if either the local
        // identity or the server's `candado.ok` says so.
        _state.update {
            it.copy(
                ui = ui,
                deviceReady = identity.isReady() || candadoOk == true,
                linked = linked,
                enrolled = enrolledPanel,
                comercioNombre = comercio,
                candadoNombre = candadoNombre,
                message = msg,
                lastError = null,
                loading = false,
                lastStep = "estado ok",
            )
        }
    }

    companion object {
        private const val LOG = "AngelGuardVinculo"
    }
}
