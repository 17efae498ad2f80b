package app.media4;

public class GpidHelper {
    /**
     * Creates a GPID.
     *
     * @param filename the filename.
     * @param accountId the account ID.
     * @return the GPID or null if one couldn't be constructed.
     */
    public static String createGpid(String filename, long accountId) {
        String gpid = null;
        // An empty name or a non-positive account id gives null here without reaching formatGpid,
        // so no error is logged for them.
        if (filename != null && filename.length() > 0 && accountId > 0) {
            gpid = formatGpid(filename, String.valueOf(accountId));
        }
        return gpid;
    }

    /**
     * Formats and returns the global persistent ID.
     * 
     * @param embeddedName The embedded name.
     * @param accountId The account ID.
     * @return the GPID string.
     */
    public static String formatGpid(String embeddedName, String accountId) {
        boolean isValidIdentifier = embeddedName != null && embeddedName.length() > 0;
        boolean isValidAccount = accountId != null && accountId.length() > 0;
        // Long.parseLong throws NumberFormatException for a non-numeric accountId, and it is not
        // caught here.
        if (isValidAccount && Long.parseLong(accountId) <= 0)
            isValidAccount = false;
        String gpid = null;
        if (isValidIdentifier && isValidAccount)
            gpid = "dnl://" + accountId + "/" + embeddedName;
        if (gpid == null)
            RtLog2.error("RP-MediaAPIHelper", "Generated GPID is null");
        return gpid;
    }
}
