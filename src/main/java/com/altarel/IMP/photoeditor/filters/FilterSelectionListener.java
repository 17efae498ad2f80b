package com.altarel.IMP.photoeditor.filters;

/**
 * Told which colour a FilterAdapter's user picked.
 */
public interface FilterSelectionListener {
	void onColorFilterSelected(ColorFilterUtils.ColorFilterOption option);
}
