package app.media4;

/**
 * Where a photo's texture is drawn in the frame: its offset and size in pixels and its scale on
 * each axis.
 */
public final class TextureRegion {
    public int x;
    public int y;
    public int width;
    public int height;
    public float scaleX = 1f;
    public float scaleY = 1f;

    public TextureRegion set(int x, int y, int width, int height, float scaleX, float scaleY) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        return this;
    }
}
