package com.altarel.IMP.stickeredphotoeditor;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base for items placed over the photo. Each has a position, a rotation and separate x/y scales
 * that default to 1.
 */
public abstract class StickeredPhotoOverlay {
	
	public enum Type {
		STICKER;
		
		@Override
		@NonNull
		public String toString() {
			// The string returned here is what fromString maps back. Any other string gives null.
			switch (this) {
			case STICKER:
				return "sticker";
				
			default:
				throw new AssertionError();
			}
		}
		
		public static Type fromString(@NonNull String s) {
			if (s.equals("sticker")) {
				return STICKER;
			}
			
			return null;
		}
	}
	
	public StickeredPhotoOverlay() {
		// No-op
	}
	
	/**
	 * Constructor for subclasses to read serialized overlays.
	 */
	StickeredPhotoOverlay(@NonNull ObjectInput input) throws IOException {
		// Reads must follow writeTo's order exactly: x, y, scaleX, scaleY, rotation.
		this.x = input.readFloat();
		this.y = input.readFloat();
		this.scaleX = input.readFloat();
		this.scaleY = input.readFloat();
		this.rotation = input.readFloat();
	}
	
	/**
	 * Writes the serialized state to {@code output}.
	 */
	void writeTo(@NonNull ObjectOutput output) throws IOException {
		// The order must match the reading constructor.
		output.writeFloat(this.x);
		output.writeFloat(this.y);
		output.writeFloat(this.scaleX);
		output.writeFloat(this.scaleY);
		output.writeFloat(this.rotation);
	}
	
	public abstract Type getType();
	
	/**
	 * The x position of this overlay.
	 */
	private float x;
	public final float getX() {
		return this.x;
	}
	public final void setX(float x) {
		this.x = x;
	}
	
	/**
	 * The y position of this overlay.
	 */
	private float y;
	public final float getY() {
		return this.y;
	}
	public final void setY(float y) {
		this.y = y;
	}
	
	/**
	 * The rotation of this overlay.
	 */
	private float rotation;
	public final float getRotation() {
		return this.rotation;
	}
	public final void setRotation(float rotation) {
		this.rotation = rotation;
	}
	
	/**
	 * The horizontal scale of this overlay.
	 */
	private float scaleX = 1f;
	public final float getScaleX() {
		return this.scaleX;
	}
	public final void setScaleX(float scaleX) {
		this.scaleX = scaleX;
	}
	
	/**
	 * The vertical scale of this overlay.
	 */
	private float scaleY = 1f;
	public final float getScaleY() {
		return this.scaleY;
	}
	public final void setScaleY(float scaleY) {
		this.scaleY = scaleY;
	}
	
	/**
	 * Set a uniform scale for this overlay.
	 */
	public final void setScale(float scale) {
		this.scaleX = scale;
		this.scaleY = scale;
	}
	
}
