/*
 * Immutable snapshot of the SOS screen: which slot phase it shows, hold and fill progress, alert
 * flags and status texts.
 */
package com.briberia.angelguard.data

/**
 * Defaults give the resting state: Paz, Idle and zero progress.
 */
data class SosUiState(
    val slot: SlotKind = SlotKind.Paz,
    val holdMode: HoldMode = HoldMode.Idle,
    val holdProgress: Float = 0f,
    val fillProgress: Float = 0f,
    val alertaViva: Boolean = false,
    val lastAlertId: String? = null,
    /** Línea de estado del Candado. */
    val candadoLine: String = "Candado: sin sesión",
    /** Notas de la API. */
    val note: String? = null,
    val actionBusy: Boolean = false,
    val message: String? = null,
)
