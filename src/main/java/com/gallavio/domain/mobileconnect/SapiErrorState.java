/*
 * Immutable NeedStorageViewState carrying the error code string from a validation response. The
 * view model emits it when the response's error is non-null, and its equality and hash use that
 * code alone.
 */
package com.gallavio.domain.mobileconnect;

final class SapiErrorState extends MobileConnectState.NeedStorageViewState {
    private final String sapiErrorCode;

    SapiErrorState(String sapiErrorCode) {
        // A null code is rejected at construction, so equals and hashCode never see null.
        if (sapiErrorCode == null) {
            throw new NullPointerException("Null sapiErrorCode");
        }
        this.sapiErrorCode = sapiErrorCode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Any NeedStorageViewState with an equal code counts as equal to this one.
        if (o instanceof MobileConnectState.NeedStorageViewState) {
            MobileConnectState.NeedStorageViewState that = (MobileConnectState.NeedStorageViewState) o;
            return this.sapiErrorCode.equals(that.getSapiErrorCode());
        }
        return false;
    }

    @Override
    public String getSapiErrorCode() {
        return sapiErrorCode;
    }

    @Override
    public int hashCode() {
        int h = 1000003;
        h ^= this.sapiErrorCode.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "SapiError{"
                + "sapiErrorCode=" + sapiErrorCode
                + "}";
    }
}
