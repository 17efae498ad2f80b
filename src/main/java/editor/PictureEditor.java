package editor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelActionController;
import com.gallavio.client.storage.Record;

import app.assets.PhotoEditor2;
import app.factory.ServiceProvider;
import app.marketing.GlideAssetLoader;
import app.marketing.MarketingPackageRepository;
import app.marketing.MarketingPackageSync;
import app.plugins.SyncSource;
import app.store.StoreWrapper;
import okhttp3.OkHttpClient;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Entry of the picture screen into the photo editor: opens the editor activity on a picture, for a
 * result under request code 4, and takes its result back. The editor itself is the PhotoEditor2
 * that the build provides (app.assets.PhotoEditorHelper, declared in META-INF/services once the
 * photo editor SDK compiles; README "Sources left out"), started with the active marketing
 * packages' frames and stickers. Without one, the picture screen opens no editor.
 */
public final class PictureEditor {

    private PictureEditor() {
    }

    private static PhotoEditor2 editor() {
        Iterator<PhotoEditor2> editors = ServiceLoader.load(PhotoEditor2.class).iterator();
        return editors.hasNext() ? editors.next() : null;
    }

    public static void openEditor(Uri uri, Fragment fragment, Context context) {
        PhotoEditor2 editor = editor();
        if (editor == null || !editor.isEnabled()) {
            return;
        }
        MarketingPackageSync packages = new MarketingPackageSync(
                new MarketingPackageRepository(new StoreWrapper(ServiceProvider.getDeviceInfo()), new OkHttpClient(),
                        Controller.getInstance().getCustomization().getMarketingPackagesUrl()),
                new GlideAssetLoader(context));
        editor.openEditor(uri, fragment, context, packages);
    }

    /**
     * The editor saves the edited picture as a new file on the device; the media scanner hands it
     * to the gallery, whose import picks it up like any new picture. The edited item, its label
     * and source stay as they are.
     */
    public static Uri applyEditResult(Intent data, Context context, long labelId, LabelActionController actions,
                                      Record item, SyncSource source) {
        PhotoEditor2 editor = editor();
        return editor == null ? null : editor.handleResult(data, context);
    }
}
