// Stands in for the IMG.LY PhotoEditor SDK's ImageSource (ly.img.android.pesdk.backend.decoder), which is not
// served: an image given by drawable resource, Uri or Base64 data, decoded on demand.
package ly.img.android.pesdk.backend.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.VectorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.view.ContextThemeWrapper;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import ly.img.android.AppContext;
import ly.img.android.pesdk.backend.model.ImageSize;

public class ImageSource implements Parcelable {
    private static Context themeContext;

    private final int resourceId;
    private final Uri uri;
    private final String base64;
    private final Map<String, String> metadata = new HashMap<>();
    private int exifRotation;
    private AudioSource audioSource;

    private ImageSource(int resourceId, Uri uri, String base64) {
        this.resourceId = resourceId;
        this.uri = uri;
        this.base64 = base64;
    }

    public static ImageSource create(int resourceId) {
        return new ImageSource(resourceId, null, null);
    }

    public static ImageSource create(Uri uri) {
        return new ImageSource(0, uri, null);
    }

    public static ImageSource create(ImageSource source, Map<String, String> metadata) {
        ImageSource copy = new ImageSource(source.resourceId, source.uri, source.base64);
        copy.exifRotation = source.exifRotation;
        copy.metadata.putAll(source.metadata);
        copy.metadata.putAll(metadata);
        return copy;
    }

    /** The cover picture of an audio source. */
    public static ImageSource create(AudioSource audioSource) {
        ImageSource source = new ImageSource(0, null, null);
        source.audioSource = audioSource;
        return source;
    }

    /** The file format, read from the source's bytes (resources and covers: as decoded, PNG). */
    public ImageFileFormat getImageFormat() {
        if (uri == null) return resourceId != 0 || audioSource != null || base64 != null ? ImageFileFormat.PNG : ImageFileFormat.UNSUPPORTED;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context().getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | RuntimeException e) {
            return ImageFileFormat.UNSUPPORTED;
        }
        return ImageFileFormat.fromMimeType(options.outMimeType);
    }

    public static ImageSource createFromBase64String(String base64) {
        return new ImageSource(0, null, base64);
    }

    public static void setContextThemeWrapper(ContextThemeWrapper wrapper) {
        themeContext = wrapper;
    }

    private Context context;

    private Context context() {
        if (context != null) return context;
        return themeContext != null ? themeContext : AppContext.getAppContext();
    }

    /** The context (theme) resources of this source are read with. */
    public void setContext(Context context) {
        this.context = context;
    }

    public boolean hasResourceId() {
        return resourceId != 0;
    }

    private Drawable resourceDrawable() {
        return resourceId != 0 ? ContextCompat.getDrawable(context(), resourceId) : null;
    }

    /** A resource drawable that changes with the view state (a selector). */
    public boolean isStateful() {
        Drawable drawable = resourceDrawable();
        return drawable != null && drawable.isStateful();
    }

    public boolean isVector() {
        return resourceDrawable() instanceof VectorDrawable;
    }

    /** Not animated: anything but a GIF. */
    public boolean isStaticImage() {
        return getImageFormat() != ImageFileFormat.GIF;
    }

    /** The source decodes as an image. */
    public boolean isSupportedImage() {
        return getImageFormat() != ImageFileFormat.UNSUPPORTED;
    }

    /** The source as a drawable: the resource's own, else its bitmap. */
    public Drawable getDrawable() {
        Drawable drawable = resourceDrawable();
        if (drawable != null) return drawable;
        Bitmap bitmap = getBitmap();
        return bitmap == null ? null : new BitmapDrawable(context().getResources(), bitmap);
    }

    /** The resource's drawable (a selector) for a view of the given size. */
    public Drawable createStateListDrawable(ImageSize size) {
        Drawable drawable = resourceDrawable();
        if (drawable == null) drawable = new StateListDrawable();
        drawable.setBounds(0, 0, size.width, size.height);
        return drawable;
    }

    /** The picture as getBitmap(width, height, exact), a stateful resource drawn in the given view state. */
    public Bitmap getBitmap(int width, int height, boolean exact, int[] state) {
        Drawable drawable = resourceDrawable();
        if (drawable == null || !drawable.isStateful() || width <= 0 || height <= 0) return getBitmap(width, height, exact);
        drawable.setState(state);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    /** Number of variants this source offers: one image. */
    public int getVariantCount() {
        return 1;
    }

    public void fixExifRotation() {
        if (uri == null) return;
        try (InputStream in = context().getContentResolver().openInputStream(uri)) {
            if (in != null) exifRotation = new ExifInterface(in).getRotationDegrees();
        } catch (IOException e) {
            exifRotation = 0;
        }
    }

    public ImageSize getSize() {
        Bitmap bitmap = getBitmap();
        return bitmap == null ? ImageSize.ZERO : new ImageSize(bitmap.getWidth(), bitmap.getHeight());
    }

    /** The drawable resource of the source, 0 when it is no resource. */
    public int getResourceId() {
        return resourceId;
    }

    /**
     * The picture fitted into width x height (a size of 0 or less: as it is); exact: stretched to it.
     */
    public Bitmap getBitmap(int width, int height, boolean exact) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || width <= 0 || height <= 0) return bitmap;
        if (exact) return Bitmap.createScaledBitmap(bitmap, width, height, true);
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale >= 1f) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * The picture stretched over sourceRect and cut to region (both in the same coordinates), at the size of region.
     */
    public Bitmap getBitmap(RectF sourceRect, RectF region) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || region.width() <= 0 || region.height() <= 0) return bitmap;
        Bitmap result = Bitmap.createBitmap(Math.max(1, Math.round(region.width())),
                Math.max(1, Math.round(region.height())), Bitmap.Config.ARGB_8888);
        RectF target = new RectF(sourceRect);
        target.offset(-region.left, -region.top);
        new Canvas(result).drawBitmap(bitmap, null, target, null);
        return result;
    }

    /** Drops decoded data; this source decodes on each call and keeps none. */
    public void invalidate() {
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        if (audioSource != null) {
            bitmap = audioSource.fetchMetadata().getCover();
        } else if (base64 != null) {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else if (uri != null) {
            try (InputStream in = context().getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }
        } else if (resourceId != 0) {
            bitmap = BitmapFactory.decodeResource(context().getResources(), resourceId);
            if (bitmap == null) {
                Drawable drawable = ContextCompat.getDrawable(context(), resourceId);
                if (drawable == null) return null;
                int w = Math.max(1, drawable.getIntrinsicWidth());
                int h = Math.max(1, drawable.getIntrinsicHeight());
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, w, h);
                drawable.draw(new Canvas(bitmap));
            }
        }
        if (bitmap != null && exifRotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(exifRotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ImageSource)) return false;
        ImageSource other = (ImageSource) o;
        return resourceId == other.resourceId && Objects.equals(uri, other.uri) && Objects.equals(base64, other.base64);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceId, uri, base64);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resourceId);
        dest.writeParcelable(uri, flags);
        dest.writeString(base64);
        dest.writeInt(exifRotation);
        dest.writeInt(metadata.size());
        for (Map.Entry<String, String> e : metadata.entrySet()) {
            dest.writeString(e.getKey());
            dest.writeString(e.getValue());
        }
    }

    public static final Creator<ImageSource> CREATOR = new Creator<ImageSource>() {
        @Override
        public ImageSource createFromParcel(Parcel in) {
            ImageSource source = new ImageSource(in.readInt(), in.readParcelable(Uri.class.getClassLoader()), in.readString());
            source.exifRotation = in.readInt();
            for (int i = in.readInt(); i > 0; i--) source.metadata.put(in.readString(), in.readString());
            return source;
        }

        @Override
        public ImageSource[] newArray(int size) {
            return new ImageSource[size];
        }
    };
}
