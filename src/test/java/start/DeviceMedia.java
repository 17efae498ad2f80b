package start;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the device's MediaStore ("media" authority): one camera picture, answered to any
 * query on the images collection or the item, its bytes served from a real file.
 */
public class DeviceMedia extends ContentProvider {

    static volatile File picture;
    static volatile long taken;

    /** Registers the store, empty until a picture is taken. */
    public static void install() {
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
    }

    /** Puts a picture of the given bytes into the device's camera folder and registers the store. */
    public static File addCameraPicture(String name, byte[] bytes) throws IOException {
        File file = new File(System.getProperty("java.io.tmpdir"), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        taken = System.currentTimeMillis() / 1000L;
        picture = file;
        return file;
    }

    private static Map<String, Object> row() {
        long now = taken;
        Map<String, Object> row = new HashMap<>();
        row.put(MediaStore.MediaColumns._ID, 1L);
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, picture.getName());
        row.put(MediaStore.MediaColumns.TITLE, picture.getName());
        row.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        row.put(MediaStore.MediaColumns.SIZE, picture.length());
        row.put(MediaStore.MediaColumns.DATE_ADDED, now);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, now);
        row.put(MediaStore.MediaColumns.DATE_TAKEN, now * 1000L);
        row.put(MediaStore.MediaColumns.BUCKET_ID, "Camera".hashCode());
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "Camera");
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera/");
        row.put(MediaStore.MediaColumns.DATA, picture.getAbsolutePath());
        row.put(MediaStore.MediaColumns.WIDTH, 1);
        row.put(MediaStore.MediaColumns.HEIGHT, 1);
        row.put(MediaStore.MediaColumns.ORIENTATION, 0);
        return row;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File taken = picture;
        Map<String, Object> row = taken == null ? new HashMap<>() : row();
        String[] columns = projection != null ? projection : row.keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        if (taken != null && uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
