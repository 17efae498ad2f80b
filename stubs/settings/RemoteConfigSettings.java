// Stand-in for Firebase Remote Config's settings (served by Maven Central but not wired in yet), under the name that its
// caller uses. It carries no setting: the stand-in config has no fetch interval to tune.
package settings;

public class RemoteConfigSettings {

    public static class Builder {
        public RemoteConfigSettings build() {
            return new RemoteConfigSettings();
        }
    }
}
