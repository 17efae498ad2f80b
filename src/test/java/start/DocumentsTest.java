/*
 * Syncs an empty account and registers a documents provider that serves one real file. The test
 * then picks the upload option on the documents screen, checks that it asks the system for
 * ACTION_OPEN_DOCUMENT and answers that request with the document's URI. It expects "minutes.pdf"
 * to appear on the screen. The nested DeviceDocuments answers every query with that one file's row
 * and opens it read-only; inserts, deletes and updates change nothing.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.ProductServer;

/** On the documents screen the user imports a document of the device (the system picker's pick): it is listed there. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class DocumentsTest {

    /**
     * The authority that the test provider is registered under; the picked URI is built on it so
     * the app's reads reach that provider.
     */
    private static final String AUTHORITY = "com.android.externalstorage.documents";

    @Test
    public void aDocumentPickedOnTheDeviceIsImportedAndListed() throws Exception {
        ProductServer.start().addAccount("hal", "secret");
        MediaSyncTest.syncedMainScreen("hal", "secret");
        // The device holds a document, served by its documents provider.
        File document = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "minutes.pdf");
        Files.write(document.toPath(), "the bytes of minutes.pdf".getBytes(StandardCharsets.UTF_8));
        // Set before the provider is registered, because the provider reads this static file in
        // every query and open.
        DeviceDocuments.file = document;
        Robolectric.setupContentProvider(DeviceDocuments.class, AUTHORITY);

        // The user opens the documents screen and taps upload; the system picker returns the document.
        Activity docs = SignedIn.open(Controller.ScreenID.DOCS_SCREEN);
        // Sends a fake menu item with the upload id straight to the activity, without a real
        // options menu.
        docs.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(com.ethiotelecom.androidsync.R.id.menuid_fullsource_upload));
        org.robolectric.shadows.ShadowActivity.IntentForResult picker =
                Ui.await(() -> shadowOf(docs).getNextStartedActivityForResult());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // The path holds the document id "primary:Documents/minutes.pdf" URL-encoded, the same id
        // the provider gives in its document_id column.
        Uri picked = Uri.parse("content://" + AUTHORITY + "/document/primary%3ADocuments%2Fminutes.pdf");
        // The result carries both read and persistable grant flags, as a system picker's result
        // can.
        shadowOf(docs).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));

        View listed = Ui.await(() -> Ui.withText(docs.getWindow().getDecorView(), "minutes.pdf"));
        System.out.println("docs: " + StartRunner.visibleTexts(docs));
        assertNotNull(listed);
    }

    /** Stands in for the device's documents provider: it serves the one document. */
    public static class DeviceDocuments extends ContentProvider {
        /**
         * Static and shared by every instance; left null, query and openFile would throw
         * NullPointerException.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // With no projection the provider uses this default set of columns.
            String[] columns = projection != null ? projection
                    : new String[] {"_display_name", "_size", "mime_type", "_data", "last_modified", "document_id"};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Unknown columns are null. The last_modified and datetaken columns are in
                // milliseconds, while date_modified and date_added are divided by 1000 into
                // seconds, so 5_500 ms becomes 5.
                switch (columns[i]) {
                    case "_display_name": row[i] = file.getName(); break;
                    case "_size": row[i] = file.length(); break;
                    case "mime_type": row[i] = "application/pdf"; break;
                    case "_data": row[i] = file.getAbsolutePath(); break;
                    case "document_id": row[i] = "primary:Documents/" + file.getName(); break;
                    case "last_modified": case "datetaken": row[i] = file.lastModified(); break;
                    case "date_modified": case "date_added": row[i] = file.lastModified() / 1000; break;
                    default: row[i] = null;
                }
            }
            // Exactly one row for any URI; the selection and sort are ignored.
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "application/pdf";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Opens read-only whatever mode is asked. The method declares no checked
                // exception, so a missing file is rethrown as IllegalStateException.
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider is read-only: insert gives no URI, and delete and update report zero
            // rows.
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
}
