package com.gallavio.captcha.model;

/**
 * The server answered with a captcha that is not active.
 */
public class NotActiveCaptchaException extends Exception {
}
