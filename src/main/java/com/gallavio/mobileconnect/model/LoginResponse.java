/*
 * Serializable holder for what the mobile-connect login call yields, mapped by Gson from the JSON
 * keys "jsessionid" and "validationkey"; a key missing from the response leaves its field null.
 */
package com.gallavio.mobileconnect.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LoginResponse  implements Serializable {


    @SerializedName("jsessionid")
    private String jsessionid;

    @SerializedName("validationkey")
    private String validationkey;

    public String getJsessionid() {
        return jsessionid;
    }

    public String getValidationkey() {
        return validationkey;
    }

    public void setJsessionid(String jsessionid) {
        this.jsessionid = jsessionid;
    }

    public void setValidationkey(String validationkey) {
        this.validationkey = validationkey;
    }
}
