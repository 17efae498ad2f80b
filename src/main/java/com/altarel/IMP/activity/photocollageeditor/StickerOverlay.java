package com.altarel.IMP.activity.photocollageeditor;

import androidx.annotation.NonNull;

import app.media4.StickerCatalog;

import com.altarel.realtimes.Sticker;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * {@link PhotoCollageOverlay} subclass representing an overlay with a Sticker.
 *
 * Serializable as name of the {@link Sticker} it is holding.
 */
public final class StickerOverlay extends PhotoCollageOverlay
{
    /**
     * Only the sticker name is written and read; the Sticker is resolved again through
     * StickerCatalog on read.
     */
    private Sticker sticker;
    /**
     * Transient and starting true; they change only when an X, Y or scale callback runs
     * updateVisibility.
     */
    private transient boolean inHorizontalBounds = true;
    private transient boolean inVerticalBounds = true;

    /**
     * Constructs an instance holding given sticker
     *
     * @param sticker Sticker to initialize with
     */
    public StickerOverlay(@NonNull Sticker sticker)
    {
        this.sticker = sticker;
    }

    private void updateVisibility()
    {
        // Each axis may go half the overlay's scale beyond [0, 1]. With scale 0.4, the allowed
        // range is [-0.2, 1.2].
        float halfHeight = getScaleY() / 2;
        float y = getY();
        float halfWidth = getScaleX() / 2;
        float left = -halfWidth;
        float right = halfWidth + 1;
        float x = getX();

        inHorizontalBounds = (y >= -halfHeight) && (y <= halfHeight + 1);
        inVerticalBounds = (x >= left) && (x <= right);
    }

    @Override
    protected void onXChanged(float newX)
    {
        updateVisibility();
    }

    @Override
    protected void onYChanged(float newY)
    {
        updateVisibility();
    }

    @Override
    protected void onScaleChanged(float scaleX, float scaleY)
    {
        updateVisibility();
    }

    @Override
    public Type getType()
    {
        return Type.STICKER;
    }

    @Override
    public boolean isLocked()
    {
        // True only while both flags hold, i.e. the position lies inside the extended range on
        // both axes.
        return inHorizontalBounds && inVerticalBounds;
    }

    /**
     * @return {@code true} if the overlay is within its horizontal bounds
     */
    public boolean isHorizontal()
    {
        return inHorizontalBounds;
    }

    /**
     * @return {@link Sticker} this overlay is holding
     */
    public Sticker getSticker()
    {
        return sticker;
    }

    @Override
    void writeTo(@NonNull ObjectOutput oo) throws IOException
    {
        // Field order must match the reading constructor: superclass state first, then the name.
        super.writeTo(oo);

        // writeUTF throws if the encoded name exceeds 65535 bytes.
        oo.writeUTF(sticker.getName());
    }

    StickerOverlay(@NonNull ObjectInput oi) throws IOException
    {
        super(oi);

        this.sticker = StickerCatalog.findByName(oi.readUTF());
    }
}
