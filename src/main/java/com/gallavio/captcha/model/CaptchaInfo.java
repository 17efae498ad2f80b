package com.gallavio.captcha.model;

import fj.c_2;

import java.io.Serializable;

/**
 * Getters only: nothing in this class sets the fields, so any never filled stay null or false.
 */
public class CaptchaInfo implements Serializable {
    @c_2("active")
    private boolean isActive;
    @c_2("portalurl")
    private String url;
    @c_2("imagepath")
    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public boolean isActive() {
        return isActive;
    }
}
