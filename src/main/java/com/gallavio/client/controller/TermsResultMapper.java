package com.gallavio.client.controller;

import com.gallavio.sapi.SAPIException;

/**
 * Maps the error of a terms acceptance call to its result. The server marks a deleted user with
 * the code/data pair PAPI-0001/CBK-0001 (the same pair the authenticator logs out on).
 */
public final class TermsResultMapper {

    private TermsResultMapper() {
    }

    public static AcceptTermsAndConditionsTaskI.Result fromError(Throwable error) {
        if (error == null) {
            return AcceptTermsAndConditionsTaskI.Result.ACCEPTED;
        }
        if (error instanceof SAPIException
                && "PAPI-0001".equals(((SAPIException) error).getCode())
                && "CBK-0001".equals(((SAPIException) error).getData())) {
            return AcceptTermsAndConditionsTaskI.Result.USER_DELETED;
        }
        return AcceptTermsAndConditionsTaskI.Result.FAILED;
    }
}
