/*
 * Chooses between the current and legacy captcha requests, and the matching keyboard type, from
 * the server SAPI version in the controller's system information. When that check fails it falls
 * back to the legacy request for the URL but to Text for the keyboard.
 */
package com.gallavio.domain.signup;

import com.gallavio.captcha.model.NotActiveCaptchaException;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ServerCaps;
import com.gallavio.systeminformation.model.SystemInformation;
import com.gallavio.util.Logger;
import com.gallavio.util.SapiVersion;

import com.gallavio.captcha.model.CaptchaInfo;
import captcha.CaptchaService;

public class CaptchaManager {

    public enum KeyboardTypeForCaptcha {Numeric, Text}

    private final Controller controller;
    private final CaptchaService captchaService;

    public CaptchaManager(Controller controller, CaptchaService captchaService) {
        this.controller = controller;
        this.captchaService = captchaService;
    }

    private boolean isNewCaptchaApiSupported() throws Exception {
        final SystemInformation systemInformation = controller.getSystemInformation();
        final boolean supports_9505 = ServerCaps.sapiAtLeast(SapiVersion.parse("19.5.1.19")).test(systemInformation)
                && ServerCaps.lowerThan(SapiVersion.parse("20.0.0")).test(systemInformation);
        final boolean supports_d5_000 = ServerCaps.sapiAtLeast(SapiVersion.parse("20.0.1.9")).test(systemInformation)
                && ServerCaps.lowerThan(SapiVersion.parse("21.0.0")).test(systemInformation);
        final boolean supports_e5_000 = ServerCaps.sapiAtLeast(SapiVersion.parse("21.0.0.5")).test(systemInformation);
        return supports_9505 || supports_d5_000 || supports_e5_000;
    }

    public KeyboardTypeForCaptcha getKeyboardType() {
        try {
            return isNewCaptchaApiSupported() ? KeyboardTypeForCaptcha.Text : KeyboardTypeForCaptcha.Numeric;
        } catch (Exception e) {
            // The message is passed as a supplier so it is built only when the logger asks for it.
            Logger.error("CaptchaManager",
                    () -> getKeyboardFallbackMessage(),
                    e);
            return KeyboardTypeForCaptcha.Text;
        }
    }

    public String fetchCaptchaUrl(String sessionID) throws NotActiveCaptchaException, Exception {
        CaptchaInfo res;
        // Any exception in this block, from the version check or from either request, leads to one
        // legacy request in the catch, whose own exception propagates to the caller.
        try {
            res = isNewCaptchaApiSupported() ? captchaService.requestCaptcha(sessionID) : captchaService.requestLegacyCaptcha(sessionID);
        } catch (Exception e) {
            Logger.error("CaptchaManager", () -> getApiFallbackMessage(), e);
            res = captchaService.requestLegacyCaptcha(sessionID);
        }

        return res.getCaptchaUrl();
    }

    private static String getApiFallbackMessage() {
        return "Error understanding which captcha API call. Going to call the old one to better compatibility.";
    }

    private static String getKeyboardFallbackMessage() {
        return "Error getting the keyboard type for captcha. Returning Text to avoid to block the user";
    }
}
