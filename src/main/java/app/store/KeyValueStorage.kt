/*
 * Declares reads that fall back to a given default, plus writes, for booleans and strings by key.
 */
package app.store

interface KeyValueStorage {
    fun getBoolean(key: String, default: Boolean): Boolean
    fun getString(key: String, default: String): String
    fun putBoolean(key: String, value: Boolean)
    fun putString(key: String, value: String)
}
