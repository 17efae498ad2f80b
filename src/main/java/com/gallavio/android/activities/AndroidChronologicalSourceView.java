/*
 * Full-source view that uses a chronological controller built on the shared Controller instance
 * and turns on time-frame buckets.
 */
package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;

public abstract class AndroidChronologicalSourceView extends AndroidFullSourceView {

    @Override
    protected FullSourceViewController createController() {
        return new AndroidChronologicalFullViewController(this, Controller.getInstance());
    }

    @Override
    public boolean showTimeFrameBucket() {
        return true;
    }
}
