package com.gallavio.client.controller;

/**
 * Accepts the terms and conditions after a login and tells how it went; the login stops when the
 * server reports the user as deleted.
 */
public interface AcceptTermsAndConditionsTaskI {

    Result run();

    enum Result {
        ACCEPTED,
        FAILED,
        USER_DELETED
    }
}
