// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, served by JitPack, not Maven
// Central). Only the members the app calls, under the library's own names.
package com.github.mikephil.charting.data;

/** One slice of a pie: its value. */
public class PieEntry {

    private final float value;

    public PieEntry(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
