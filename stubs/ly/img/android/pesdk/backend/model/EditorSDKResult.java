// Stands in for the IMG.LY PhotoEditor SDK's EditorSDKResult (ly.img.android.pesdk.backend.model), which is not
// served: what the editor hands back to its caller in the result intent: how it ended, the source, the exported
// file and the settings it ended with.
package ly.img.android.pesdk.backend.model;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ly.img.android.IMGLYProduct;
import ly.img.android.pesdk.backend.model.state.manager.SettingsList;

public class EditorSDKResult {

    public enum Status {
        CANCELED, DONE_WITHOUT_EXPORT, EXPORT_DONE, EXPORT_STARTED
    }

    /** The extras of the result intent. */
    public static final class Keys {
        private Keys() {}

        public static final String resultKeyOne = "EditorSDKResult.SOURCE_URI";
        public static final String resultKeyTwo = "EditorSDKResult.RESULT_URI";
        public static final String resultKeyThree = "EditorSDKResult.SETTINGS_LIST";
        public static final String STATUS = "EditorSDKResult.STATUS";
        public static final String PRODUCT = "EditorSDKResult.PRODUCT";
    }

    private final Intent intent;

    public EditorSDKResult(@NonNull Intent intent) {
        this.intent = intent;
    }

    @NonNull
    public Status getStatus() {
        String status = intent.getStringExtra(Keys.STATUS);
        return status != null ? Status.valueOf(status) : Status.CANCELED;
    }

    @Nullable
    public Uri getSourceUri() {
        return intent.getParcelableExtra(Keys.resultKeyOne);
    }

    @Nullable
    public Uri getResultUri() {
        return intent.getParcelableExtra(Keys.resultKeyTwo);
    }

    @Nullable
    public SettingsList getSettingsList() {
        return intent.getParcelableExtra(Keys.resultKeyThree);
    }

    @Nullable
    public IMGLYProduct getProduct() {
        return (IMGLYProduct) intent.getSerializableExtra(Keys.PRODUCT);
    }

    @NonNull
    public Intent getIntent() {
        return intent;
    }

    /** Builds the result intent of the editor. */
    public static class Builder {
        private final Status status;
        private final Intent intent = new Intent();

        public Builder(@NonNull Status status) {
            this.status = status;
            intent.putExtra(Keys.STATUS, status.name());
        }

        @NonNull
        public Status getStatus() {
            return status;
        }

        public Builder setProduct(IMGLYProduct product) {
            intent.putExtra(Keys.PRODUCT, product);
            return this;
        }

        public Builder setSourceUri(@Nullable Uri uri) {
            intent.putExtra(Keys.resultKeyOne, uri);
            return this;
        }

        public Builder setResultUri(@Nullable Uri uri) {
            intent.putExtra(Keys.resultKeyTwo, uri);
            return this;
        }

        public Builder setSettingsList(@Nullable SettingsList settingsList) {
            intent.putExtra(Keys.resultKeyThree, settingsList);
            return this;
        }

        @NonNull
        public Intent toIntent() {
            return new Intent(intent);
        }

        @NonNull
        public EditorSDKResult build() {
            return new EditorSDKResult(toIntent());
        }
    }
}
