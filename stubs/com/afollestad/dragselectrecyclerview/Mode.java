// Stand-in for drag-select-recyclerview's Mode (com.afollestad:drag-select-recyclerview), which
// Maven Central does not serve: how a drag selects items.
package com.afollestad.dragselectrecyclerview;

public enum Mode {
    /** Everything between the item where the drag started and the one under the finger. */
    RANGE
}
