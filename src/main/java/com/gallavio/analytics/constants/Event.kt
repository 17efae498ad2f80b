/*
 * Defines the closed set of analytics event kinds, each tied at compile time to an Android string
 * resource id through the single resId field. The enum holds no text of its own: the wording of
 * each event lives in the module's string resources, so changing what is reported for an event
 * means editing a resource, not a constant. Constants fall into families that share a prefix, such
 * as NOTIFICATION_, CARD_, PUZZLE_ or BITMAP_PROVIDER_, each with its own stage suffixes. Key
 * names do not follow one fixed rule from the constant name, so each key must be looked up per
 * constant rather than derived.
 */
package com.gallavio.analytics.constants

import analytics.R
import androidx.annotation.StringRes

enum class Event(@StringRes val resId: Int) {

    /**
     * Single user-action events with no stage suffix; each key is event_ plus a short form of the
     * constant name, e.g. FAVORITE to event_favorite.
     */
    FAVORITE(R.string.event_favorite),
    SHARE(R.string.event_share),
    REMOVE_SHARE(R.string.event_remove_share),
    XCLOUD(R.string.event_xcloud),
    SIGNUP(R.string.event_signup),
    LOGIN(R.string.event_login),
    /**
     * Logout is split into two constants with separate keys, so the two cases are distinct enum
     * values rather than one event told apart by a parameter.
     */
    LOGOUT_FROM_SERVER_INVALID_CREDENTIALS(R.string.event_logout_from_server_invalid_credentials),
    LOGOUT_FROM_USER(R.string.event_logout_from_user),
    /**
     * The key here, event_remove, does not repeat the constant's words, and SAVE_TO_DEVICE below
     * maps to event_save, so search by constant, not by key, when tracing a use.
     */
    EMPTY_TRASH(R.string.event_remove),
    IMPORT(R.string.event_import),
    MULTISELECT(R.string.event_multi_select),
    DELETE(R.string.event_delete),
    PLAY(R.string.event_play),
    SEARCH(R.string.event_search),
    SAVE_TO_DEVICE(R.string.event_save),
    /**
     * Free-up-space flow: STARTED and COMPLETED bracket the run, then numbered POPUP constants 2
     * to 5 and POPUP_MORE each have their own key, so reporting a further numbered popup as its
     * own event needs both a new constant and a new string resource.
     */
    FREE_UP_SPACE_STARTED(R.string.event_free_up_space_started),
    FREE_UP_SPACE_COMPLETED(R.string.event_free_up_space_completed),
    FREE_UP_SPACE_POPUP_2(R.string.event_free_up_space_popup_2),
    FREE_UP_SPACE_POPUP_3(R.string.event_free_up_space_popup_3),
    FREE_UP_SPACE_POPUP_4(R.string.event_free_up_space_popup_4),
    FREE_UP_SPACE_POPUP_5(R.string.event_free_up_space_popup_5),
    FREE_UP_SPACE_POPUP_MORE(R.string.event_free_up_space_popup_more),
    /**
     * FREE_UP_SPACE stands apart from the staged constants above, with its own key
     * event_free_up_space.
     */
    FREE_UP_SPACE(R.string.event_free_up_space),
    /**
     * The key adds feature_usage to the hub name, so FAMILYHUB and event_familyhub_feature_usage
     * are tied only by this line and must be renamed together.
     */
    FAMILYHUB(R.string.event_familyhub_feature_usage),
    /**
     * Creation events: each key inserts create_ before the object, e.g. MEDIA_ALBUM to
     * event_create_media_album.
     */
    MEDIA_ALBUM(R.string.event_create_media_album),
    MUSIC_PLAYLIST(R.string.event_create_music_playlist),
    FILES_SET(R.string.event_create_files_set),
    EDIT_ACCOUNT_INFO(R.string.event_edit_account_info),
    SELECT_PROFILE_PHOTO(R.string.event_select_profile_photo),
    /**
     * Email request stages: START, CONTINUE and two distinct failure constants, one per failure
     * cause, each with its own key.
     */
    EMAIL_REQUEST_START(R.string.event_email_request_start),
    EMAIL_REQUEST_CONTINUE(R.string.event_email_request_continue),
    EMAIL_REQUEST_FAILED_INVALID_EMAIL(R.string.event_email_request_failed_invalid_email),
    EMAIL_REQUEST_FAILED_SERVER_ERROR(R.string.event_email_request_failed_server_error),
    /**
     * Separate constants for a missing hardware serial number and a missing Android ID, each with
     * its own key.
     */
    HW_SERIAL_NUMBER_NOT_FOUND(R.string.event_hw_serial_number_not_found),
    ANDROID_ID_NOT_FOUND(R.string.event_android_id_not_found),
    /**
     * Permission sequence on the main flow: disclaimer shown, disclaimer answered OK, warnings for
     * none or only some granted, and all granted; the last maps to
     * event_permissions_main_all_granted, dropping PERMISSIONS from the key.
     */
    PERMISSIONS_MAIN_DISCLAIMER_SHOWN(R.string.event_permissions_main_disclaimer_shown),
    PERMISSIONS_MAIN_DISCLAIMER_REPLIED_OK(R.string.event_permissions_main_disclaimer_replied_ok),
    PERMISSIONS_MAIN_WARN_NOT_GRANTED_SHOWN(R.string.event_permissions_main_warn_not_granted_shown),
    PERMISSIONS_MAIN_WARN_PARTIAL_SHOWN(R.string.event_permissions_main_warn_partial_shown),
    PERMISSIONS_MAIN_ALL_PERMISSIONS_GRANTED(R.string.event_permissions_main_all_granted),
    QUOTA_NOT_VALID(R.string.event_quota_not_valid),
    WATCHFOLDER_CONF_CHANGED(R.string.event_watchfolder_conf_changed),
    MY_CONNECTIONS(R.string.event_my_connections),
    /**
     * Casting has one constant for an item cast and one for a connection, so the two are counted
     * apart.
     */
    CAST_ITEM(R.string.event_cast_item),
    CAST_CONNECTION(R.string.event_cast_connection),
    UPLOAD(R.string.event_upload),
    PROMOTION(R.string.event_promotion),
    FOLDERS_ITEM_OPEN(R.string.event_folders_item_open),
    USER_ACTIVITY(R.string.event_user_activity),
    /**
     * Montage, movie-hook and collage events; COLLAGE_JITT_SHOW keeps JITT as it stands in its
     * key, event_collage_jitt_show.
     */
    MONTAGE_PLAY(R.string.event_montage_play),
    MONTAGE_SAVE(R.string.event_montage_save),
    MOVIE_HOOK_FROM_MENU_ITEM(R.string.event_movie_hook_from_menu_item),
    COLLAGE_START(R.string.event_collage_start),
    COLLAGE_SAVE(R.string.event_collage_save),
    COLLAGE_JITT_SHOW(R.string.event_collage_jitt_show),
    COLLAGE_HOOK(R.string.event_collage_hook),
    /**
     * FAMILY_CREATE_VIEW and FAMILY_SCREEN are distinct from FAMILYHUB above and use keys with a
     * family_ rather than familyhub_ stem.
     */
    FAMILY_CREATE_VIEW(R.string.event_family_create_view),
    FAMILY_SCREEN(R.string.event_family_screen),
    /**
     * Notification events come in triples per notification kind, in SHOW, CLICK, DISMISS order,
     * and their keys start with notification_ instead of event_. Adding a kind means three
     * constants here and three matching string resources; a missing resource fails the build,
     * since R.string would have no such field.
     */
    NOTIFICATION_CHANGED_CREDENTIALS_SHOW(R.string.notification_changed_credentials_show),
    NOTIFICATION_CHANGED_CREDENTIALS_CLICK(R.string.notification_changed_credentials_click),
    NOTIFICATION_CHANGED_CREDENTIALS_DISMISS(R.string.notification_changed_credentials_dismiss),
    NOTIFICATION_CREATE_FAMILY_SHOW(R.string.notification_create_family_show),
    NOTIFICATION_CREATE_FAMILY_CLICK(R.string.notification_create_family_click),
    NOTIFICATION_CREATE_FAMILY_DISMISS(R.string.notification_create_family_dismiss),
    NOTIFICATION_NEW_STUFF_IN_FAMILY_SHOW(R.string.notification_new_stuff_in_family_show),
    NOTIFICATION_NEW_STUFF_IN_FAMILY_CLICK(R.string.notification_new_stuff_in_family_click),
    NOTIFICATION_NEW_STUFF_IN_FAMILY_DISMISS(R.string.notification_new_stuff_in_family_dismiss),
    NOTIFICATION_NEW_MEMBER_IN_FAMILY_SHOW(R.string.notification_new_member_in_family_show),
    NOTIFICATION_NEW_MEMBER_IN_FAMILY_CLICK(R.string.notification_new_member_in_family_click),
    NOTIFICATION_NEW_MEMBER_IN_FAMILY_DISMISS(R.string.notification_new_member_in_family_dismiss),
    NOTIFICATION_GRACE_PERIOD_SHOW(R.string.notification_grace_period_show),
    NOTIFICATION_GRACE_PERIOD_CLICK(R.string.notification_grace_period_click),
    NOTIFICATION_GRACE_PERIOD_DISMISS(R.string.notification_grace_period_dismiss),
    NOTIFICATION_CLOUD_STATUS_SHOW(R.string.notification_cloud_status_show),
    NOTIFICATION_CLOUD_STATUS_CLICK(R.string.notification_cloud_status_click),
    NOTIFICATION_CLOUD_STATUS_DISMISS(R.string.notification_cloud_status_dismiss),
    NOTIFICATION_MY_CONNECTIONS_SHOW(R.string.notification_my_connections_show),
    NOTIFICATION_MY_CONNECTIONS_CLICK(R.string.notification_my_connections_click),
    NOTIFICATION_MY_CONNECTIONS_DISMISS(R.string.notification_my_connections_dismiss),
    NOTIFICATION_FREE_UP_STORAGE_SHOW(R.string.notification_free_up_storage_show),
    NOTIFICATION_FREE_UP_STORAGE_CLICK(R.string.notification_free_up_storage_click),
    NOTIFICATION_FREE_UP_STORAGE_DISMISS(R.string.notification_free_up_storage_dismiss),
    /**
     * Highlight notifications are split by highlight kind, MULTIPLE, EVENT, EVENT_MOVIE,
     * FLASHBACK, FLASHBACK_MOVIE and UNKNOWN, each with its own full triple, so every kind is
     * reported apart and UNKNOWN is a triple like the rest.
     */
    NOTIFICATION_NEW_HIGHLIGHT_MULTIPLE_SHOW(R.string.notification_new_highlight_multiple_show),
    NOTIFICATION_NEW_HIGHLIGHT_MULTIPLE_CLICK(R.string.notification_new_highlight_multiple_click),
    NOTIFICATION_NEW_HIGHLIGHT_MULTIPLE_DISMISS(R.string.notification_new_highlight_multiple_dismiss),
    NOTIFICATION_NEW_HIGHLIGHT_EVENT_SHOW(R.string.notification_new_highlight_event_show),
    NOTIFICATION_NEW_HIGHLIGHT_EVENT_CLICK(R.string.notification_new_highlight_event_click),
    NOTIFICATION_NEW_HIGHLIGHT_EVENT_DISMISS(R.string.notification_new_highlight_event_dismiss),
    NOTIFICATION_NEW_HIGHLIGHT_EVENT_MOVIE_SHOW(R.string.notification_new_highlight_event_movie_show),
    NOTIFICATION_NEW_HIGHLIGHT_EVENT_MOVIE_CLICK(R.string.notification_new_highlight_event_movie_click),
    NOTIFICATION_NEW_HIGHLIGHT_EVENT_MOVIE_DISMISS(R.string.notification_new_highlight_event_movie_dismiss),
    NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_SHOW(R.string.notification_new_highlight_flashback_show),
    NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_CLICK(R.string.notification_new_highlight_flashback_click),
    NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_DISMISS(R.string.notification_new_highlight_flashback_dismiss),
    NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_MOVIE_SHOW(R.string.notification_new_highlight_flashback_movie_show),
    NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_MOVIE_CLICK(R.string.notification_new_highlight_flashback_movie_click),
    NOTIFICATION_NEW_HIGHLIGHT_FLASHBACK_MOVIE_DISMISS(R.string.notification_new_highlight_flashback_movie_dismiss),
    NOTIFICATION_NEW_HIGHLIGHT_UNKNOWN_SHOW(R.string.notification_new_highlight_unknown_show),
    NOTIFICATION_NEW_HIGHLIGHT_UNKNOWN_CLICK(R.string.notification_new_highlight_unknown_click),
    NOTIFICATION_NEW_HIGHLIGHT_UNKNOWN_DISMISS(R.string.notification_new_highlight_unknown_dismiss),
    /**
     * Label notifications have separate triples for new items and for new users in a label.
     */
    NOTIFICATION_NEW_ITEMS_IN_LABEL_SHOW(R.string.notification_new_items_in_label_show),
    NOTIFICATION_NEW_ITEMS_IN_LABEL_CLICK(R.string.notification_new_items_in_label_click),
    NOTIFICATION_NEW_ITEMS_IN_LABEL_DISMISS(R.string.notification_new_items_in_label_dismiss),
    NOTIFICATION_NEW_USERS_IN_LABEL_SHOW(R.string.notification_new_users_in_label_show),
    NOTIFICATION_NEW_USERS_IN_LABEL_CLICK(R.string.notification_new_users_in_label_click),
    NOTIFICATION_NEW_USERS_IN_LABEL_DISMISS(R.string.notification_new_users_in_label_dismiss),
    NOTIFICATION_FACE_CONSENT_SHOW(R.string.notification_face_consent_show),
    NOTIFICATION_FACE_CONSENT_CLICK(R.string.notification_face_consent_click),
    NOTIFICATION_FACE_CONSENT_DISMISS(R.string.notification_face_consent_dismiss),
    NOTIFICATION_EMAIL_VALIDATION_SHOW(R.string.notification_email_validation_show),
    NOTIFICATION_EMAIL_VALIDATION_CLICK(R.string.notification_email_validation_click),
    NOTIFICATION_EMAIL_VALIDATION_DISMISS(R.string.notification_email_validation_dismiss),
    NOTIFICATION_NEW_PIC_OF_THE_DAY_SHOW(R.string.notification_new_pic_of_the_day_show),
    NOTIFICATION_NEW_PIC_OF_THE_DAY_CLICK(R.string.notification_new_pic_of_the_day_click),
    NOTIFICATION_NEW_PIC_OF_THE_DAY_DISMISS(R.string.notification_new_pic_of_the_day_dismiss),
    /**
     * The TV panel triple uses keys prefixed notification_card_tv_panel_, adding a card_ that the
     * constant names omit.
     */
    NOTIFICATION_TV_PANEL_SHOW(R.string.notification_card_tv_panel_show),
    NOTIFICATION_TV_PANEL_CLICK(R.string.notification_card_tv_panel_click),
    NOTIFICATION_TV_PANEL_DISMISS(R.string.notification_card_tv_panel_dismiss),
    NOTIFICATION_CUSTOMER_EXTERNAL_SERVICE_SHOW(R.string.notification_customer_external_service_show),
    NOTIFICATION_CUSTOMER_EXTERNAL_SERVICE_CLICK(R.string.notification_customer_external_service_click),
    NOTIFICATION_CUSTOMER_EXTERNAL_SERVICE_DISMISS(R.string.notification_customer_external_service_dismiss),
    NOTIFICATION_MARKETING_FRAMES_SHOW(R.string.notification_marketing_frames_show),
    NOTIFICATION_MARKETING_FRAMES_CLICK(R.string.notification_marketing_frames_click),
    NOTIFICATION_MARKETING_FRAMES_DISMISS(R.string.notification_marketing_frames_dismiss),
    NOTIFICATION_PUZZLE_SHOW(R.string.notification_puzzle_show),
    NOTIFICATION_PUZZLE_CLICK(R.string.notification_puzzle_click),
    NOTIFICATION_PUZZLE_DISMISS(R.string.notification_puzzle_dismiss),
    NOTIFICATION_COLLAGE_SHOW(R.string.notification_collage_show),
    NOTIFICATION_COLLAGE_CLICK(R.string.notification_collage_click),
    NOTIFICATION_COLLAGE_DISMISS(R.string.notification_collage_dismiss),
    /**
     * Last triple of this notification block; the WAKEUP and CUSTOM_FEATURE notification triples
     * are declared further down, so notification constants are not contiguous in declaration
     * order.
     */
    NOTIFICATION_BACKUP_MISSING_PERMISSIONS_SHOW(R.string.notification_backup_missing_permissions_show),
    NOTIFICATION_BACKUP_MISSING_PERMISSIONS_CLICK(R.string.notification_backup_missing_permissions_click),
    NOTIFICATION_BACKUP_MISSING_PERMISSIONS_DISMISS(R.string.notification_backup_missing_permissions_dismiss),
    /**
     * Actions on a picture of the day: back to the day, share, discard and save to gallery.
     */
    PIC_OF_THE_DAY_BACK_TO_THE_DAY(R.string.event_pic_of_the_day_back_to_the_day),
    PIC_OF_THE_DAY_SHARE(R.string.event_pic_of_the_day_share),
    PIC_OF_THE_DAY_DISCARD(R.string.event_pic_of_the_day_discard),
    PIC_OF_THE_DAY_SAVE_TO_GALLERY(R.string.event_pic_of_the_day_save_to_gallery),
    /**
     * Auto-import status: a check, an error, and error variants naming how the error was shown;
     * their keys run words together, e.g. showingsystemscreen, so they do not split on underscores
     * the way the constant names do.
     */
    AUTOIMPORT_STATUS_CHECK(R.string.event_autoimport_status_check),
    AUTOIMPORT_STATUS_ERROR(R.string.event_autoimport_status_error),
    AUTOIMPORT_STATUS_ERROR_SHOWING_SYSTEM_SCREEN(R.string.event_autoimport_status_error_showingsystemscreen),
    AUTOIMPORT_STATUS_ERROR_SHOWING_DIALOG_WITH_MOREINFO_OPTION(R.string.event_autoimport_status_error_showingdialogwithmoreinfooption),
    AUTOIMPORT_STATUS_ERROR_SHOWING_DIALOG_WITH_MOREINFO_OPTION_CLICKINGIT(R.string.event_autoimport_status_error_showingdialogwithmoreinfooption_clickingit),
    /**
     * The key reverses the constant's word order: event_promoted_activate_screen.
     */
    ACTIVATE_PROMOTED_SCREEN(R.string.event_promoted_activate_screen),
    /**
     * Screen-view constants use SCREEN_ as a prefix in some names and _SCREEN as a suffix in
     * others, and keys vary too, e.g. SCREEN_SHARING_VIEW maps to event_screen_shared and
     * SCREEN_SINGLE_HIGHLIGHT_VIEW to event_single_highlight_screen.
     */
    ONBOARDING_SCREEN(R.string.event_screen_onboarding),
    SCREEN_HIGHLIGHT_VIEW(R.string.event_screen_highlight_view),
    SCREEN_ALBUM_VIEW(R.string.event_screen_album_view),
    SCREEN_GALLERY_VIEW(R.string.event_screen_gallery),
    SCREEN_SINGLE_HIGHLIGHT_VIEW(R.string.event_single_highlight_screen),
    DOCS_SCREEN(R.string.event_screen_docs),
    MUSIC_SCREEN(R.string.event_screen_music),
    SCREEN_SHARING_VIEW(R.string.event_screen_shared),
    /**
     * Authentication has one start constant and two completion constants split by login or
     * sign-up; their keys are event_authentication_login and event_authentication_signup, without
     * completed.
     */
    AUTHENTICATION_STARTED(R.string.event_authentication_started),
    AUTHENTICATION_COMPLETED_LOGIN(R.string.event_authentication_login),
    AUTHENTICATION_COMPLETED_SIGNUP(R.string.event_authentication_signup),
    /**
     * Sign-up screens and phone autofill have keys of their own, separate from SIGNUP and
     * AUTHENTICATION_COMPLETED_SIGNUP.
     */
    SIGNUP_PHONE_AUTOFILL(R.string.event_signup_phone_autofill),
    SIGNUP_SCREEN(R.string.event_screen_signup),
    SIGNUP_SMS_SCREEN(R.string.event_screen_signup_sms),
    /**
     * Card events come in triples ordered OPEN, DISMISS, SHOW, unlike the SHOW, CLICK, DISMISS
     * order of notifications, and each SHOW key ends in showed, e.g. CARD_TV_SHOW to
     * event_card_tv_showed.
     */
    CARD_TV_OPEN(R.string.event_card_tv_open),
    CARD_TV_DISMISS(R.string.event_card_tv_dismiss),
    CARD_TV_SHOW(R.string.event_card_tv_showed),
    CARD_CUSTOMER_EXTERNAL_SERVICE_OPEN(R.string.event_card_customer_external_service_open),
    CARD_CUSTOMER_EXTERNAL_SERVICE_DISMISS(R.string.event_card_customer_external_service_dismiss),
    CARD_CUSTOMER_EXTERNAL_SERVICE_SHOW(R.string.event_card_customer_external_service_showed),
    CARD_FAMILY_OPEN(R.string.event_card_family_open),
    CARD_FAMILY_DISMISS(R.string.event_card_family_dismiss),
    CARD_FAMILY_SHOW(R.string.event_card_family_showed),
    CARD_FACE_OPEN(R.string.event_card_face_open),
    CARD_FACE_DISMISS(R.string.event_card_face_dismiss),
    CARD_FACE_SHOW(R.string.event_card_face_showed),
    CARD_FREE_UP_STORAGE_OPEN(R.string.event_card_free_up_storage_open),
    CARD_FREE_UP_STORAGE_DISMISS(R.string.event_card_free_up_storage_dismiss),
    CARD_FREE_UP_STORAGE_SHOW(R.string.event_card_free_up_storage_showed),
    CARD_CLOUD_STATUS_OPEN(R.string.event_card_cloud_status_open),
    CARD_CLOUD_STATUS_DISMISS(R.string.event_card_cloud_status_dismiss),
    CARD_CLOUD_STATUS_SHOW(R.string.event_card_cloud_status_showed),
    CARD_XCLOUD_OPEN(R.string.event_card_xcloud_open),
    CARD_XCLOUD_DISMISS(R.string.event_card_xcloud_dismiss),
    CARD_XCLOUD_SHOW(R.string.event_card_xcloud_showed),
    CARD_MARKETING_FRAMES_OPEN(R.string.event_card_marketing_frames_open),
    CARD_MARKETING_FRAMES_DISMISS(R.string.event_card_marketing_frames_dismiss),
    CARD_MARKETING_FRAMES_SHOW(R.string.event_card_marketing_frames_showed),
    /**
     * CARD_CUSTOM has the same triple shape and showed key suffix as the named cards above.
     */
    CARD_CUSTOM_OPEN(R.string.event_card_custom_open),
    CARD_CUSTOM_DISMISS(R.string.event_card_custom_dismiss),
    CARD_CUSTOM_SHOW(R.string.event_card_custom_showed),
    /**
     * Edit-picture openings, one constant per tool: frame and sticker.
     */
    EDIT_PICTURE_OPEN_FRAME(R.string.event_edit_picture_open_frame),
    EDIT_PICTURE_OPEN_STICKER(R.string.event_edit_picture_open_sticker),
    /**
     * This key is puzzle_opened, without the event_ prefix the other puzzle keys carry.
     */
    PUZZLE_OPENED(R.string.puzzle_opened),
    PUZZLE_EXIT(R.string.event_puzzle_exit),
    PUZZLE_COMPLETED(R.string.event_puzzle_completed),
    PUZZLE_SHARED(R.string.event_puzzle_shared),
    PUZZLE_ONE_MORE_RANDOM(R.string.event_puzzle_one_more_random),
    PUZZLE_ONE_MORE_SELECTED(R.string.event_puzzle_one_more_selected),
    /**
     * Challenge sharing and acceptance are separate from PUZZLE_SHARED, so sharing a challenge and
     * sharing a puzzle are counted apart.
     */
    PUZZLE_CHALLENGE_SHARED(R.string.event_puzzle_challenge_shared),
    PUZZLE_CHALLENGE_ACCEPTED(R.string.event_puzzle_challenge_accepted),
    /**
     * Subscription update has STARTED, COMPLETED and FAILED constants; the two UPGRADE constants
     * are split by entry point, side menu or profile page.
     */
    SUBSCRIPTION_UPDATE_STARTED(R.string.event_subscription_update_started),
    SUBSCRIPTION_UPDATE_COMPLETED(R.string.event_subscription_update_completed),
    SUBSCRIPTION_UPDATE_FAILED(R.string.event_subscription_update_failed),
    SUBSCRIPTION_UPGRADE_SIDEMENU(R.string.event_subscription_upgrade_sidemenu),
    SUBSCRIPTION_UPGRADE_PROFILE_PAGE(R.string.event_subscription_upgrade_profile_page),
    MARKETING_FRAMES_CAROUSEL_SCREEN(R.string.event_marketing_frames_carousel_screen),
    MARKETING_FRAMES_EXIT(R.string.event_marketing_frames_exit),
    MARKETING_FRAMES_MAIN_ACTION(R.string.event_marketing_frames_main_action),
    /**
     * Device backup selection: screen shown, standard or custom choice, and exit, each a separate
     * constant.
     */
    SELECT_DEVICE_BACKUP_SCREEN(R.string.event_select_device_backup_screen),
    SELECT_DEVICE_BACKUP_STANDARD(R.string.event_select_device_backup_standard),
    SELECT_DEVICE_BACKUP_CUSTOM(R.string.event_select_device_backup_custom),
    SELECT_DEVICE_BACKUP_EXIT(R.string.event_select_device_backup_exit),
    MANUAL_BACKUP_SCREEN(R.string.event_manual_backup_screen),
    /**
     * This card has only OPEN and SHOW constants, unlike the full CARD_ triples above.
     */
    CARD_BACKUP_MODE_SELECTION_OPEN(R.string.event_card_backup_mode_selection_open),
    CARD_BACKUP_MODE_SELECTION_SHOW(R.string.event_card_backup_mode_selection_showed),
    /**
     * Create actions are split by where they were started, PLUS or OVERFLOW; the GALLERY constants
     * map to keys with hub_on in place of gallery, e.g.
     * event_menu_item_hub_on_create_collage_plus.
     */
    MENU_ITEM_GALLERY_CREATE_COLLAGE_PLUS(R.string.event_menu_item_hub_on_create_collage_plus),
    MENU_ITEM_GALLERY_CREATE_COLLAGE_OVERFLOW(R.string.event_menu_item_hub_on_create_collage_overflow),
    MENU_ITEM_GALLERY_CREATE_MOVIE_PLUS(R.string.event_menu_item_hub_on_create_movie_plus),
    MENU_ITEM_GALLERY_CREATE_MOVIE_OVERFLOW(R.string.event_menu_item_hub_on_create_movie_overflow),
    MENU_ITEM_CREATE_PUZZLE_PLUS(R.string.event_menu_item_create_puzzle_plus),
    MENU_ITEM_TAKE_PHOTO_PLUS(R.string.event_menu_item_take_photo_plus),
    /**
     * Wakeup and custom-feature notifications follow the same SHOW, CLICK, DISMISS triple and
     * notification_ key prefix as the earlier block.
     */
    NOTIFICATION_WAKEUP_SHOW(R.string.notification_wakeup_show),
    NOTIFICATION_WAKEUP_CLICK(R.string.notification_wakeup_click),
    NOTIFICATION_WAKEUP_DISMISS(R.string.notification_wakeup_dismiss),
    NOTIFICATION_CUSTOM_FEATURE_SHOW(R.string.notification_custom_feature_show),
    NOTIFICATION_CUSTOM_FEATURE_CLICK(R.string.notification_custom_feature_click),
    NOTIFICATION_CUSTOM_FEATURE_DISMISS(R.string.notification_custom_feature_dismiss),
    /**
     * Folders: screen shown, folder created and items added.
     */
    FOLDERS_SCREEN(R.string.event_folders_screen),
    FOLDERS_CREATE(R.string.event_folders_create),
    FOLDERS_ADD_ITEMS(R.string.event_folders_add_items),
    SHARED_LINKS_SCREEN(R.string.event_shared_links_screen),
    SUBSCRIPTION_SCREEN(R.string.event_subscription_screen),
    /**
     * These are declared CLICK, DISMISS, SHOW; order here affects only ordinals, not the keys.
     */
    ELIGIBLE_SIGNUP_MESSAGE_CLICK(R.string.event_eligible_signup_message_click),
    ELIGIBLE_SIGNUP_MESSAGE_DISMISS(R.string.event_eligible_signup_message_dismiss),
    ELIGIBLE_SIGNUP_MESSAGE_SHOW(R.string.event_eligible_signup_message_show),
    /**
     * Premium feature hook: one constant for the screen and a separate one for the availability
     * check.
     */
    PREMIUM_FEATURE_HOOK_SCREEN(R.string.event_premium_feature_hook_screen),
    PREMIUM_FEATURE_HOOK_CHECK_AVAILABLE(R.string.event_premium_feature_hook_check_available),
    /**
     * Web view screens: generic, privacy policy, and one whose key shortens the constant to
     * nocookiecb.
     */
    WEB_VIEW_SCREEN(R.string.event_webview_screen),
    PRIVACY_WEB_VIEW_SCREEN(R.string.event_privacy_policy_webview_screen),
    NO_COOKIE_CALLBACK_WEB_VIEW_SCREEN(R.string.event_nocookiecb_webview_screen),
    /**
     * Share-app flow: screen shown, sharing from that screen, a completed share, and sharing or
     * skipping from the FUS screen, each its own constant.
     */
    SHARE_APP_SCREEN(R.string.event_share_app_screen),
    SHARE_APP_FROM_SHARE_APP_SCREEN(R.string.event_share_app_from_share_app_screen),
    SHARE_APP_SHARED(R.string.event_share_app_shared),
    SHARE_APP_FROM_FUS_SCREEN(R.string.event_share_app_from_fus_screen),
    SHARE_APP_SKIP_FUS_SCREEN(R.string.event_share_app_skip_fus_screen),
    SHARED_WITH_CHOOSER(R.string.event_shared_with_chooser),
    OPEN_DROPBOX_ITEM(R.string.event_open_dropbox_item),
    /**
     * Notification permission request: one constant when it is shown and one when it is granted.
     */
    PERMISSION_NOTIFICATIONS_SHOW(R.string.event_permission_notifications_show),
    PERMISSION_NOTIFICATIONS_GRANTED(R.string.event_permission_notifications_granted),
    /**
     * Crouton triple in SHOW, CLICK, DISMISS order, but with event_ keys rather than the
     * notification_ prefix.
     */
    SHARE_APP_CROUTON_SHOW(R.string.event_share_app_crouton_show),
    SHARE_APP_CROUTON_CLICK(R.string.event_share_app_crouton_click),
    SHARE_APP_CROUTON_DISMISS(R.string.event_share_app_crouton_dismiss),
    DYNAMIC_LINK_INSTALL(R.string.event_dynamic_link_install),
    /**
     * A single event with key event_wakeup_notification, separate from the NOTIFICATION_WAKEUP_
     * triple whose keys start with notification_wakeup_.
     */
    WAKEUP_NOTIFICATION(R.string.event_wakeup_notification),
    /**
     * Puzzle celebration: shown, two share choices (the puzzle or the app), dismiss and download.
     */
    PUZZLE_CELEBRATION_SHOW(R.string.event_puzzle_celebration_show),
    PUZZLE_CELEBRATION_PUZZLE_SHARE_CLICK(R.string.event_puzzle_celebration_puzzle_share_click),
    PUZZLE_CELEBRATION_SHARE_APP_CLICK(R.string.event_puzzle_celebration_share_app_click),
    PUZZLE_CELEBRATION_DISMISS(R.string.event_puzzle_celebration_dismiss),
    PUZZLE_CELEBRATION_DOWNLOAD(R.string.event_puzzle_celebration_download),
    HIGHLIGHTS_SCROLL(R.string.event_highlights_scroll),
    /**
     * Movie play is split two ways, from a cover or within, and highlight or album, giving four
     * constants.
     */
    MOVIE_PLAY_FROM_COVER_HIGHLIGHT(R.string.event_movie_play_from_cover_highlight),
    MOVIE_PLAY_FROM_COVER_ALBUM(R.string.event_movie_play_from_cover_album),
    MOVIE_PLAY_WITHIN_HIGHLIGHT(R.string.event_movie_play_within_highlight),
    MOVIE_PLAY_WITHIN_ALBUM(R.string.event_movie_play_within_album),
    /**
     * Sharing has cover and within variants for highlights.
     */
    SHARE_FROM_COVER_HIGHLIGHT(R.string.event_share_from_cover_highlight),
    SHARE_WITHIN_HIGHLIGHT(R.string.event_share_within_highlight),
    /**
     * Cloud status screen, then one click constant per section: storage, gallery and music.
     */
    CLOUD_STATUS_SCREEN(R.string.event_cloud_status_screen),
    CLOUD_STATUS_STORAGE_CLICK(R.string.event_cloud_status_storage_click),
    CLOUD_STATUS_GALLERY_CLICK(R.string.event_cloud_status_gallery_click),
    CLOUD_STATUS_MUSIC_CLICK(R.string.event_cloud_status_music_click),
    /**
     * Share-to-TV steps: started, screen shown, share clicked and shared.
     */
    SHARE_TO_TV_STARTED(R.string.event_share_to_tv_started),
    SHARE_TO_TV_SCREEN(R.string.event_share_to_tv_screen),
    SHARE_TO_TV_SHARE_CLICK(R.string.event_share_to_tv_share_click),
    SHARE_TO_TV_SHARED(R.string.event_share_to_tv_shared),
    /**
     * Search screens, one per facet; the filtered one's key puts filtered first:
     * event_filtered_search_screen.
     */
    SEARCH_THEMES_SCREEN(R.string.event_search_themes_screen),
    SEARCH_PLACES_SCREEN(R.string.event_search_places_screen),
    SEARCH_PEOPLE_SCREEN(R.string.event_search_people_screen),
    SEARCH_FILTERED_SCREEN(R.string.event_filtered_search_screen),
    /**
     * Client tagging task has a start and a completion constant.
     */
    CLIENT_TAGGING_TASK_STARTED(R.string.event_client_tagging_task_started),
    CLIENT_TAGGING_TASK_COMPLETED(R.string.event_client_tagging_task_completed),
    /**
     * Face and theme opt-in dialogs each have SHOW, ENABLED and LATER constants, with OPT_INT kept
     * as it stands in both names and keys.
     */
    FACE_OPT_INT_DIALOG_SHOW(R.string.event_face_opt_int_dialog_show),
    FACE_OPT_INT_DIALOG_ENABLED(R.string.event_face_opt_int_dialog_enabled),
    FACE_OPT_INT_DIALOG_LATER(R.string.event_face_opt_int_dialog_later),
    THEME_OPT_INT_DIALOG_SHOW(R.string.event_theme_opt_int_dialog_show),
    THEME_OPT_INT_DIALOG_ENABLED(R.string.event_theme_opt_int_dialog_enabled),
    THEME_OPT_INT_DIALOG_LATER(R.string.event_theme_opt_int_dialog_later),
    /**
     * Photo scan: open, save and cancel.
     */
    PHOTO_SCAN_OPEN(R.string.event_photo_scan_open),
    PHOTO_SCAN_SAVE(R.string.event_photo_scan_save),
    PHOTO_SCAN_CANCEL(R.string.event_photo_scan_cancel),
    /**
     * Bitmap loading: one generic LOAD_STARTED, then STARTED, SUCCESS and FAILED for each loader,
     * Glide, Picasso and native.
     */
    BITMAP_PROVIDER_LOAD_STARTED(R.string.event_bitmapprovider_load_started),
    BITMAP_PROVIDER_GLIDE_LOAD_STARTED(R.string.event_bitmapprovider_glide_load_started),
    BITMAP_PROVIDER_GLIDE_LOAD_SUCCESS(R.string.event_bitmapprovider_glide_load_success),
    BITMAP_PROVIDER_GLIDE_LOAD_FAILED(R.string.event_bitmapprovider_glide_load_failed),
    BITMAP_PROVIDER_PICASSO_LOAD_STARTED(R.string.event_bitmapprovider_picasso_load_started),
    BITMAP_PROVIDER_PICASSO_LOAD_SUCCESS(R.string.event_bitmapprovider_picasso_load_success),
    BITMAP_PROVIDER_PICASSO_LOAD_FAILED(R.string.event_bitmapprovider_picasso_load_failed),
    BITMAP_PROVIDER_NATIVE_LOAD_STARTED(R.string.event_bitmapprovider_native_load_started),
    BITMAP_PROVIDER_NATIVE_LOAD_SUCCESS(R.string.event_bitmapprovider_native_load_success),
    BITMAP_PROVIDER_NATIVE_LOAD_FAILED(R.string.event_bitmapprovider_native_load_failed),
    /**
     * The key event_bitmapprovider_load_old_api has no native in it. The semicolon ends the
     * constant list and Kotlin needs it only when members follow; to add a constant, put a comma
     * here and move the semicolon to the new last entry.
     */
    BITMAP_PROVIDER_NATIVE_LOAD_OLD_API(R.string.event_bitmapprovider_load_old_api);

}
