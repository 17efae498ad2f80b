package captcha;

import com.gallavio.captcha.model.CaptchaInfo;

/**
 * Asks the server for a captcha: requestCaptcha through the newer captcha API, requestLegacyCaptcha
 * through the older one (com.gallavio.domain.signup.CaptchaManager picks by server version).
 */
public interface CaptchaService {

    CaptchaInfo requestCaptcha(String sessionId) throws Exception;

    CaptchaInfo requestLegacyCaptcha(String sessionId) throws Exception;
}
