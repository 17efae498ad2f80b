/*
 * Inflates or binds a scrolling screen with a storage card (pie chart, plan, title, value,
 * unlimited icon, info container), an items title and message, four source-info panels and two
 * backup panels. inflate turns the layout resource into a view and passes it to bind, which
 * resolves fifteen children by ID in a fixed order. The six panel children are wrapped in their
 * own binding types, so callers reach their inner views through those nested fields. If any lookup
 * returns null, bind stops there and throws a NullPointerException naming that resource ID, and
 * the later IDs are not checked.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.github.mikephil.charting.charts.PieChart;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import views.ViewBinder;

public final class CloudStatusBinding {

    @NonNull
    private final ScrollView rootView;

    /**
     * Wraps the child found under the gallery backup ID; musicBackup below is the same binding
     * type over a separate child with its own ID.
     */
    @NonNull
    public final CloudStatusCompleteBinding galleryBackup;

    @NonNull
    public final CloudStatusCompleteBinding musicBackup;

    @NonNull
    public final MaterialTextView itemsMessage;

    @NonNull
    public final MaterialTextView itemsTitle;

    /**
     * The four source-info fields are each the same binding type over a different child ID, in the
     * lookup order docs, music, picture, video.
     */
    @NonNull
    public final CloudStatusSourceInfoBinding docsSourceInfo;

    @NonNull
    public final CloudStatusSourceInfoBinding musicSourceInfo;

    @NonNull
    public final CloudStatusSourceInfoBinding pictureSourceInfo;

    @NonNull
    public final CloudStatusSourceInfoBinding videoSourceInfo;

    @NonNull
    public final MaterialCardView storageCard;

    @NonNull
    public final PieChart storageChart;

    @NonNull
    public final LinearLayout storageInfoContainer;

    @NonNull
    public final MaterialTextView storagePlan;

    @NonNull
    public final MaterialTextView storageTitle;

    @NonNull
    public final ImageView unlimitedIcon;

    @NonNull
    public final MaterialTextView storageValue;

    private CloudStatusBinding(@NonNull ScrollView rootView,
       @NonNull CloudStatusCompleteBinding galleryBackup,
       @NonNull CloudStatusCompleteBinding musicBackup,
       @NonNull MaterialTextView itemsMessage,
       @NonNull MaterialTextView itemsTitle,
       @NonNull CloudStatusSourceInfoBinding docsSourceInfo,
       @NonNull CloudStatusSourceInfoBinding musicSourceInfo,
       @NonNull CloudStatusSourceInfoBinding pictureSourceInfo,
       @NonNull CloudStatusSourceInfoBinding videoSourceInfo,
       @NonNull MaterialCardView storageCard,
       @NonNull PieChart storageChart,
       @NonNull LinearLayout storageInfoContainer,
       @NonNull MaterialTextView storagePlan,
       @NonNull MaterialTextView storageTitle,
       @NonNull ImageView unlimitedIcon,
       @NonNull MaterialTextView storageValue) {
        this.rootView = rootView;
        this.galleryBackup = galleryBackup;
        this.musicBackup = musicBackup;
        this.itemsMessage = itemsMessage;
        this.itemsTitle = itemsTitle;
        this.docsSourceInfo = docsSourceInfo;
        this.musicSourceInfo = musicSourceInfo;
        this.pictureSourceInfo = pictureSourceInfo;
        this.videoSourceInfo = videoSourceInfo;
        this.storageCard = storageCard;
        this.storageChart = storageChart;
        this.storageInfoContainer = storageInfoContainer;
        this.storagePlan = storagePlan;
        this.storageTitle = storageTitle;
        this.unlimitedIcon = unlimitedIcon;
        this.storageValue = storageValue;
    }

	@NonNull
    public ScrollView getRoot() {
        return this.rootView;
    }

    /**
     * Inflates with no parent and without attaching, so the caller must add the returned root to a
     * container itself.
     */
    @NonNull
    public static CloudStatusBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup) null, false);
    }

    @NonNull
    public static CloudStatusBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // false is passed even when attachToParent is true, so the parent only supplies layout
        // params for the root; attaching, when asked for, is done on the next line by addView.
        View root = inflater.inflate(R.layout.act_cloud_status, parent, false);
        if (attachToParent) {
            // With attachToParent true, parent must be non-null, or this call throws a
            // NullPointerException before bind runs.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Also serves views inflated elsewhere, as long as the view is a ScrollView root that contains
     * every required child ID.
     */
    @NonNull
    public static CloudStatusBinding bind(@NonNull View rootView) {
        int id;
        // Labeled block: a break from any null check skips the return and falls to the throw, with
        // id still holding the ID that was not found.
        missingId: {
            id = R.id.cloud_status_complete_backup_gallery;
            View galleryBackupView = ViewBinder.findChildViewById(rootView, id);
            if (galleryBackupView == null) {
                break missingId;
            }
            // Only the found child view is handed to the nested binding type, and nothing here
            // catches what that call throws, so its exception leaves this bind unchanged.
            CloudStatusCompleteBinding galleryBackup = CloudStatusCompleteBinding.bind(galleryBackupView);

            id = R.id.cloud_status_complete_backup_music;
            View musicBackupView = ViewBinder.findChildViewById(rootView, id);
            if (musicBackupView == null) {
                break missingId;
            }
            CloudStatusCompleteBinding musicBackup = CloudStatusCompleteBinding.bind(musicBackupView);

            id = R.id.cloud_status_items_message;
            MaterialTextView itemsMessage = (MaterialTextView) ViewBinder.findChildViewById(rootView, id);
            if (itemsMessage == null) {
                break missingId;
            }

            id = R.id.cloud_status_items_title;
            MaterialTextView itemsTitle = (MaterialTextView) ViewBinder.findChildViewById(rootView, id);
            if (itemsTitle == null) {
                break missingId;
            }

            id = R.id.cloud_status_source_info_docs;
            View docsSourceInfoView = ViewBinder.findChildViewById(rootView, id);
            if (docsSourceInfoView == null) {
                break missingId;
            }
            CloudStatusSourceInfoBinding docsSourceInfo = CloudStatusSourceInfoBinding.bind(docsSourceInfoView);

            id = R.id.cloud_status_source_info_music;
            View musicSourceInfoView = ViewBinder.findChildViewById(rootView, id);
            if (musicSourceInfoView == null) {
                break missingId;
            }
            CloudStatusSourceInfoBinding musicSourceInfo = CloudStatusSourceInfoBinding.bind(musicSourceInfoView);

            id = R.id.cloud_status_source_info_picture;
            View pictureSourceInfoView = ViewBinder.findChildViewById(rootView, id);
            if (pictureSourceInfoView == null) {
                break missingId;
            }
            CloudStatusSourceInfoBinding pictureSourceInfo = CloudStatusSourceInfoBinding.bind(pictureSourceInfoView);

            id = R.id.cloud_status_source_info_video;
            View videoSourceInfoView = ViewBinder.findChildViewById(rootView, id);
            if (videoSourceInfoView == null) {
                break missingId;
            }
            CloudStatusSourceInfoBinding videoSourceInfo = CloudStatusSourceInfoBinding.bind(videoSourceInfoView);

            id = R.id.cloud_status_storage_card;
            MaterialCardView storageCard = (MaterialCardView) ViewBinder.findChildViewById(rootView, id);
            if (storageCard == null) {
                break missingId;
            }

            id = R.id.cloud_status_storage_chart;
            PieChart storageChart = (PieChart) ViewBinder.findChildViewById(rootView, id);
            if (storageChart == null) {
                break missingId;
            }

            id = R.id.cloud_status_storage_info_container;
            LinearLayout storageInfoContainer = (LinearLayout) ViewBinder.findChildViewById(rootView, id);
            if (storageInfoContainer == null) {
                break missingId;
            }

            id = R.id.cloud_status_storage_plan;
            MaterialTextView storagePlan = (MaterialTextView) ViewBinder.findChildViewById(rootView, id);
            if (storagePlan == null) {
                break missingId;
            }

            id = R.id.cloud_status_storage_title;
            MaterialTextView storageTitle = (MaterialTextView) ViewBinder.findChildViewById(rootView, id);
            if (storageTitle == null) {
                break missingId;
            }

            id = R.id.cloud_status_storage_unlimited;
            ImageView unlimitedIcon = (ImageView) ViewBinder.findChildViewById(rootView, id);
            if (unlimitedIcon == null) {
                break missingId;
            }

            id = R.id.cloud_status_storage_value;
            MaterialTextView storageValue = (MaterialTextView) ViewBinder.findChildViewById(rootView, id);
            if (storageValue == null) {
                break missingId;
            }

            // Reached only when all fifteen lookups have succeeded; the root cast comes last, so a
            // root that is not a ScrollView fails with ClassCastException only after every child
            // was found.
            return new CloudStatusBinding((ScrollView) rootView, galleryBackup, musicBackup,
                itemsMessage, itemsTitle, docsSourceInfo, musicSourceInfo, pictureSourceInfo,
                videoSourceInfo, storageCard, storageChart, storageInfoContainer, storagePlan,
                storageTitle, unlimitedIcon, storageValue);
        }
        // getResourceName turns the numeric ID into its package:type/entry name, so the message
        // shows the ID as written in the layout rather than a raw number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
