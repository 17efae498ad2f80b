/*
 * Models the two outcomes of confirming a plan change: success, or an error with an optional code.
 */
package planchange

sealed class ChangePlanStatus {
    class Success(private val planName: String) : ChangePlanStatus()
    class Error(val errorCode: String? = null) : ChangePlanStatus()
}
