package com.briberia.angelguard.data

/**
 * The defaults mean nothing is known yet: Desconocido UI, no device, not linked or enrolled, no
 * session status and no error.
 */
data class VinculoState(
    val ui: VinculoUi = VinculoUi.Desconocido,
    val deviceIdShort: String? = null,
    val candadoReady: Boolean = false,
    val guiaVinculada: Boolean = false,
    val enrolado: Boolean = false,
    val comercioNombre: String? = null,
    val candadoNombre: String? = null,
    val statusLine: String = "Sin sesión Candado",
    val lastError: String? = null,
    val busy: Boolean = false,
    /** Última información de depuración. */
    val lastDebug: String? = null,
)
