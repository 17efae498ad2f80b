/*
 * Holds a collage border's kind (color or texture), width, color and texture source. It reads and
 * writes these as a tag string, a float width, an int color and the source name, in that order. On
 * reading, an unknown tag becomes a color border and an unknown source name becomes the default
 * source.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.graphics.Color;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import app.media4.IpaCode;

public final class PhotoCollageBorder {

	public enum Type {
		COLOR, TEXTURE
	};

    private Type type;
	private float width;
	private int color;
	private IpaCode source;

	public PhotoCollageBorder() {
		// Defaults to a white color border of width 0.01 with the default source.
		width = 0.01f;
		color = Color.WHITE;
		source = IpaCode.getDefault();
        type = Type.COLOR;
	}

	public int getColor() {
		return color;
	}

	public void setWidth(float width) {
		// Negative widths are clamped to 0.
		this.width = Math.max(width, 0);
	}

	public void setColor(int color) {
		this.color = color;
	}

    /**
     * Field order must match the ObjectInput constructor; a null type throws NullPointerException
     * from the switch.
     */
    void writeTo(@NonNull ObjectOutput output) throws IOException {
        switch(type) {
            case COLOR:
                output.writeUTF("c");
                break;
            
            case TEXTURE:
                output.writeUTF("t");
                break;            
            
            default:
                throw new IllegalStateException();
        }
        
		output.writeFloat(width);
		output.writeInt(color);
		output.writeUTF(source.getName());
	}

	public void setSource(@NonNull IpaCode source) {
		this.source = source;
	}

	@NonNull
	public IpaCode getSource() {
		return source;
	}

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public float getWidth() {
        return width;
    }

    public PhotoCollageBorder(@NonNull PhotoCollageBorder border) {
		super();

		this.width = border.width;
		this.color = border.color;
		// The source reference is shared with the other border, not copied.
		this.source = border.source;
        this.type = border.type;
	}

	PhotoCollageBorder(@NonNull ObjectInput input) throws IOException {
        String code = input.readUTF();
        
        if(code.equals("c")) {
            type = Type.COLOR;
        } else if(code.equals("t")) {
            type = Type.TEXTURE;
        } else {
            type = Type.COLOR;
        }
        
		this.width = input.readFloat();
		this.color = input.readInt();
		this.source = IpaCode.findByName(input.readUTF());

		// findByName gives null for an unrecognized name, which falls back to the default source.
		if (source == null) {
			source = IpaCode.getDefault();
		}
	}
}
