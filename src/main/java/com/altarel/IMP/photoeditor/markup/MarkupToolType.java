/*
 * Tools the editor offers; the first three draw freehand strokes and the last two place shapes.
 */
package com.altarel.IMP.photoeditor.markup;

public enum MarkupToolType {
	SOLID, TRANSPARENT, BLUR, SQUARE, CIRCLE;
	
	public boolean isFreehand() {
		return this == SOLID || this == TRANSPARENT || this == BLUR;
	}
}
