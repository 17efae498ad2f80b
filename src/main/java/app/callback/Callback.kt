package app.callback

/**
 * An action run with one value, such as the row a user pressed.
 */
fun interface Callback<T> {
    fun call(value: T)
}
