// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, served by JitPack, not Maven
// Central). Only the members the app calls, under the library's own names.
package com.github.mikephil.charting.components;

/** A part of a chart (description, legend) that can be switched off. */
public abstract class ComponentBase {

    protected boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
