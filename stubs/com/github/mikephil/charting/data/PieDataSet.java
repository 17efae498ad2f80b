// Stands in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, served by JitPack, not Maven
// Central). Only the members the app calls, under the library's own names.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** The slices of a pie with their colours, one colour a slice (repeated when there are fewer). */
public class PieDataSet {

    private final List<PieEntry> entries;
    private final String label;
    private List<Integer> colors = new ArrayList<>();
    private boolean drawValues = true;
    private boolean drawIcons = true;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<PieEntry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    public int getColor(int index) {
        return colors.isEmpty() ? 0xFF8CEAFF : colors.get(index % colors.size());
    }

    public void setDrawValues(boolean enabled) {
        this.drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }

    public void setDrawIcons(boolean enabled) {
        this.drawIcons = enabled;
    }
}
