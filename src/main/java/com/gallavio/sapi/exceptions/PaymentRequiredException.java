package com.gallavio.sapi.exceptions;

import java.io.IOException;

/**
 * The server answered 402: the call needs a paid plan.
 */
public class PaymentRequiredException extends IOException {

    public PaymentRequiredException() {
        super("Payment required");
    }
}
