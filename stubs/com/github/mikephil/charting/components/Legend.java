// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, served by JitPack, not Maven
// Central). Only the members the app calls, under the library's own names.
package com.github.mikephil.charting.components;

/** The chart's legend. */
public class Legend extends ComponentBase {
}
