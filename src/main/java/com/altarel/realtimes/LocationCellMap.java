package com.altarel.realtimes;

import java.util.ArrayList;
import java.util.List;

/**
 * The location cells built while scanning a library, for picking the most visited area.
 */
class LocationCellMap {

    private final List<LocationCell> cells = new ArrayList<>();

    void addCell(LocationCell cell) {
        cells.add(cell);
    }

    /** The first cell that contains the location, or null when none does. */
    LocationCell findCell(Location location) {
        for (LocationCell cell : cells) {
            if (cell.contains(location)) {
                return cell;
            }
        }
        return null;
    }

    /** The number of locations added to all cells together. */
    int getCount() {
        int count = 0;
        for (LocationCell cell : cells) {
            count += cell.getCount();
        }
        return count;
    }

    /** The cell holding the most locations (the earliest one on ties), or null when empty. */
    LocationCell getLargestCell() {
        LocationCell largest = null;
        for (LocationCell cell : cells) {
            if (largest == null || cell.getCount() > largest.getCount()) {
                largest = cell;
            }
        }
        return largest;
    }
}
