/*
 * Supplies the ContextModule's context as a Provider; provideContext and get both run it through
 * Validation.check before returning it, so the two paths give the same result.
 */
package appupdate;

import android.content.Context;

import updatecore.Provider;
import updatecore.Validation;

public final class ContextProvider implements Provider {
    private final ContextModule contextModule;

    public ContextProvider(ContextModule contextModule) {
        this.contextModule = contextModule;
    }

    public final Context provideContext() {
        Context context = this.contextModule.getContext();
        Validation.check(context);
        return context;
    }

    @Override
    public final Object get() {
        Context context = this.contextModule.getContext();
        Validation.check(context);
        return context;
    }
}
