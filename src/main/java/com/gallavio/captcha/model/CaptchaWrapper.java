package com.gallavio.captcha.model;

import fj.c_2;

import java.io.Serializable;

/**
 * Outer object of the getCaptchaUrl response. It holds a single CaptchaInfo.
 */
public class CaptchaWrapper implements Serializable {
    @c_2("captchaurl")
    private CaptchaInfo captchaInfo;

    public CaptchaInfo getCaptchaInfo() {
        return captchaInfo;
    }
}
