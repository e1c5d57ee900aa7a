/*
 * Lists exactly three hold modes, Idle, Activating and Cancelling, with no data attached.
 */
package com.briberia.angelguard.data

enum class HoldMode {
    Idle,
    Activating,
    Cancelling,
}
