package app.emailvalidation

/**
 * Every case carries only a message string.
 */
sealed class EmailValidationResult {

    data class EmailUpdatedResult(val message: String) : EmailValidationResult()

    data class ValidationEmailSentResult(val message: String) : EmailValidationResult()

    data class ErrorResult(val message: String) : EmailValidationResult()

}
