/*
 * Declares an empty interface whose companion factory always returns null.
 */
package app.contract

interface NullableProvider {

    companion object {
        fun provideNull(): NullableProvider? = null
    }
}
