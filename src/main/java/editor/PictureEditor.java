package editor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelActionController;
import com.gallavio.client.storage.Record;

import app.assets.PhotoEditorHelper;
import app.factory.ServiceProvider;
import app.marketing.GlideAssetLoader;
import app.marketing.MarketingPackageRepository;
import app.marketing.MarketingPackageSync;
import app.plugins.SyncSource;
import app.store.StoreWrapper;
import okhttp3.OkHttpClient;

/**
 * Entry of the picture screen into the photo editor: opens the editor activity on a picture, for a
 * result under request code 4, and takes its result back. The editor itself is started by
 * PhotoEditorHelper, with the active marketing packages' frames and stickers.
 */
public final class PictureEditor {

    private PictureEditor() {
    }

    public static void openEditor(Uri uri, Fragment fragment, Context context) {
        MarketingPackageSync packages = new MarketingPackageSync(
                new MarketingPackageRepository(new StoreWrapper(ServiceProvider.getDeviceInfo()), new OkHttpClient(),
                        Controller.getInstance().getCustomization().getMarketingPackagesUrl()),
                new GlideAssetLoader(context));
        PhotoEditorHelper.create().openEditor(uri, fragment, context, packages);
    }

    /**
     * The editor saves the edited picture as a new file on the device; the media scanner hands it
     * to the gallery, whose import picks it up like any new picture. The edited item, its label
     * and source stay as they are.
     */
    public static Uri applyEditResult(Intent data, Context context, long labelId, LabelActionController actions,
                                      Record item, SyncSource source) {
        return PhotoEditorHelper.create().handleResult(data, context);
    }
}
