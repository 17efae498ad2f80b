/*
 * Builds the update component; a ContextModule must be supplied through setAppModule first, or
 * build throws.
 */
package appupdate;

public final class AppUpdateComponentBuilder {
    private ContextModule contextModule;

    public final AppUpdateComponent build() {
        if (this.contextModule != null) {
            // No activity module is passed, so the component is built from the context module
            // alone.
            return new AppUpdateComponentImpl(this.contextModule, null);
        }
        // The message reads "appupdate.ContextModule must be set".
        String valueOf = String.valueOf(ContextModule.class.getCanonicalName());
        throw new IllegalStateException(valueOf.concat(" must be set"));
    }

    public final AppUpdateComponentBuilder setAppModule(ContextModule moduleProvider) {
        this.contextModule = moduleProvider;
        return this;
    }

    AppUpdateComponentBuilder(BuilderAccess access) {}
}
