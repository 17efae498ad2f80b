package com.gallavio.sapisync;

/**
 * A family call that the server answered with an error: the server's code and message.
 */
public class FamilyException extends SapiException {

    public FamilyException(String code, String message) {
        super(code, message, null);
    }
}
