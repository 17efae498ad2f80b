package start;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The device's MediaStore for the job tests (Robolectric has none): the "media" authority over an
 * in-memory SQLite table per collection (images, video, audio, files), with real files behind _data.
 */
public class DeviceMedia extends ContentProvider {

    private static final List<String> COLUMNS = Arrays.asList("_id", "_data", "_display_name", "_size", "date_added",
            "date_modified", "datetaken", "mime_type", "bucket_id", "bucket_display_name", "relative_path", "width",
            "height", "orientation", "duration", "title", "media_type", "volume_name", "image_id", "video_id", "kind",
            "is_pending");
    private static final String[] TABLES = {"thumbnails", "images", "video", "audio", "file"};
    private SQLiteDatabase db;

    private static DeviceMedia installed;
    /** The items of the last delete request (MediaStore.createDeleteRequest) that wait for the user's consent. */
    private List<Uri> deleteRequest = List.of();

    /** Registers the provider and returns it. */
    public static DeviceMedia install() {
        return installed = Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
    }

    /** Puts a picture of the given bytes into the device's camera folder (DCIM/Camera). */
    public static File addCameraPicture(String name, byte[] bytes) throws IOException {
        return addCameraPicture(Environment.getExternalStorageDirectory(), name, bytes);
    }

    /** The same in the camera folder of the storage volume given (a memory card's folder). */
    public static File addCameraPicture(File volume, String name, byte[] bytes) throws IOException {
        File file = new File(new File(volume, "DCIM/Camera"), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        installed.add("DCIM/Camera", file, 1, 1);
        return file;
    }

    /** Writes a small real JPEG in the folder (as "Pictures/Screenshots") and enters it in the images collection. */
    public Uri addPicture(String folder, String name, Color color) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File file = new File(dir, name);
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ImageIO.write(image, "jpg", file);
        return add(folder, file, 64, 48);
    }

    private Uri add(String folder, File file, int width, int height) {
        File dir = file.getParentFile();
        String name = file.getName();
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("title", name);
        values.put("_size", file.length());
        values.put("date_added", now / 1000);
        values.put("date_modified", now / 1000);
        values.put("datetaken", now);
        values.put("mime_type", "image/jpeg");
        values.put("bucket_id", dir.getAbsolutePath().toLowerCase().hashCode());
        values.put("bucket_display_name", dir.getName());
        values.put("relative_path", folder + "/");
        values.put("width", width);
        values.put("height", height);
        values.put("orientation", 0);
        values.put("media_type", 1);
        values.put("volume_name", "external");
        return getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The items that the app last asked the user to let it delete. */
    public static List<Uri> deleteRequest() {
        return installed.deleteRequest;
    }

    /** The user allows the last delete request: as the system does, the items and their files leave the device. */
    public static void consentToDelete() {
        for (Uri uri : installed.deleteRequest) {
            try (Cursor cursor = installed.query(uri, new String[] {"_data"}, null, null, null)) {
                if (cursor.moveToFirst()) {
                    new File(cursor.getString(0)).delete();
                }
            }
            installed.delete(uri, null, null);
        }
    }

    /** MediaStore.createDeleteRequest: the system's consent screen (a pending intent) for the given items. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_delete_request".equals(method)) {
            return null;
        }
        ClipData items = extras.getParcelable("clip_data", ClipData.class);
        deleteRequest = new ArrayList<>();
        for (int i = 0; i < items.getItemCount(); i++) {
            deleteRequest.add(items.getItemAt(i).getUri());
        }
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0,
                new Intent("android.provider.action.DELETE_REQUEST"), PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : TABLES) {
            StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (String column : COLUMNS.subList(1, COLUMNS.size())) {
                // NUMERIC, as MediaStore's: "date_added > ?" with a String argument compares as numbers.
                sql.append(", ").append(column).append(" NUMERIC");
            }
            db.execSQL(sql.append(")").toString());
        }
        return true;
    }

    /** content://media/external/images/media[/id] -> images (and id); any other collection likewise. */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        for (String table : TABLES) {
            if (segments.contains(table)) {
                return table;
            }
        }
        return "file";
    }

    private static Long id(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? Long.valueOf(last) : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> columns = new ArrayList<>();
        for (String column : projection == null ? COLUMNS.toArray(new String[0]) : projection) {
            columns.add(COLUMNS.contains(column) ? column : "NULL AS " + column);
        }
        List<String> args = new ArrayList<>(selectionArgs == null ? List.of() : Arrays.asList(selectionArgs));
        Long id = id(uri);
        if (id != null) {
            selection = selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
            args.add(String.valueOf(id));
        }
        return db.query(table(uri), columns.toArray(new String[0]), selection, args.toArray(new String[0]), null, null,
                sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!values.containsKey("_data") && values.containsKey("_display_name")) {
            // As MediaStore does for an app's new entry: a file in the collection's folder on the storage.
            String folder = values.containsKey("relative_path") ? values.getAsString("relative_path")
                    : "images".equals(table(uri)) ? Environment.DIRECTORY_PICTURES
                    : "video".equals(table(uri)) ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_DOWNLOADS;
            File file = new File(new File(Environment.getExternalStorageDirectory(), folder),
                    values.getAsString("_display_name"));
            file.getParentFile().mkdirs();
            values.put("_data", file.getPath());
        }
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Long id = id(uri);
        return id != null ? db.delete(table(uri), "_id = ?", new String[] {String.valueOf(id)})
                : db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Long id = id(uri);
        if (id != null && Integer.valueOf(0).equals(values.getAsInteger("is_pending"))) {
            // As MediaStore does when an app's new entry is no longer pending: it scans the written file.
            try (Cursor cursor = query(uri, new String[] {"_data"}, null, null, null)) {
                values.put("_size", cursor.moveToFirst() ? new File(cursor.getString(0)).length() : 0);
            }
        }
        return id != null ? db.update(table(uri), values, "_id = ?", new String[] {String.valueOf(id)})
                : db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
