/*
 * Gson-serializable holder whose only field, read from the JSON key "captchaurl", carries the
 * captcha details.
 */
package com.gallavio.captcha.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CaptchaWrapper implements Serializable {
    @SerializedName("captchaurl")
    private CaptchaInfo captchaInfo;

    public CaptchaInfo getCaptchaInfo() {
        return captchaInfo;
    }
}
