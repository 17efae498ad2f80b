/*
 * Immutable NeedStorageNoUpgradeViewState holding the ValidateTokens of a successful validation.
 * Its equality and hash both delegate to the tokens object.
 */
package com.gallavio.domain.mobileconnect;

import com.gallavio.mobileconnect.model.ValidateTokens;

final class ValidatedState extends MobileConnectState.NeedStorageNoUpgradeViewState {
    private final ValidateTokens tokens;

    ValidatedState(ValidateTokens tokens) {
        // Null tokens are rejected up front, so later equals and hashCode calls cannot fail on
        // them.
        if (tokens == null) {
            throw new NullPointerException("Null tokens");
        }
        this.tokens = tokens;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof MobileConnectState.NeedStorageNoUpgradeViewState) {
            MobileConnectState.NeedStorageNoUpgradeViewState that = (MobileConnectState.NeedStorageNoUpgradeViewState) o;
            // Equality is only as strong as ValidateTokens.equals: if that class keeps Object
            // identity, two states built from separate but identical responses are unequal.
            return this.tokens.equals(that.getTokens());
        }
        return false;
    }

    @Override
    public ValidateTokens getTokens() {
        return tokens;
    }

    @Override
    public int hashCode() {
        int h = 1000003;
        h ^= this.tokens.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "Validated{"
                + "tokens=" + tokens
                + "}";
    }
}
