/*
 * Immutable value holding an authorization code together with its state parameter.
 * MobileConnectViewModel.AuthCode.create builds it, and it compares by value, so two instances
 * with the same pair are interchangeable.
 */
package com.gallavio.domain.mobileconnect;

final class CodeStateValue extends MobileConnectViewModel.AuthCode {
    private final String code;
    private final String state;

    CodeStateValue(String code, String state) {
        // Both fields are required, and a null argument fails here at construction rather than
        // later inside equals or hashCode.
        if (code == null) {
            throw new NullPointerException("Null code");
        }
        this.code = code;
        if (state == null) {
            throw new NullPointerException("Null state");
        }
        this.state = state;
    }

    @Override
    String getCode2() {
        return code;
    }

    @Override
    String getState() {
        return state;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Equality accepts any AuthCode, not only this class, and compares code and state through
        // the abstract getters.
        if (o instanceof MobileConnectViewModel.AuthCode) {
            MobileConnectViewModel.AuthCode that = (MobileConnectViewModel.AuthCode) o;
            return (this.code.equals(that.getCode2()))
                    && (this.state.equals(that.getState()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the two field hashes with the multiplier 1000003, so swapping code and state
        // usually gives a different hash.
        int h = 1000003;
        h ^= this.code.hashCode();
        h *= 1000003;
        h ^= this.state.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "CodeState{"
                + "code=" + code + ", "
                + "state=" + state
                + "}";
    }
}
