/*
 * Holds one SAPI reply envelope as Gson maps it from JSON: an optional paging cursor, a success
 * flag kept as text, a typed data payload, an ErrorWrapper and two timing values. Callers test
 * isErrorResponse or isDataResponse before reading the payload or the error.
 */
package com.gallavio.sapi;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * T is bounded to Serializable so that the wrapper, which implements Serializable, can be
 * serialized together with its payload.
 */
public class BaseApiWrapper<T extends Serializable> implements Serializable {

    @SerializedName("cursor")
    private String cursor;
    @SerializedName("success")
    private String success;
    @SerializedName("data")
    private T data;
    @SerializedName("error")
    private ErrorWrapper error;
    @SerializedName("responsetime")
    private Long responsetime;
    @SerializedName("requesttime")
    private Long requesttime;

    public BaseApiWrapper() {}

    public String getCursor() {
        return this.cursor;
    }

    public T getData() {
        return this.data;
    }

    public ErrorWrapper getError() {
        return this.error;
    }

    public Long getRequesttime() {
        return this.requesttime;
    }

    public Long getResponsetime() {
        return this.responsetime;
    }

    public String getSuccess() {
        return this.success;
    }

    /**
     * An error takes precedence, so a reply with both data and an error counts only as an error
     * response, and a reply with neither is neither kind.
     */
    public boolean isDataResponse() {
        return data != null && !isErrorResponse();
    }

    public boolean isErrorResponse() {
        return error != null;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setError(ErrorWrapper error) {
        this.error = error;
    }

    public void setResponsetime(Long responsetime) {
        this.responsetime = responsetime;
    }

    public BaseApiWrapper(T data) {
        this.data = data;
    }

    public BaseApiWrapper(T data, ErrorWrapper error) {
        this.data = data;
        this.error = error;
    }

    public BaseApiWrapper(T data, ErrorWrapper error, Long responsetime) {
        this.data = data;
        this.error = error;
        this.responsetime = responsetime;
    }

    /**
     * requesttime has no setter, so apart from deserialization this constructor is the only way to
     * set it.
     */
    public BaseApiWrapper(T data, ErrorWrapper error, Long responsetime, Long requesttime) {
        this.data = data;
        this.error = error;
        this.responsetime = responsetime;
        this.requesttime = requesttime;
    }
}
