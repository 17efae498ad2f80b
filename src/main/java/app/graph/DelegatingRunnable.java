/*
 * When run, calls CaptchaManager.dispatch with the stored owner and null, on whatever thread runs
 * it.
 */
package app.graph;

import com.facebook.AccessToken;

public final class DelegatingRunnable implements Runnable {
    public final CaptchaManager owner;

    public DelegatingRunnable(CaptchaManager owner, AccessToken.a_2 callback) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        CaptchaManager.dispatch(owner, null);
    }
}
