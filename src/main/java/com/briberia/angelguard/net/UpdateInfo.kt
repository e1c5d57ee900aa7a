package com.briberia.angelguard.net

/** La última versión publicada en el repo de descargas. */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val apkUrl: String,
)
