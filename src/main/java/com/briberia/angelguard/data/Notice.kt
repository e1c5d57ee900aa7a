/*
 * An immutable notice record in which alertId and eventId are optional and default to null.
 */
package com.briberia.angelguard.data

data class Notice(
    val id: String,
    val title: String,
    val body: String,
    val kind: String,
    val createdAtMs: Long,
    val alertId: String? = null,
    val eventId: String? = null,
)
