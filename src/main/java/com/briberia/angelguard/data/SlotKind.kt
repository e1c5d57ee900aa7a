package com.briberia.angelguard.data

/**
 * Slot of the SOS screen. Paz is the default in SosUiState, used before any alert is sent or
 * received.
 */
enum class SlotKind {
    Paz,
    /** Envío de alerta en curso. */
    Enviando,
    /** Alerta propia activa. */
    AlertaPropia,
    /** Cancelación en curso. */
    Cancelando,
    /** Última alerta propia ya cancelada. */
    Cancelado,
    /**
     * Alert raised by someone else, as opposed to AlertaPropia.
     */
    AlertaAjena,
}
