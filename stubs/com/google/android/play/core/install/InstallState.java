// Stand-in for Play Core's install state (Play Core is not on Maven Central): the install status
// and error code, under the member names its callers use (c, b).
package com.google.android.play.core.install;

public class InstallState {
    private final int status;
    private final int errorCode;

    public InstallState(int status, int errorCode) {
        this.status = status;
        this.errorCode = errorCode;
    }

    /** The install status. */
    public int c() {
        return status;
    }

    /** The error code of a failed install. */
    public int b() {
        return errorCode;
    }
}
