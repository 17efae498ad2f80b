/*
 * Fetches a captcha image address from a remote service and returns it as one string. The
 * constructor builds the service client once. fetchCaptchaUrl runs the call and passes the
 * response to parseCaptchaUrl. That method checks the HTTP status, then the body's error field,
 * then builds the address from the captcha info, and reports each failure as an exception.
 */
package app.captcha;

import com.gallavio.captcha.model.CaptchaInfo;
import com.gallavio.captcha.model.CaptchaWrapper;
import com.gallavio.captcha.model.NotActiveCaptchaException;
import com.gallavio.captcha.sapi.CaptchaSapi;
import com.gallavio.sapi.BaseApiWrapper;

import app.http.UrlServiceCreator;

import retrofit2.Response;

public class CaptchaUrlProvider {

    CaptchaSapi captchaSapi;

    public CaptchaUrlProvider(UrlServiceCreator urlServiceCreator, String baseUrl) {
        // The service is created once per provider and reused by every fetch.
        captchaSapi = urlServiceCreator.createService(CaptchaSapi.class, baseUrl);
    }

    public String fetchCaptchaUrl() throws Exception {
        // Retrofit's execute() is synchronous, so this blocks the calling thread until the
        // response or an I/O failure arrives.
        return parseCaptchaUrl(captchaSapi.getCaptchaUrl().execute());
    }

    /**
     * The order matters: verifyHttpSuccess throws for any unsuccessful code, and verifyNoError
     * throws when a successful body carries an error, so the isSuccessful check below always
     * holds. A null body or null data falls through to the generic exception.
     */
    protected String parseCaptchaUrl(Response<BaseApiWrapper<CaptchaWrapper>> response) throws Exception {
            verifyHttpSuccess(response);
            verifyNoError(response);

            if (response.isSuccessful()) {
                if (response.body() != null && response.body().getData() != null) {
                    return buildCaptchaUrl(response.body().getData().getCaptchaInfo());
                }
            }

        throw new Exception("Unknown captcha value");
    }

    private void verifyHttpSuccess(Response<BaseApiWrapper<CaptchaWrapper>> response) throws Exception  {
        if (!response.isSuccessful()) {
            // For example, code 503 with message "Service Unavailable" gives "503 Service
            // Unavailable".
            String resultDescription = response.code() + " " + response.message();
            throw new Exception("Error getting the captcha url: " + resultDescription);
        }
    }

    private void verifyNoError(Response<BaseApiWrapper<CaptchaWrapper>> response) throws Exception  {
        if (response.isSuccessful() && response.body() != null && response.body().getError() != null) {
            throw new Exception("Error getting the captcha url: " + response.body().getError().toString());
        }
    }


    /**
     * An inactive captcha throws NotActiveCaptchaException. Otherwise url and file name are joined
     * with no separator, e.g. "base/" and "a.png" give "base/a.png".
     */
    private String buildCaptchaUrl(CaptchaInfo captchaInfo) throws NotActiveCaptchaException {
        if (!captchaInfo.isActive()) {
            throw new NotActiveCaptchaException();
        }
        return String.format("%s%s", captchaInfo.getUrl(), captchaInfo.getFileName());
    }
}
