package com.briberia.angelguard.net

import org.json.JSONObject

/** Resultado de alto nivel de las llamadas al backend panico. */
sealed class PanicResult {
    /** Respondió bien: raw/json + alert_id si vino. */
    data class Ok(val raw: String, val json: JSONObject, val alertId: String?) : PanicResult()
    /** Falló la llamada (red, HTTP no exitoso u ok:false). */
    data class Fail(val reason: String, val httpCode: Int = 0) : PanicResult()
    /** No hay identidad de dispositivo disponible. No es un fallo de red. */
    data class PendingFirma(val detail: String = "sin identidad device") : PanicResult()
}
