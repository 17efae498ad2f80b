/*
 * Overlay that places one catalog sticker on a stickered photo and stores it by name: writeTo
 * appends the sticker's name after the base overlay data, and the stream constructor reads both
 * back and looks the name up in StickerCatalog.
 */
package com.altarel.IMP.stickeredphotoeditor;

import androidx.annotation.NonNull;

import app.media4.StickerCatalog;
import com.altarel.realtimes.Sticker;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class StickerOverlay extends StickeredPhotoOverlay
{
    private Sticker sticker;

    public StickerOverlay(@NonNull Sticker sticker)
    {
        this.sticker = sticker;
    }

    // StickeredPhotoOverlay

    @Override
    void writeTo(@NonNull ObjectOutput out) throws IOException
    {
        super.writeTo(out);
        out.writeUTF(this.sticker.getName());
    }

    @Override
    public StickeredPhotoOverlay.Type getType()
    {
        return Type.STICKER;
    }

    public Sticker getSticker()
    {
        return this.sticker;
    }

    StickerOverlay(@NonNull ObjectInput in) throws IOException
    {
        super(in);
        // Must follow super(in) so the stream is read in the same order writeTo wrote it, base
        // data first and then the name.
        this.sticker = StickerCatalog.findByName(in.readUTF());
    }
}
