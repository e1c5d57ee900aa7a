/*
 * Phases the linking screen can show, including loading and error.
 */
package com.briberia.angelguard.data

enum class VinculoUi {
    Desconocido,
    Cargando,
    SinVinculo,
    Vinculado,
    Enrolado,
    Error,
}
