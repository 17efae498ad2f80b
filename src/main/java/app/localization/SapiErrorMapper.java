/*
 * Turns an exception into a user-facing status text looked up through the given resolver.
 */
package app.localization;

import com.gallavio.sapisync.SapiException;

public class SapiErrorMapper {

    /**
     * Starts from the generic error text, which stays the answer for any other exception type or
     * unmatched code; a SapiException code picks a specific key instead, and NO_CONNECTION and
     * HTTP-400 both map to the network error text.
     */
    public static String toMessage(Exception e, MessageResolver resolver) {
        String s = resolver.getString("status_generic_error");
        if (e instanceof SapiException) {
            SapiException se = (SapiException) e;
            if ("HTTP-401".equals(se.getCode())) {
                s = resolver.getString("status_invalid_credentials");
            } else if ("NO_CONNECTION".equals(se.getCode()) || "HTTP-400".equals(se.getCode())) {
                s = resolver.getString("status_network_error");
            } else if ("HTTP-402".equals(se.getCode())) {
                s = resolver.getString("status_payment_required");
            } else if ("HTTP-403".equals(se.getCode())) {
                s = resolver.getString("status_user_disabled");
            } else if ("PRO-1122".equals(se.getCode())) {
                s = resolver.getString("emailrequestscreen_msgInvalidEmail");
            }
        }
        return s;
    }
}
