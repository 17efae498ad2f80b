// Stand-in for Play Core's install-state listener (Play Core is not on Maven Central), under the
// name its callers use.
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
