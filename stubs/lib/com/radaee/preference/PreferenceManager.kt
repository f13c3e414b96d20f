// Stand-in for the Radaee PDF viewer's settings store (a commercial viewer, not served by any registry): one
// in-memory instance, since the app writes to it before any Context exists.
package com.radaee.preference

class PreferenceManager private constructor() {
    private val values = HashMap<String, Any>()

    @Synchronized
    fun putString(key: String, value: String?) {
        if (value == null) values.remove(key) else values[key] = value
    }

    @Synchronized
    fun putInt(key: String, value: Int) {
        values[key] = value
    }

    @Synchronized
    fun getString(key: String, defValue: String): String = values[key] as? String ?: defValue

    @Synchronized
    fun getInt(key: String, defValue: Int): Int = values[key] as? Int ?: defValue

    companion object {
        private val instance = PreferenceManager()

        fun getInstance(): PreferenceManager = instance
    }
}
