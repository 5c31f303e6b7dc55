package com.brinotor.kiosk

/**
 * Tiny key-value persistence seam. Production binds to SharedPreferences via
 * [PrefsStore].
 */
interface KeyValueStore {
    fun getString(key: String): String?
    fun putStrings(values: Map<String, String?>)
}
