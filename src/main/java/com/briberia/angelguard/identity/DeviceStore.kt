/*
 * Persists the device id, the registration flag and the user id in private SharedPreferences. Each
 * property reads or writes the preferences directly, and apply() makes new values visible at once
 * while the disk write happens later.
 */
package com.briberia.angelguard.identity

import android.content.Context

class DeviceStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var deviceId: String?
        get() = prefs.getString(KEY_DEVICE_ID, null)
        set(value) = prefs.edit().putString(KEY_DEVICE_ID, value).apply()

    var registered: Boolean
        get() = prefs.getBoolean(KEY_REGISTERED, false)
        set(value) = prefs.edit().putBoolean(KEY_REGISTERED, value).apply()

    var candadoUserId: Int?
        get() {
            // -1 is the default, and any stored value of 0 or less reads back as null.
            val v = prefs.getInt(KEY_USER_ID, -1)
            return if (v > 0) v else null
        }
        set(value) {
            // A null or non-positive value removes the key, so the getter returns null afterwards.
            if (value != null && value > 0) {
                prefs.edit().putInt(KEY_USER_ID, value).apply()
            } else {
                prefs.edit().remove(KEY_USER_ID).apply()
            }
        }

    companion object {
        private const val PREFS = "angelguard_device"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_REGISTERED = "registered"
        private const val KEY_USER_ID = "candado_user_id"
    }
}
