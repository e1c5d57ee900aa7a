/*
 * Immutable snapshot of device linking: the UI phase, device readiness, link and enrolment flags,
 * names, messages and loading.
 */
package com.briberia.angelguard.data

/**
 * Defaults describe an unknown, unlinked state that is not loading.
 */
data class VinculoState(
    val ui: VinculoUi = VinculoUi.Desconocido,
    val deviceIdLabel: String? = null,
    val deviceReady: Boolean = false,
    val linked: Boolean = false,
    val enrolled: Boolean = false,
    val comercioNombre: String? = null,
    val candadoNombre: String? = null,
    val message: String = "Sin sesión Candado",
    val lastError: String? = null,
    val loading: Boolean = false,
    /** Última información de depuración. */
    val lastStep: String? = null,
)
