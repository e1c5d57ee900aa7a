package com.briberia.angelguard.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process for the "angelguard_notices" file, so it stays
 * top-level; a second DataStore on the same file name must not be created.
 */
internal val Context.noticesDataStore: DataStore<Preferences> by preferencesDataStore(name = "angelguard_notices")
