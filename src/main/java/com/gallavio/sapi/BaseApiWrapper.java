package com.gallavio.sapi;

import fj.c_2;

import java.io.Serializable;

/**
 * The data type must be Serializable so that the whole wrapper, its data included, can be
 * serialized.
 */
public class BaseApiWrapper<T extends Serializable> implements Serializable {

    @c_2("cursor")
    private String cursor;
    @c_2("success")
    private String success;
    @c_2("data")
    private T data;
    @c_2("error")
    private ErrorWrapper error;
    @c_2("responsetime")
    private Long responsetime;
    @c_2("requesttime")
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

    /**
     * The success flag is a raw string; isDataResponse and isErrorResponse do not look at it.
     */
    public String getSuccess() {
        return this.success;
    }

    /**
     * An error takes precedence: a wrapper with both data and an error counts only as an error
     * response. One with neither counts as neither kind.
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
     * The request time has no setter; in this class only this constructor sets it.
     */
    public BaseApiWrapper(T data, ErrorWrapper error, Long responsetime, Long requesttime) {
        this.data = data;
        this.error = error;
        this.responsetime = responsetime;
        this.requesttime = requesttime;
    }
}
