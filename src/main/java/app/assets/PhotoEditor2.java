package app.assets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import app.marketing.MarketingPackageSync;

public interface PhotoEditor2 {

    /**
     * If true it means that the photo editor can be started and therefore
     * it's the editor that has to be used.
     */
    boolean isEnabled();

    /**
     * Open the photo editor to edit the given photo
     */
    void openEditor(Uri uri, Fragment fragment, Context context, MarketingPackageSync marketingPackageData);


    /**
     * Handle the result from the editor
     * @return The uri returned by the editor
     */
    Uri handleResult(Intent data, Context context);

}
