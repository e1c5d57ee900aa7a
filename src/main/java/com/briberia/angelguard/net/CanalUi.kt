package com.briberia.angelguard.net

/** Estado del canal Neshamá, de menos a más verificado. */
enum class CanalState {
    /** Sin transporte local (ni wifi ni móvil). */
    NoLocalLink,
    /**
     * This is the starting state in CanalUi. Keep the entries in order, from least to most
     * verified.
     */
    Unverified,
    /** El riel responde, pero el canal aún no está listo. */
    RielOk,
    Ready,
}

/** Lo que la pantalla muestra del canal; httpCode y status solo si hubo respuesta del servidor. */
data class CanalUi(
    val state: CanalState = CanalState.Unverified,
    val label: String = "Canal pendiente",
    val httpCode: Int? = null,
    val status: String? = null,
)
