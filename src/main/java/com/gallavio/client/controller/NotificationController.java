/*
 * Turns app events into notification requests and hands them to a ScreenNavigator for posting.
 * Most show methods resolve localized text through MessageResolver and build a NotificationRequest
 * with NotificationRequestFactory.createWithDefaults, adding target screens, extras and a channel.
 * They then pass it, with an analytics event, to postNotification, which forwards it only while
 * the static notificationsEnabled flag is true; postNotificationAfterStop forwards regardless.
 * Notices that carry a bitmap first load the image on the RxJava io scheduler, and post with a
 * null icon if loading fails. Highlight and label notices pick their wording, title and analytics
 * event from the label's origin, its item count and the number of users.
 */
package com.gallavio.client.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.source.FlashbackTitleBuilder;
import com.gallavio.client.source.FlashbackTitleMode;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.storage.Record;
import com.gallavio.dal.LabelUsersRepository;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.jalrinix.model.CustomNotification;
import com.gallavio.jalrinix.model.JalriNix;
import com.gallavio.sapisync.SapiSyncSettings;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.ItemDescriptions;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import app.display.LabelRemoteBitmapsProvider;
import app.display.ScreenNavigator;
import app.dialog.PlatformLocator;
import app.jalrinix.RemoteJalriNixStore;
import app.localization.MessageResolver;
import app.mediametadata.MediaMetadataUtils;
import app.network.LabelSapiManager;
import app.plugins.SyncSource;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Vector;

/**
 * Apart from the static enable flag, an instance holds only the collaborators passed to its
 * constructors. Each notice is built fresh per call, so two calls to the same show method produce
 * two separate requests that carry the same first createWithDefaults number.
 */
public class NotificationController {
    /**
     * Static, so disabling or enabling through any instance affects every instance. Volatile, so
     * postNotification, which takes no lock, reads the latest value written by the synchronized
     * enable and disable methods. It starts true, so notices flow before either method is called.
     */
    private static volatile boolean notificationsEnabled = true;

    /**
     * Several methods check this for null before use. showContactsBackupNotification,
     * showMediaBackupNotification and buildNewUsersText call it directly, so those paths need a
     * non-null navigator.
     */
    private final ScreenNavigator navigator;
    private final MessageResolver stringResources;
    private final RemoteJalriNixStore jalriNixProvider;
    /**
     * Supplies flashback titles and date ranges for the highlight notices.
     */
    private final FlashbackTitleBuilder titleBuilder;

    /**
     * Builds the default FlashbackTitleBuilder from the same MessageResolver, using
     * System::currentTimeMillis as its time source.
     */
    public NotificationController(ScreenNavigator screenNavigator,
                                  MessageResolver stringProvider,
                                  RemoteJalriNixStore jalriNixProvider) {
        this(screenNavigator, stringProvider, jalriNixProvider,
                new FlashbackTitleBuilder(stringProvider, System::currentTimeMillis));
    }

    /**
     * Takes the title builder from the caller, so its time source and strings can be chosen from
     * outside.
     */
    public NotificationController(
            ScreenNavigator screenNavigator,
            MessageResolver stringProvider,
            RemoteJalriNixStore jalriNixProvider,
            FlashbackTitleBuilder titleBuilder
    ) {
        this.navigator = screenNavigator;
        this.stringResources = stringProvider;
        this.jalriNixProvider = jalriNixProvider;
        this.titleBuilder = titleBuilder;
    }

    /**
     * Unlike the contacts and media variants, this one does not check navigator.isOnline() and
     * always goes on to build the notice.
     */
    public void showCallLogBackupNotification() {
        showMissingPermissionNotification(
                Controller.ScreenID.CALL_LOG_BACKUP_SCREEN,
                stringResources.getString("calllog_auto_backup_missing_permission_notification_title"),
                stringResources.getString("calllog_auto_backup_missing_permission_notification_message"));
    }

    /**
     * Returns without posting when navigator.isOnline() is true. Otherwise it targets the home
     * screen plus the contacts screen.
     */
    public void showContactsBackupNotification() {
        if (navigator.isOnline()) {
            return;
        }

        showMissingPermissionNotification(
                Controller.ScreenID.CONTACTS_SCREEN_ID,
                stringResources.getString("contacts_auto_backup_missing_permission_notification_title"),
                stringResources.getString("contacts_auto_backup_missing_permission_notification_message"));
    }

    /**
     * Posts a server-defined notice whose title, message and optional link are held in
     * per-language maps on the stored hint. Each missing piece (the hint, its notification, or a
     * text for the current language) is logged and ends the call without posting.
     */
    public void showJalriNixNotification() {
        JalriNix hint = jalriNixProvider.getStoredHint();

        if (hint == null) {
            Logger.errorWith("NotificationController", NotificationController::storedJalriNixNullMessage);
            return;
        }

        CustomNotification customNotification = hint.getNotification();
        if (customNotification == null) {
            Logger.errorWith("NotificationController", NotificationController::customNotificationNullMessage);
            return;
        }

        // Only the language part of the locale is used as the map key. For example, a locale of
        // English as used in Canada yields "en", so an entry under a full locale tag would not
        // match.
        String currentLanguage = stringResources.getLocale().getLanguage();

        // Both maps must contain the key. A title present without a message, or a message without
        // a title, still skips the notice.
        if (!customNotification.getMessage().containsKey(currentLanguage)
                || !customNotification.getTitle().containsKey(currentLanguage)) {
            Logger.errorWith("NotificationController", () -> missingMessageOrTitleMessage(currentLanguage));
            return;
        }

        // The localized title is passed twice, in the same positions where other notices pass
        // their short text and title. A null screen list is passed here, so any navigation comes
        // only from the URI set below.
        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                12,
                0,
                customNotification.getTitle().get(currentLanguage),
                customNotification.getTitle().get(currentLanguage),
                customNotification.getMessage().get(currentLanguage),
                null)
                .setEnabled(false)
                .setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);

        // A blank or null call to action leaves the request without a URI. Otherwise the string is
        // parsed as given.
        String uri = customNotification.getCallToAction();
        if (StringUtil.isNotBlank(uri)) {
            request.setUri(Uri.parse(uri));
        }

        postNotification(request, NotificationAnalytics.Events.CUSTOM_FEATURE);
    }

    /**
     * The flag selects both texts together. With true, the "email_not_valid" title and message are
     * used; with false, the "no_email" pair is used. Either way, the notice targets the home and
     * account settings screens.
     */
    public void showEmailValidationNotification(boolean isEmailNotValid) {
        Vector<Controller.ScreenID> screenIDs = new Vector<>();
        screenIDs.add(Controller.ScreenID.HOME_SCREEN_ID);
        screenIDs.add(Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID);

        String shortMessage = isEmailNotValid
                ? stringResources.getString("email_invitation_notification_title_email_not_valid")
                : stringResources.getString("email_invitation_notification_title_no_email");
        String longMessage = isEmailNotValid
                ? stringResources.getString("email_invitation_notification_message_email_not_valid")
                : stringResources.getString("email_invitation_notification_message_no_email");
        // Shares the first createWithDefaults value 17 with showMissingPermissionNotification.
        NotificationRequest notificationRequest = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                17,
                0,
                shortMessage,
                shortMessage,
                longMessage,
                screenIDs)
                .setEnabled(false)
                .setChannel(ChannelIdProvider.Channel.DEFAULT_NOTIFICATION_CHANNEL);

        postNotification(notificationRequest, NotificationAnalytics.Events.EMAIL_VALIDATION);
    }

    /**
     * The face consent message serves as both the short text and the body, with the app name as
     * the title.
     */
    public void showFaceConsentNotification() {
        Vector<Controller.ScreenID> screenIDs = new Vector<>();
        screenIDs.add(Controller.ScreenID.HOME_SCREEN_ID);
        screenIDs.add(Controller.ScreenID.SEARCH_SCREEN_GALLERY_ID);

        // The integer extra 2048 is the same number loadThumbnailBitmap passes to getSyncSource.
        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                12,
                0,
                stringResources.getString("enable_face_consent_notification_message"),
                stringResources.getString("app_name"),
                stringResources.getString("enable_face_consent_notification_message"),
                screenIDs)
                .setEnabled(false)
                .putIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 2048)
                .setChannel(ChannelIdProvider.Channel.DEFAULT_NOTIFICATION_CHANNEL);

        postNotification(request, NotificationAnalytics.Events.FACE_CONSENT);
    }

    /**
     * Returns when navigator.isOnline() is true. It passes a null cause, so the notice targets
     * only the home screen.
     */
    public void showMediaBackupNotification() {
        if (navigator.isOnline()) {
            return;
        }

        showMissingPermissionNotification(
                null,
                stringResources.getString("media_auto_backup_missing_permission_notification_title"),
                stringResources.getString("media_auto_backup_missing_permission_notification_message"));
    }

    /**
     * No screens are attached, and the message text appears in both text positions.
     */
    public void showGracePeriodNotification() {
        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                12,
                0,
                stringResources.getString("grace_period_message_native_notification"),
                stringResources.getString("app_name"),
                stringResources.getString("grace_period_message_native_notification"),
                null)
                .setEnabled(false)
                .setChannel(ChannelIdProvider.Channel.DEFAULT_NOTIFICATION_CHANNEL);

        postNotification(request, NotificationAnalytics.Events.GRACE_PERIOD);
    }

    /**
     * The short text and the body come from different keys here: "notification_no_longer_active"
     * and "notification_invalid_credentials". The second createWithDefaults argument is 1 rather
     * than 0.
     */
    public void showChangedCredentialsNotification() {
        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                12,
                1,
                stringResources.getString("notification_no_longer_active"),
                stringResources.getString("app_name"),
                stringResources.getString("notification_invalid_credentials"),
                null)
                .setEnabled(false)
                .setChannel(ChannelIdProvider.Channel.DEFAULT_NOTIFICATION_CHANNEL);

        // This is the only notice routed through postNotificationAfterStop. It is therefore
        // reported even while notifications are disabled, after the back stack is cleared.
        postNotificationAfterStop(request, NotificationAnalytics.Events.CHANGED_CREDENTIALS);
    }

    /**
     * The "CLOUD_STATUS" string extra travels with the request alongside the home and cloud status
     * screen targets.
     */
    public void showCloudStatusNotification() {
        Vector<Controller.ScreenID> screenIDs = new Vector<>();
        screenIDs.add(Controller.ScreenID.HOME_SCREEN_ID);
        screenIDs.add(Controller.ScreenID.CLOUD_STATUS_SCREEN);

        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                12,
                0,
                stringResources.getString("cloud_status_unprotected_items_notificationMessage"),
                stringResources.getString("app_name"),
                stringResources.getString("cloud_status_unprotected_items_notificationMessage"),
                screenIDs)
                .setEnabled(false)
                .putStringExtra("CLOUD_STATUS", "FROM_NOTIFICATION")
                .setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);

        postNotification(request, NotificationAnalytics.Events.CLOUD_STATUS);
    }

    /**
     * Uses its own first value, 21, and its own collage channel, and sets a Boolean extra for the
     * gallery screen.
     */
    public void showCollageNotification() {
        Vector<Controller.ScreenID> screenIDs = new Vector<>();
        screenIDs.add(Controller.ScreenID.HOME_SCREEN_ID);

        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                21,
                0,
                stringResources.getString("collage_notification_message"),
                stringResources.getString("collage_notification_title"),
                stringResources.getString("collage_notification_message"),
                screenIDs)
                .setEnabled(false)
                .putBooleanExtra("EXTRA_SHOW_GALLERY_WITH_COLLAGE_JITT", Boolean.TRUE)
                .setChannel(ChannelIdProvider.Channel.COLLAGE_NOTIFICATION_CHANNEL);

        postNotification(request, NotificationAnalytics.Events.COLLAGE);
    }

    /**
     * The "${SIZE}" placeholder is filled with formatSize of the total bytes that the space saver
     * controller computes at call time. This means the controller does a computation on every
     * call. Only the message key and the analytics event differ from
     * showWelleZaNormalNotification.
     */
    public void showWelleZaCriticalNotification() {
        // replace swaps every literal "${SIZE}" occurrence. If the resource lacks the placeholder,
        // the text is used unchanged.
        String message = stringResources.getString("expand_phone_notification_low_space_critical_description")
                .replace("${SIZE}", ItemDescriptions.formatSize(
                        Long.valueOf(PlatformLocator.getSpaceSaverController().computeDefaultSpaceUsage().getTotalBytes())));

        Vector<Controller.ScreenID> screenIDS = new Vector<>();
        screenIDS.add(Controller.ScreenID.HOME_SCREEN_ID);
        screenIDS.add(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);

        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                14,
                0,
                message,
                stringResources.getString("app_name"),
                message,
                screenIDS)
                .setEnabled(false)
                .setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);

        postNotification(request, NotificationAnalytics.Events.FREE_UP_STORAGE_CRITICAL);
    }

    /**
     * Same construction as the critical variant, also with first value 14, but using the "normal"
     * description key and the FREE_UP_STORAGE_NORMAL event.
     */
    public void showWelleZaNormalNotification() {
        String message = stringResources.getString("expand_phone_notification_low_space_normal_description")
                .replace("${SIZE}", ItemDescriptions.formatSize(
                        Long.valueOf(PlatformLocator.getSpaceSaverController().computeDefaultSpaceUsage().getTotalBytes())));

        Vector<Controller.ScreenID> screenIDS = new Vector<>();
        screenIDS.add(Controller.ScreenID.HOME_SCREEN_ID);
        screenIDS.add(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);

        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                14,
                0,
                message,
                stringResources.getString("app_name"),
                message,
                screenIDS)
                .setEnabled(false)
                .setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);

        postNotification(request, NotificationAnalytics.Events.FREE_UP_STORAGE_NORMAL);
    }

    /**
     * Targets the home and family screens on the feature invitation channel.
     */
    public void showCreateFamilyNotification() {
        Vector<Controller.ScreenID> screenIDs = new Vector<>();
        screenIDs.add(Controller.ScreenID.HOME_SCREEN_ID);
        screenIDs.add(Controller.ScreenID.FAMILY_SCREEN);

        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                12,
                0,
                stringResources.getString("family_notification_invitation_create_family"),
                stringResources.getString("app_name"),
                stringResources.getString("family_notification_invitation_create_family"),
                screenIDs)
                .setEnabled(false)
                .setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);
        postNotification(request, NotificationAnalytics.Events.CREATE_FAMILY);
    }

    /**
     * Attaches no screens. The "OpenCustomerExternalService" string extra is what distinguishes
     * this request, and the subtitle text fills both text positions.
     */
    public void showCustomerExternalServiceNotification() {
        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                12,
                0,
                stringResources.getString("customer_external_service_notification_invitation_subtitle"),
                stringResources.getString("customer_external_service_notification_invitation_title"),
                stringResources.getString("customer_external_service_notification_invitation_subtitle"),
                null)
                .setEnabled(false)
                .putStringExtra("OpenCustomerExternalService", "FROM_NOTIFICATION")
                .setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);
        postNotification(request, NotificationAnalytics.Events.CUSTOMER_EXTERNAL_SERVICE);
    }

    /**
     * Same shape as the external service notice, but with the "OpenTvPanel" extra and the TV panel
     * strings.
     */
    public void showTvPanelNotification() {
        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                12,
                0,
                stringResources.getString("tv_panel_notification_invitation_subtitle"),
                stringResources.getString("tv_panel_notification_invitation_title"),
                stringResources.getString("tv_panel_notification_invitation_subtitle"),
                null)
                .setEnabled(false)
                .putStringExtra("OpenTvPanel", "FROM_NOTIFICATION")
                .setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);
        postNotification(request, NotificationAnalytics.Events.TV_PANEL);
    }

    /**
     * Targets the home and marketing frames screens, with one string used as both short text and
     * body.
     */
    public void showMarketingFramesNotification() {
        Vector<Controller.ScreenID> screenIDs = new Vector<>();
        screenIDs.add(Controller.ScreenID.HOME_SCREEN_ID);
        screenIDs.add(Controller.ScreenID.MARKETING_FRAMES_SCREEN_ID);

        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                12,
                0,
                stringResources.getString("marketing_frames_notification"),
                stringResources.getString("app_name"),
                stringResources.getString("marketing_frames_notification"),
                screenIDs)
                .setEnabled(false)
                .setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);
        postNotification(request, NotificationAnalytics.Events.MARKETING_FRAMES);
    }

    /**
     * Reads the message once and reuses it, and adds the "MY_CONNECTIONS" extra.
     */
    public void showMyConnectionsNotification() {
        Vector<Controller.ScreenID> screenIDs = new Vector<>();
        screenIDs.add(Controller.ScreenID.HOME_SCREEN_ID);
        screenIDs.add(Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID);

        String myConnectionsNotificationMessage = stringResources.getString("my_connections_notification");
        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                12,
                0,
                myConnectionsNotificationMessage,
                stringResources.getString("app_name"),
                myConnectionsNotificationMessage,
                screenIDs)
                .setEnabled(false)
                .putStringExtra("MY_CONNECTIONS", "FROM_NOTIFICATION")
                .setChannel(ChannelIdProvider.Channel.FEATURE_INVITATION_NOTIFICATION_CHANNEL);
        postNotification(request, NotificationAnalytics.Events.MY_CONNECTIONS);
    }

    /**
     * A count of exactly 1 gives the single highlight form, where the movie flag applies. Every
     * other value, including 0 or a negative count, goes to the multiple form, which ignores
     * isMovie and shows totalRemaining minus one as "${N}".
     */
    public void showLabelNotification(
            final com.gallavio.label.model.Label label,
            final int totalRemaining,
            final boolean isMovie,
            final Bitmap previewBitmap
    ) {
        if (totalRemaining == 1) {
            showHighlightNotification(label, previewBitmap, isMovie);
        } else {
            showMultipleHighlightsNotification(label, previewBitmap, totalRemaining);
        }
    }

    /**
     * Silent notice on the new content channel. The bitmap may be null, as passed by
     * onThumbnailError.
     */
    private void showFamilyWallNotification(Bitmap bitmap) {
        Vector<Controller.ScreenID> screenIDs = new Vector<>();
        screenIDs.add(Controller.ScreenID.HOME_SCREEN_ID);
        screenIDs.add(Controller.ScreenID.FAMILY_SCREEN);

        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                12,
                0,
                stringResources.getString("family_wall_new_stuff_in_family_hub_notification"),
                stringResources.getString("app_name"),
                stringResources.getString("family_wall_new_stuff_in_family_hub_notification"),
                screenIDs)
                .setEnabled(false)
                .setSilent(true)
                .setIcon(bitmap)
                .setChannel(ChannelIdProvider.Channel.NEW_CONTENT_SHARED_NOTIFICATION_CHANNEL);

        postNotification(request, NotificationAnalytics.Events.NEW_STUFF_IN_FAMILY);
    }

    /**
     * The thumbnail load runs on the io scheduler. With no observeOn, both callbacks also run on
     * an io thread. Any failure, including a file that decodes to null, ends in a notice without
     * an icon.
     */
    public void showThumbnailNotification(final Long itemGuid) {
        loadThumbnailAsync(itemGuid)
                .subscribe(this::showFamilyWallNotification, this::onThumbnailError);
    }

    /**
     * The silent flag is passed through as given. The request carries the label id and the
     * "ITEM_NOTIFICATION_TYPE" marker as extras.
     */
    public void showNewItemsInLabelNotification(final Label label, boolean si, Bitmap bitmap) {
        // The resource is looked up with label.getLabelType() as the suffix argument, and then
        // "${LABEL_NAME}" is replaced with the label's name.
        String msg = stringResources.getStringWithSuffix("label_notification_new_items_text", label.getLabelType());
        msg = StringUtil.replaceAllOccurrences(msg, "${LABEL_NAME}", label.getName());
        // The id comes from newItemsNotificationId, so it differs per label instead of being a
        // fixed number. Because of this, new-item notices for two labels are posted under
        // different ids.
        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                newItemsNotificationId(label), 0, msg,
                stringResources.getString("app_name"), msg, null)
                .setEnabled(false)
                .setSilent(si)
                .setIcon(bitmap)
                .putLongExtra("LABEL_ID_FROM_NOTIFICATION", label.getId())
                .putStringExtra("LABEL_NOTIFICATION_TYPE", "ITEM_NOTIFICATION_TYPE")
                .setChannel(ChannelIdProvider.Channel.NEW_CONTENT_SHARED_NOTIFICATION_CHANNEL);

        postNotification(request, NotificationAnalytics.Events.NEW_ITEMS_IN_LABEL);
    }

    /**
     * labelGuid is parsed as a long inside loadLabelBitmap. A non-numeric value therefore fails on
     * the io thread and takes the error path, which posts the same notice with a null bitmap.
     */
    public void showLabelBitmapNotification(final Label label, final String labelGuid, final boolean silent) {
        loadLabelBitmapAsync(labelGuid, label)
                .subscribe(
                        bitmap -> onLabelBitmapReady(label, silent, bitmap),
                        error -> onLabelBitmapError(label, silent, error)
                );
    }

    /**
     * userIds must not be empty unless the text takes the plural form. The single-user branch of
     * buildNewUsersText reads element 0.
     */
    public void showNewUsersInLabelNotification(final Label label, final List<String> userIds,
                                                boolean si) {
        String msg = buildNewUsersText(label, userIds);

        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                newUsersNotificationId(label), 0, msg,
                stringResources.getString("app_name"), msg, null)
                .setEnabled(false)
                .setSilent(si)
                .putLongExtra("LABEL_ID_FROM_NOTIFICATION", label.getId())
                .putStringExtra("LABEL_NOTIFICATION_TYPE", "USER_NOTIFICATION_TYPE")
                .setChannel(ChannelIdProvider.Channel.NEW_CONTENT_SHARED_NOTIFICATION_CHANNEL);

        postNotification(request, NotificationAnalytics.Events.NEW_USERS_IN_LABEL);
    }

    /**
     * Always silent, with one string used as both texts, targeting the home and family screens.
     */
    public void showNewMembersInFamilyNotification() {
        Vector<Controller.ScreenID> screenIDs = new Vector<>();
        screenIDs.add(Controller.ScreenID.HOME_SCREEN_ID);
        screenIDs.add(Controller.ScreenID.FAMILY_SCREEN);

        String text = stringResources.getString("family_notification_new_members_in_family");

        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                12,
                0,
                text,
                stringResources.getString("app_name"),
                text,
                screenIDs)
                .setEnabled(false)
                .setSilent(true)
                .setChannel(ChannelIdProvider.Channel.NEW_CONTENT_SHARED_NOTIFICATION_CHANNEL);

        postNotification(request, NotificationAnalytics.Events.NEW_MEMBER_IN_FAMILY);
    }

    /**
     * Uses first value 20 and the puzzle channel, with separate title and message keys.
     */
    public void showPuzzleNotification() {
        Vector<Controller.ScreenID> screenIDs = new Vector<>();
        screenIDs.add(Controller.ScreenID.HOME_SCREEN_ID);
        screenIDs.add(Controller.ScreenID.PUZZLE_SCREEN_ID);

        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                20,
                0,
                stringResources.getString("puzzle_notification_message"),
                stringResources.getString("puzzle_notification_title"),
                stringResources.getString("puzzle_notification_message"),
                screenIDs)
                .setEnabled(false)
                .setChannel(ChannelIdProvider.Channel.PUZZLE_NOTIFICATION_CHANNEL);

        postNotification(request, NotificationAnalytics.Events.PUZZLE);
    }

    /**
     * Picks one of two text variants at random. It passes the index both as the quantity to
     * getQuantityString and as the selector of the analytics event, so each variant can be
     * measured on its own.
     */
    public void showAlveLinNotification(@NonNull Bitmap bitmap) {
        Vector<Controller.ScreenID> screenIDs = new Vector<>();
        screenIDs.add(Controller.ScreenID.HOME_SCREEN_ID);
        screenIDs.add(Controller.ScreenID.PIC_OF_THE_DAY_PREVIEW_SCREEN_ID);
        // nextInt(2) returns 0 or 1, each with equal chance.
        int messageId = new SecureRandom().nextInt(2);

        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                18,
                0,
                stringResources.getQuantityString("pic_of_the_day_notification_title", messageId),
                stringResources.getQuantityString("pic_of_the_day_notification_title", messageId),
                stringResources.getQuantityString("pic_of_the_day_notification_message", messageId),
                screenIDs)
                .setEnabled(false)
                .setIcon(bitmap)
                .putSerializableExtra("EXTRA_WIDGET_ID", MainScreenController.WidgetId.HIGHLIGHT_WIDGET)
                .setChannel(ChannelIdProvider.Channel.NEW_PIC_OF_THE_DAY_NOTIFICATION_CHANNEL);

        // Index 0 maps to MESSAGE_0 and index 1 maps to MESSAGE_1.
        switch (messageId) {
            case 0:
                postNotification(request, NotificationAnalytics.Events.NEW_PIC_OF_THE_DAY_MESSAGE_0);
                break;
            case 1:
                postNotification(request, NotificationAnalytics.Events.NEW_PIC_OF_THE_DAY_MESSAGE_1);
                break;
            default:
                postNotification(request, NotificationAnalytics.Events.NEW_PIC_OF_THE_DAY_MESSAGE_2);
        }
    }

    /**
     * Like the call log variant, this posts without an online check, and it targets the SMS backup
     * screen.
     */
    public void showSmsBackupNotification() {
        showMissingPermissionNotification(
                Controller.ScreenID.SMS_BACKUP_SCREEN,
                stringResources.getString("sms_auto_backup_missing_permission_notification_title"),
                stringResources.getString("sms_auto_backup_missing_permission_notification_message"));
    }

    /**
     * Its first value, 22, is the number hideWakeupNotification passes to hideNotification. The
     * two must stay equal for hiding to reach this notice.
     */
    public void showWakeupNotification() {
        Vector<Controller.ScreenID> screenIDs = new Vector<>();
        screenIDs.add(Controller.ScreenID.HOME_SCREEN_ID);

        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                22,
                0,
                stringResources.getString("wakeup_notification_title"),
                stringResources.getString("app_name"),
                stringResources.getString("wakeup_notification_message"),
                screenIDs)
                .setEnabled(false)
                .setChannel(ChannelIdProvider.Channel.SYNC_IN_PROGRESS_CHANNEL);

        postNotification(request, NotificationAnalytics.Events.WAKEUP);
    }

    /**
     * Disable notifications.
     */
    public synchronized void disableNotifications() {
        // Logs first, then updates the shared flag. Later postNotification calls only log,
        // although postNotificationAfterStop still forwards.
        Logger.traceWith("NotificationController", NotificationController::disableLogMessage);
        notificationsEnabled = false;

        // Clearing the back stack happens only when a navigator exists. The flag change applies
        // either way.
        if (navigator != null) {
            navigator.clearBackStack();
        }
    }

    /**
     * Enable notifications.
     */
    public synchronized void enableNotifications() {
        // Mirror of disableNotifications. It sets the flag back to true, and then asks the
        // navigator to refresh.
        Logger.traceWith("NotificationController", NotificationController::enableLogMessage);
        notificationsEnabled = true;
        if (navigator != null) {
            navigator.refresh();
        }
    }

    /**
     * Lets the navigator bring the posted notifications up to date.
     */
    public void updateBadge() {
        if (navigator != null) {
            navigator.refresh();
        }
    }

    /**
     * Posts the notice that is due on return to the main screen: the grace period one.
     */
    public void showPendingNotifications() {
        // Reaches the sync controller through the Controller singleton rather than through any
        // field of this class.
        Controller.getInstance().getSyncController().checkNativeNotification();
    }

    /**
     * Used by postNotificationAfterStop before it reports a request. Beyond the null guard, it
     * only clears the navigator's back stack.
     */
    public void cancelSync() {
        if (navigator != null) {
            navigator.clearBackStack();
        }
    }

    /**
     * Logs the id even when there is no navigator, and then dismisses through dismissDialog.
     */
    public void hideNotification(int id) {
        Logger.debugWith("NotificationController", () -> hideNotificationLogMessage(id));

        if (navigator != null) {
            this.navigator.dismissDialog(id);
        }
    }

    /**
     * 22 matches the first createWithDefaults value in showWakeupNotification.
     */
    public void hideWakeupNotification() {
        hideNotification(22);
    }

    /**
     * Wraps the blocking file lookup and decode so that it runs only on subscription, on the io
     * scheduler. With RxJava 3, a null return from the callable becomes an error signal.
     */
    private Single<Bitmap> loadThumbnailAsync(Long guid) {
        return Single.fromCallable(() -> loadThumbnailBitmap(guid))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Defers the remote cover fetch to the io scheduler. Exceptions thrown by loadLabelBitmap
     * arrive as error signals.
     */
    private Single<Bitmap> loadLabelBitmapAsync(String unmodifieldLabelUUid, Label label) {
        return Single.fromCallable(() -> loadLabelBitmap(unmodifieldLabelUUid, label))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Drops the throwable and posts the family wall notice without an icon.
     */
    private void onThumbnailError(Throwable throwable) throws Throwable {
        // Ignore error, no bitmap to show
        showFamilyWallNotification(null);
    }

    /**
     * Forwards the loaded cover to showNewItemsInLabelNotification with the caller's silent flag.
     */
    private void onLabelBitmapReady(Label label, boolean si, Bitmap bitmap) throws Throwable {
        showNewItemsInLabelNotification(label, si, bitmap);
    }

    /**
     * On any load failure, the same notice is posted with a null bitmap, so the new items message
     * is still shown.
     */
    private void onLabelBitmapError(Label label, boolean si, Throwable throwable)
            throws Throwable {
        showNewItemsInLabelNotification(label, si, null);
    }

    /**
     * Runs on an io thread. It finds the record for the given key in the sync source's table,
     * builds a ThumbnailsProvider from that source, and decodes the preview file at the returned
     * path.
     */
    private static Bitmap loadThumbnailBitmap(Long guid) throws Exception {
        // The sync source is looked up by 2048, the same number the face consent notice puts in
        // its plugin id extra.
        SyncSource syncSource = Controller.getInstance().getTaskQueue().getSyncSource(2048);
        Record item = MediaMetadataUtils.findItemByKey(guid, syncSource.getTable());
        ThumbnailsProvider thumbnailsProvider = new ThumbnailsProvider(syncSource.getSyncParams(), syncSource.getCache(), Controller.getInstance());
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
        // which sends loadThumbnailAsync to its error path.
        return BitmapFactory.decodeFile(thumbnailsProvider.getPreviewPath(item, syncSource.getTable()));
    }

    /**
     * Builds a new remote provider for each call and asks it for the label cover.
     */
    private Bitmap loadLabelBitmap(String labelUuid, Label label) throws Exception {
        // Long.parseLong throws NumberFormatException for non-numeric input. Inside
        // loadLabelBitmapAsync, that becomes an error signal.
        return buildSyncService().getCover(Long.parseLong(labelUuid), label.getGuid());
    }

    /**
     * Builds the chain in order: SapiHandler and SapiSyncSettings from the current configuration,
     * then the LabelSapiManager that uses both, and finally the bitmap provider around it. Nothing
     * is cached, so each cover load repeats this construction.
     */
    private LabelRemoteBitmapsProvider buildSyncService() {
        final Configuration configuration = Controller.getInstance().getConfiguration();
        final SapiHandler sapiHandler = new SapiHandler(configuration, configuration.buildSyncConfig());
        final SapiSyncSettings settings = new SapiSyncSettings(configuration);
        final LabelSapiManager labelSapiManager = new LabelSapiManager(sapiHandler, settings);
        return new LabelRemoteBitmapsProvider(labelSapiManager);
    }

    /**
     * Common exit for most notices. The request code is read only for logging, and the flag is
     * checked at call time, so a notice built while enabled is dropped if the flag was cleared in
     * between.
     */
    private void postNotification(
            NotificationRequest request,
            NotificationAnalytics.Events event) {
        int notificationId = request.getRequestCode();
        // When the flag is false, the request is only logged and never reaches the navigator.
        if (notificationsEnabled) {
            Logger.debugWith("NotificationController", () -> showNotificationLogMessage(notificationId));
            if (navigator != null) {
                navigator.reportNotificationEvent(request, event);
            }
        } else {
            Logger.debugWith("NotificationController", () -> dontShowNotificationLogMessage(notificationId));
        }
    }

    /**
     * Reports the request without consulting notificationsEnabled, so this path posts even after
     * disableNotifications.
     */
    private void postNotificationAfterStop(
            NotificationRequest request,
            NotificationAnalytics.Events event) {
        // The back stack is cleared before the notice is reported, not after.
        cancelSync();
        Logger.debugWith("NotificationController", () -> ignoredNotificationLogMessage(request));
        if (navigator != null) {
            navigator.reportNotificationEvent(request, event);
        }
    }

    /**
     * Concatenates the digits rather than adding numbers. Label id 42 gives "15042", which is
     * 15042. An id of more than seven digits exceeds the int range, and a negative id gives a
     * string like "150-3"; in both cases parseInt throws NumberFormatException.
     */
    private int newItemsNotificationId(final Label label) {
        return Integer.parseInt("150" + label.getId());
    }

    /**
     * Same scheme with the prefix "160". Label id 42 gives 16042. The same id limits apply, and
     * buildNewUsersText also passes this value to isFeatureEnabled.
     */
    private int newUsersNotificationId(final Label label) {
        return Integer.parseInt("160" + label.getId());
    }

    /**
     * Shared by the call log, contacts, media and SMS notices. The title fills both text
     * positions, and every caller gets first value 17, the missing permission channel and the
     * BACKUP_MISSING_PERMISSIONS event.
     */
    private void showMissingPermissionNotification(Controller.ScreenID cause, String title, String body) {
        Vector<Controller.ScreenID> screenIDs = new Vector<>();
        screenIDs.add(Controller.ScreenID.HOME_SCREEN_ID);
        // A null cause, as passed by the media notice, leaves the home screen as the only target.
        if (cause != null) {
            screenIDs.add(cause);
        }

        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                17,
                0,
                title,
                title,
                body,
                screenIDs)
                .setEnabled(false)
                .setChannel(ChannelIdProvider.Channel.BACKUP_MISSING_PERMISSION_NOTIFICATION_CHANNEL);

        postNotification(request, NotificationAnalytics.Events.BACKUP_MISSING_PERMISSIONS);
    }

    /**
     * Only a "flashback" origin uses the date wording and the built title. Any other origin,
     * including null, uses the event name wording and the fixed event title.
     */
    private void showMultipleHighlightsNotification(com.gallavio.label.model.Label label, Bitmap bitmap, int totalRemaining) {
        String message;

        // The wording is chosen by getOrigin. This differs from the label notices, which use
        // getLabelType.
        String labelType = label.getOrigin();

        if ("flashback".equals(labelType)) {
            String labelDate = titleBuilder.formatRangeStart(label);
            message = stringResources.getString("highlight_notification_flashback_text_multiple");
            message = StringUtil.replaceAllOccurrences(message, "${LABEL_DATE}", labelDate);
        } else {
            message = stringResources.getString("highlight_notification_event_text_multiple");
            message = StringUtil.replaceAllOccurrences(message, "${LABEL_NAME}", label.getName());
        }

        // "${N}" counts the highlights other than this one. For example, totalRemaining 4 becomes
        // "3", and a totalRemaining of 0 reaching this method becomes "-1".
        message = StringUtil.replaceAllOccurrences(message, "${N}", String.valueOf(totalRemaining - 1));

        // Unlike the single highlight form, the flashback title here is always built without a
        // mode.
        final String title = "flashback".equals(labelType)
                ? titleBuilder.buildModelTitle(label)
                : stringResources.getString("highlight_notification_event_title");

        // Shares first value 19 with showHighlightNotification. It carries the highlight widget id
        // and the label id extras, but no montage flag.
        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                19,
                0,
                message,
                title,
                message,
                null)
                .setEnabled(false)
                .setIcon(bitmap)
                .putSerializableExtra("EXTRA_WIDGET_ID", MainScreenController.WidgetId.HIGHLIGHT_WIDGET)
                .putLongExtra("HIGHLIGHT_GUID_FROM_NOTIFICATION", label.getLabelid())
                .setChannel(ChannelIdProvider.Channel.HIGHLIGHTS_NOTIFICATION_CHANNEL);

        postNotification(request, NotificationAnalytics.Events.NEW_HIGHLIGHT_MULTIPLE);
    }

    private void showHighlightNotification(com.gallavio.label.model.Label label, Bitmap bitmap, boolean isMovie) {
        String message;
        String labelType = label.getOrigin();

        // A movie is only offered when the highlight has at least 5 items
        boolean createEvent = isMovie && label.getItems().size() >= 5;
        // isMovie is overwritten with createEvent, so later steps see the corrected value. For
        // example, a request for a movie on a 3-item highlight gets the plain text, the default
        // title, a false montage extra and the non-movie event.
        if (createEvent) {
            isMovie = true;
            if ("flashback".equals(labelType)) {
                message = stringResources.getString(
                        "highlight_notification_flashback_watch_movie_text"
                );
            } else {
                message = stringResources.getString(
                        "highlight_notification_event_watch_movie_text"
                );
                message = StringUtil.replaceAllOccurrences(
                        message,
                        "${LABEL_NAME}",
                        label.getName()
                );
            }

        } else {
            isMovie = false;
            if ("flashback".equals(labelType)) {
                String labelDate = titleBuilder.formatRangeStart(label);
                message = stringResources.getString("highlight_notification_flashback_text");
                message = StringUtil.replaceAllOccurrences(message, "${LABEL_DATE}", labelDate);
            } else {
                message = stringResources.getString("highlight_notification_event_text");
                message = StringUtil.replaceAllOccurrences(message, "${LABEL_NAME}", label.getName());
            }
        }

        // For flashbacks, a movie uses the NYearsAgo title mode, and a plain highlight uses the
        // default title. Any other origin gets the fixed event title.
        String title;
        if ("flashback".equals(labelType)) {
            if (isMovie) {
                title = titleBuilder.buildModelTitleWithMode(label, FlashbackTitleMode.NYearsAgo);
            } else {
                title = titleBuilder.buildModelTitle(label);
            }
        } else {
            title = stringResources.getString("highlight_notification_event_title");
        }

        NotificationRequest request = NotificationRequest.NotificationRequestFactory.createWithDefaults(
                19,
                0,
                message,
                title,
                message,
                null)
                .setEnabled(false)
                .setIcon(bitmap)
                .putSerializableExtra("EXTRA_WIDGET_ID", MainScreenController.WidgetId.HIGHLIGHT_WIDGET)
                .putLongExtra("HIGHLIGHT_GUID_FROM_NOTIFICATION", label.getLabelid())
                .putBooleanExtra("PLAY_MONTAGE_FROM_NOTIFICATION", isMovie)
                .setChannel(ChannelIdProvider.Channel.HIGHLIGHTS_NOTIFICATION_CHANNEL);

        // The analytics event separates "event" from "flashback". Any other origin, including a
        // movie case, is reported as NEW_HIGHLIGHT_UNKNOWN, while the text above treats it like an
        // event.
        NotificationAnalytics.Events event;
        if ("event".equals(labelType)) {
            event = isMovie
                    ? NotificationAnalytics.Events.NEW_HIGHLIGHT_EVENT_MOVIE
                    : NotificationAnalytics.Events.NEW_HIGHLIGHT_EVENT;
        } else if ("flashback".equals(labelType)) {
            event = isMovie
                    ? NotificationAnalytics.Events.NEW_HIGHLIGHT_FLASHBACK_MOVIE
                    : NotificationAnalytics.Events.NEW_HIGHLIGHT_FLASHBACK;
        } else {
            event = NotificationAnalytics.Events.NEW_HIGHLIGHT_UNKNOWN;
        }
        postNotification(request, event);
    }

    /**
     * Builds the plural text when there is more than one user or when the navigator reports the
     * flag for this label's users id. Otherwise it names the single user. Only IOException from
     * the user lookup is caught, and it leads to the generic user wording.
     */
    private String buildNewUsersText(final Label label, final List<String> userIds) {
        String text = "";

        // With an empty list and the flag off, this is false. The single-user branch then reads
        // userIds.get(0) and throws IndexOutOfBoundsException, because only IOException is caught
        // below.
        boolean isPlural = userIds.size() > 1 || navigator.isFeatureEnabled(newUsersNotificationId(label));
        if (isPlural) {
            text = stringResources.getStringWithSuffix("label_notification_new_multiusers_text", label.getLabelType());
            text = StringUtil.replaceAllOccurrences(text, "${LABEL_NAME}", label.getName());
        } else {
            String singleUserText = stringResources.getStringWithSuffix("label_notification_new_user_text", label.getLabelType());
            singleUserText = StringUtil.replaceAllOccurrences(singleUserText, "${LABEL_NAME}", label.getName());

            String firstname = "";
            // The lookup passes the first user id and the label id, and then uses the result's
            // toString as the name.
            try {
                firstname = LabelUsersRepository.getInstance()
                        .getUserByLabelAndUserId(userIds.get(0), label.getId()).toString();
            } catch (IOException e) {
                Logger.errorWithCause("NotificationController", NotificationController::labelNameErrorMessage, e);
            }

            // A blank name, whether from a failed lookup or an empty result string, is replaced by
            // the generic user text. This way "${USER_NAME}" is always filled.
            if (StringUtil.isBlank(firstname)) {
                firstname = stringResources.getString("label_notification_generic_user_text");
            }
            text = StringUtil.replaceAllOccurrences(singleUserText, "${USER_NAME}", firstname);
        }
        return text;
    }


    /**
     * The message helpers below are handed to Logger as method references or lambdas rather than
     * as ready-built strings.
     */
    private static String disableLogMessage() {
        return "disableNotifications";
    }

    private static String enableLogMessage() {
        return "enableNotifications";
    }

    /**
     * The wording notes that the enable flag is not checked on the postNotificationAfterStop path.
     */
    private static String ignoredNotificationLogMessage(NotificationRequest request) {
        return "Ignoring if notifications are available and showing notification with id " + request.getRequestCode();
    }

    private static String showNotificationLogMessage(int notificationId) {
        return "Show notification with id " + notificationId;
    }

    private static String dontShowNotificationLogMessage(int notificationId) {
        return "Don't show notification with id " + notificationId;
    }

    private static String labelNameErrorMessage() {
        return "Cannot get the first/last name of the label member";
    }

    private static String hideNotificationLogMessage(int id) {
        return "Hiding notification with id "  + id;
    }

    private static String storedJalriNixNullMessage() {
        return "Stored feature hint is null";
    }

    private static String customNotificationNullMessage() {
        return "Custom notification is null";
    }

    private static String missingMessageOrTitleMessage(String currentLanguage) {
        return "Missing message or title for " + currentLanguage;
    }
}
