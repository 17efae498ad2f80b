/*
 * Abstract holder for authentication state: subclasses store the current Token and Credentials,
 * update the token from a response, log out and report which of two auth types they use, from
 * which the name and type checks below are derived.
 */
package auth;

/**
 * Class containing the data needed for authentication
 */
public abstract class AuthManager {
    public abstract Token getToken();
    public abstract void setToken(Token mToken);
    public abstract void updateToken(Token tokenFromResponse, Boolean clear, String json);
    public abstract Credentials getCredentials();
    public abstract void setCredentials(Credentials credentials);
    public abstract void logout();

    public static final int BASIC_AUTH_TYPE = 0;
    public static final int OAUTH2_TYPE = 1;
    public abstract int getAuthType();
    /**
     * Maps the subclass's type code to a display name: 0 gives "Basic", 1 gives "oAuth2", and any
     * other code falls out of the switch to "Unknown".
     */
    public String getAuthTypeName(){
        switch(getAuthType()){
            case BASIC_AUTH_TYPE:
                return "Basic";
            case OAUTH2_TYPE:
                return "oAuth2";
        }

        return "Unknown";
    }

    public boolean isBasic(){
        return getAuthType() == BASIC_AUTH_TYPE;
    }

    public boolean isOAuth2(){
        return getAuthType() == OAUTH2_TYPE;
    }
}
