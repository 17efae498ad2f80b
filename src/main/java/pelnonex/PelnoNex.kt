/*
 * Declares access to a terms-of-service URL and a tracking on/off flag.
 */
package pelnonex

interface PelnoNex {
    fun getTosUrl(): String
    fun isTrackingEnabled(): Boolean
}
