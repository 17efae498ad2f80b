package app.emailvalidation

/**
 * Every case carries only a message string.
 */
sealed class EmailValidationEvent {

    data class EmailUpdated(val message: String) : EmailValidationEvent()

    data class ValidationEmailSent(val message: String) : EmailValidationEvent()

    data class Error(val message: String) : EmailValidationEvent()

}
