package msisdn

/**
 * The user's phone number, when the sign-in gave one.
 */
fun interface MsisdnProvider {
    fun getMsisdn(): String?
}
