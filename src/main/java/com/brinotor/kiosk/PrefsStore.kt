/*
 * Keeps strings in the private "lb_printer" SharedPreferences file behind KeyValueStore.
 * putStrings writes a whole map through one editor, removes keys whose value is null, and saves
 * asynchronously with apply().
 */
package com.brinotor.kiosk

import android.content.Context
import android.content.SharedPreferences

/** SharedPreferences-backed [KeyValueStore] for production use. */
class PrefsStore(private val sp: SharedPreferences) : KeyValueStore {
    override fun getString(key: String): String? = sp.getString(key, null)

    override fun putStrings(values: Map<String, String?>) {
        val e = sp.edit()
        for ((k, v) in values) if (v == null) e.remove(k) else e.putString(k, v)
        e.apply()
    }

    companion object {
        fun of(ctx: Context) =
            PrefsStore(ctx.getSharedPreferences("lb_printer", Context.MODE_PRIVATE))
    }
}
