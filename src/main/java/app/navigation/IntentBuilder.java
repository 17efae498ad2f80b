/*
 * Builds an explicit Intent for a target component class, adding the collected extras Bundle to it
 * when build is called.
 */
package app.navigation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class IntentBuilder {

    /**
     * Protected so that subclasses can fill in extras; build adds them to each new Intent.
     */
    protected Bundle extras = new Bundle();

    private final Class targetClass;

    protected IntentBuilder(Class targetClass) {
        this.targetClass = targetClass;
    }

    public static IntentBuilder of(Class targetClass) {
        return new IntentBuilder(targetClass);
    }

    public Intent build(Context context) {
        var intent = new Intent(context, targetClass);
        intent.putExtras(extras);
        return intent;
    }
}
