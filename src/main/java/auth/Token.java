/*
 * Holds a token pair with its expiry, and can write itself to, and refresh itself from, a JSON
 * object whose fields sit under a "data" key. updateFromJson reads the layout toJson writes and
 * turns the relative lifetime in seconds into an absolute expiry, which isValid compares with the
 * clock. Equality and hashing cover all seven fields.
 */
package auth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONException;

import app.folderutil.SapiUtilsKt;

public class Token {
    private String accessToken;
    private String refreshToken;
    private String platform;
    /**
     * Relative lifetime in seconds, kept as text; updateFromJson parses it as a double.
     */
    private String expiresIn;
    /**
     * Absolute expiry in epoch milliseconds; toJson never writes it, and updateFromJson recomputes
     * it.
     */
    private long expiresAt;
    private long lastRefreshDate;
    private String msisdn;

    public Token(String accessToken, String refreshToken, String platform, long expiresAt, String expiresIn, long lastRefreshDate){
        this(accessToken, refreshToken, platform, expiresAt, expiresIn, lastRefreshDate, null);
    }

    public Token(String accessToken, String refreshToken, String platform, long expiresAt,
                 String expiresIn, long lastRefreshDate, String msisdn){
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.platform = platform;
        this.expiresAt = expiresAt;
        this.expiresIn = expiresIn;
        this.lastRefreshDate = lastRefreshDate;
        this.msisdn = msisdn;
    }

    /**
     * Lets an update keep the current value when the incoming one is an empty string; any other
     * value, null included, replaces the original.
     */
    private String keepIfEmpty(String origin, String newString){
        if ("".equals(newString)) return origin;
        else return newString;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public String getExpiresIn() {
        return expiresIn;
    }


    /**
     * Access token, refresh token and msisdn are left out when null, while platform, expiresIn and
     * lastRefreshDate are always written; expiresAt is left out because updateFromJson derives it
     * again from expiresin.
     */
    public String toJson() throws JSONException {
        JsonObject tokenJson = new JsonObject();
        JsonObject dataJson = new JsonObject();
        if (accessToken != null) dataJson.addProperty("accesstoken", accessToken);
        if (refreshToken != null) dataJson.addProperty("refreshtoken", refreshToken);
        dataJson.addProperty("platform", platform);
        dataJson.addProperty("expiresin", expiresIn);
        dataJson.addProperty("lastrefreshdate", lastRefreshDate);
        if (msisdn != null) dataJson.addProperty("msisdn", msisdn);
        tokenJson.add("data", dataJson);
        return tokenJson.toString();
    }

    public String getMsisdn() {
        return msisdn;
    }
    public String getRefreshToken() {
        return refreshToken;
    }
    public long getLastRefreshDate() {
        return lastRefreshDate;
    }

    /**
     * Strict comparison: a token whose expiry equals the current millisecond already counts as
     * invalid.
     */
    public boolean isValid(){
        return expiresAt > System.currentTimeMillis();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Token token = (Token) o;

        if (lastRefreshDate != token.lastRefreshDate) return false;
        if (expiresAt != token.expiresAt) return false;
        if (accessToken != null ? !accessToken.equals(token.accessToken) : token.accessToken != null)
            return false;
        if (refreshToken != null ? !refreshToken.equals(token.refreshToken) : token.refreshToken != null)
            return false;
        if (platform != null ? !platform.equals(token.platform) : token.platform != null)
            return false;
        if (expiresIn != null ? !expiresIn.equals(token.expiresIn) : token.expiresIn != null)
            return false;
        return msisdn != null ? msisdn.equals(token.msisdn) : token.msisdn == null;
    }

    @Override
    public int hashCode() {
        int result = accessToken != null ? accessToken.hashCode() : 0;
        result = 31 * result + (refreshToken != null ? refreshToken.hashCode() : 0);
        result = 31 * result + (platform != null ? platform.hashCode() : 0);
        result = 31 * result + (expiresIn != null ? expiresIn.hashCode() : 0);
        // Each long is folded into an int by XOR-ing its high and low 32 bits, so hashCode uses
        // the same fields as equals.
        result = 31 * result + (int) (lastRefreshDate ^ (lastRefreshDate >>> 32));
        result = 31 * result + (int) (expiresAt ^ (expiresAt >>> 32));
        result = 31 * result + (msisdn != null ? msisdn.hashCode() : 0);
        return result;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

    public void updateFromJson(String json) {
        JsonParser parser = new JsonParser();
        JsonElement el = parser.parse(json);
        JsonObject data = el.getAsJsonObject().getAsJsonObject("data");
        // Without a "data" object the token is left unchanged.
        if (data != null) {
            accessToken = keepIfEmpty(accessToken, SapiUtilsKt.getString(data, "accesstoken"));
            refreshToken = keepIfEmpty(refreshToken, SapiUtilsKt.getString(data, "refreshtoken"));
            // A missing expiresin resets the lifetime to "0", which sets expiresAt to the current
            // time, so isValid returns false afterwards.
            expiresIn = SapiUtilsKt.getStringOr(data, "expiresin", "0");
            lastRefreshDate = SapiUtilsKt.getLongOr(data, "lastrefreshdate", 0L);
            // msisdn is assigned directly, without keepIfEmpty, and platform is never changed by
            // an update.
            msisdn = SapiUtilsKt.getString(data, "msisdn");
            // expiresIn is given in seconds
            long expirity = Math.round(Double.parseDouble(expiresIn));
            // Example: "3599.6" rounds to 3600 seconds, so expiresAt becomes the current time plus
            // 3,600,000 ms. A non-numeric value makes Double.parseDouble throw after the other
            // fields were already assigned.
            expiresAt = (System.currentTimeMillis() + (expirity * 1000));
        }
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

}
