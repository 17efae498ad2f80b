/*
 * Opens the PhotoEditor SDK editor on a photo and processes its result. openEditor builds a
 * settings list from the built-in filter, font, frame and overlay assets plus the source and
 * output location, then folds every active marketing package's frames and stickers into it through
 * applyPackage and applyCustomAssets. The finished settings go into a PhotoEditorBuilder, the
 * launch is requested from the fragment on the Android main thread, and the settings are released
 * on both the success path and the error path. handleResult later reads the editor's result
 * intent, asks the media scanner to index the source and output files, and returns the output URI.
 */
package app.assets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.fragment.app.Fragment;

import app.marketing.MarketingPackageSync;

import com.gallavio.marketingpackage.model.CustomFrame;
import com.gallavio.marketingpackage.model.CustomSticker;
import com.gallavio.marketingpackage.model.MarketingPackage;
import com.gallavio.marketingpackage.model.MarketingPackages;
import com.gallavio.photoedit.CustomEventTracker;
import com.gallavio.util.FileConnection;
import com.gallavio.util.NonFatalError;
import com.gallavio.util.RxUtils;

import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.Locale;

import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.model.EditorSDKResult;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.constant.OutputMode;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings;
import ly.img.android.pesdk.ui.activity.PhotoEditorBuilder;
import ly.img.android.pesdk.ui.model.state.UiConfigFilter;
import ly.img.android.pesdk.ui.model.state.UiConfigFrame;
import ly.img.android.pesdk.ui.model.state.UiConfigOverlay;
import ly.img.android.pesdk.ui.model.state.UiConfigSticker;
import ly.img.android.pesdk.ui.model.state.UiConfigText;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import filters.FilterAssets;

import org.jetbrains.annotations.NotNull;

import fontassets.TextFontAssets;

import frames.FrameAssets;

import overlays.OverlayAssets;

/**
 * This class is a wrapper of the PhotoEditor library to hide all the PE interfaces
 * to the rest of the application.
 */
public class PhotoEditorHelper implements PhotoEditor2 {

    /**
     * Tag under which failures to convert a custom frame or sticker are recorded as non-fatal
     * errors.
     */
    private static final String LOG_TAG = "PhotoEditorHelper";

    /**
     * Factory that returns the implementation typed as the PhotoEditor2 interface, so callers
     * depend only on the interface.
     */
    public static PhotoEditor2 create() {
        return new PhotoEditorHelper();
    }

    /**
     * Assembles the base configuration: the built-in asset list for each tool, the photo to load,
     * where the export is written, the output mode and an event tracker. Marketing package assets
     * are added later to this same object by applyCustomAssets.
     */
    private PhotoEditorSettingsList createSettings(Uri uri) {
        PhotoEditorSettingsList settings = new PhotoEditorSettingsList(true);

        settings.getSettings(UiConfigFilter.class)
                .setFilterList(FilterAssets.getAll());

        settings.getSettings(UiConfigText.class)
                .setFontList(TextFontAssets.getAll());

        settings.getSettings(UiConfigFrame.class)
                .setFrameList(FrameAssets.getAll());

        settings.getSettings(UiConfigOverlay.class)
                .setOverlayList(OverlayAssets.getAll());

        settings.getSettings(LoadSettings.class)
                .setSource(uri);

        // The export goes under the public Pictures directory, with a file name that
        // buildOutputPath derives from the source path.
        settings.getSettings(PhotoEditorSaveSettings.class)
                .setOutputLocation(Environment.DIRECTORY_PICTURES, buildOutputPath(uri));

        settings.getSettings(PhotoEditorSaveSettings.class)
                .setOutputMode(OutputMode.EXPORT_IF_NECESSARY);

        //Add a custom event tracker
        settings.addEventTracker(new CustomEventTracker());

        return settings;
    }

    /**
     * Formats SAVE_FILENAME_PATTERN with two arguments: the name of the file at the URI's path and
     * the current time in milliseconds.
     */
    private String buildOutputPath(Uri uri) {
        FileConnection file = new FileConnection(uri.getPath());
        return String.format(Locale.getDefault(), SAVE_FILENAME_PATTERN, file.getName(), System.currentTimeMillis());
    }

    @Override
    public boolean isEnabled() {
        // Always enabled
        return true;
    }

    /**
     * Flattens the MarketingPackages container into a stream of its individual packages, so they
     * can be filtered and folded one by one.
     */
    private static ObservableSource<MarketingPackage> toPackageStream(MarketingPackages packages) throws Throwable {
        return Observable.fromIterable(packages.getPackages());
    }

    /**
     * Accumulator for the reduce in openEditor. It adds one package's assets to the running
     * settings and returns that same settings instance.
     */
    private PhotoEditorSettingsList applyPackage(MarketingPackageSync marketingPackageSync,
                                                 PhotoEditorSettingsList settings,
                                                 MarketingPackage marketingPackage) throws Throwable {
        return applyCustomAssets(settings, marketingPackage, marketingPackageSync);
    }

    /**
     * requireActivity throws if the fragment is no longer attached, and that failure goes to
     * handleError instead of a launch.
     */
    private static PhotoEditorBuilder createBuilder(Fragment fragment,
                                                    PhotoEditorSettingsList settings) throws Throwable {
        return new PhotoEditorBuilder(fragment.requireActivity())
                .withPhotoSettingsList(settings);
    }

    /**
     * Asks the builder to request permissions on the fragment and then releases the settings list,
     * which the builder already received in createBuilder.
     */
    private static void launchEditor(Fragment fragment, PhotoEditorSettingsList settings,
                                     PhotoEditorBuilder builder)
            throws Throwable {
        builder.requestPermissions(fragment, 4, new String[0]);
        settings.release();
    }

    /**
     * Error path of openEditor. It logs the failure and still releases the settings, so the list
     * is released whether or not the editor opens.
     */
    private static void handleError(PhotoEditorSettingsList settings, Throwable error)
            throws Throwable {
        RxUtils.logError.accept(error);
        settings.release();
    }

    @Override
    public void openEditor(Uri uri, Fragment fragment, Context context, MarketingPackageSync marketingPackageData) {

        // The settings are built synchronously before the packages are fetched, so the built-in
        // assets are present even when no package applies.
        PhotoEditorSettingsList settings = createSettings(uri);

        // reduce starts from settings, and applyCustomAssets returns the object it was given, so
        // settings1 and settings are the same instance. That is why launchEditor and handleError
        // can release settings directly. With no active packages, reduce emits the seed unchanged
        // and the editor opens with only the built-in assets. A failure from getPackages or
        // createBuilder goes to handleError, and then the editor is not opened.
        marketingPackageData.getPackages()
                .flatMapObservable(PhotoEditorHelper::toPackageStream)
                .filter(marketingPackage -> marketingPackage.isActive())
                .reduce(settings, (PhotoEditorSettingsList pes, MarketingPackage marketingPackage) ->
                        applyPackage(marketingPackageData, pes, marketingPackage))
                .map(settings1 -> createBuilder(fragment, settings1))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(builder -> launchEditor(fragment, settings, builder),
                        error -> handleError(settings, error));
    }

    @Override
    public Uri handleResult(Intent data, Context context) {
        // Either URI may be null. Each non-null one triggers a media-scanner broadcast so the
        // gallery indexes that file. Only the output URI is returned, so callers get null when the
        // result carries no output URI.
        EditorSDKResult result = new EditorSDKResult(data);

        Uri kept = result.getSourceUri();
        Uri output = result.getResultUri();

        if (kept != null) {
            context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", kept));
        }

        if (output != null) {
            context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", output));
        }

        return output;
    }

    private static final String SAVE_FILENAME_PATTERN = "";

    /**
     * Each frame becomes an asset config registered in the asset config plus a UI item appended to
     * the frame tool's list. Each sticker becomes a list of sticker assets plus one category item
     * for the sticker tool. A conversion failure is recorded with the item's id, and only that
     * item is skipped, so one bad asset does not stop the rest of the package or the editor
     * launch.
     */
    @NotNull
    private PhotoEditorSettingsList applyCustomAssets(@NotNull PhotoEditorSettingsList settings,
                                                             MarketingPackage marketingPackage, MarketingPackageSync marketingPackageSync) {
        for (CustomFrame customFrame : marketingPackage.getFrames()) {
            try {
                CustomFrameConverter converter = new CustomFrameConverter(customFrame, marketingPackageSync);
                settings.getAssetConfig().addConfigs(converter.toFrameAsset());
                settings.getSettings(UiConfigFrame.class).getFrameList().add(converter.toFrameItem());

            } catch (Exception e) {
                NonFatalError.create(LOG_TAG, "Error creating custom frame: " + customFrame.getId())
                        .recordException(e);
            }
        }

        for (CustomSticker customSticker : marketingPackage.getStickers()) {
            try {
                CustomStickerConverter converter = new CustomStickerConverter(customSticker, marketingPackageSync);

                ArrayList<ImageStickerAsset> stickerAssets = converter.toStickerAssets();

                settings.getAssetConfig().addConfigs(stickerAssets.toArray(new ImageStickerAsset[0]));
                settings.getSettings(UiConfigSticker.class).getStickerLists()
                        .add(converter.toStickerCategoryItem());

            } catch (Exception e) {
                NonFatalError.create(LOG_TAG, "Error creating custom sticker: " + customSticker.getId())
                        .recordException(e);
            }
        }
        return settings;
    }

}
