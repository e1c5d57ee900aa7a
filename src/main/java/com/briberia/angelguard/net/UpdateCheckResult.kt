package com.briberia.angelguard.net

/** Outcome of an update check. */
sealed class UpdateCheckResult {
    /** Remote is newer. */
    data class Available(val remote: UpdateInfo) : UpdateCheckResult()
    /** Remote is not newer (or same). */
    data class UpToDate(val remote: UpdateInfo) : UpdateCheckResult()
    /** The check failed. */
    data class Error(val message: String) : UpdateCheckResult()
}
