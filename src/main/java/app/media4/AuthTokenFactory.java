/*
 * Builds an auth token from the app configuration's SDK name and API key plus the current time in
 * milliseconds, so each call gives a new value.
 */
package app.media4;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.altarel.IMP.configuration.AppConfig;

/*
 * Auth token = <SDK_NAME>+":"+Base64(<API_KEY>+":"+<REQUEST_TIME>)
 */
public class AuthTokenFactory {
    @NonNull
    public static String createAuthToken() {
        AppConfig appConfig = AppConfigHolder.getAppConfig();

        String authTokenValue = appConfig.getApiKey() +
                ":" +
                System.currentTimeMillis();

        // getBytes() uses the platform default charset, and NO_WRAP keeps line breaks out of the
        // Base64 text and so out of the token.
        String base64 = Base64.encodeToString(authTokenValue.getBytes(), Base64.NO_WRAP);
        return appConfig.getSdkName() + ":" + base64;
    }
}
