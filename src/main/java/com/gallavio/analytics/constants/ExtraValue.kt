/*
 * Each constant names one analytics extra value and holds an Android string resource id in
 * `resId`, so the text behind the value comes from string resources rather than from the
 * constant's name. The entries fall into groups that sit next to each other: label actions,
 * account phases, names, item and content types, family, connection, cast, share, upload, network,
 * storage and dynamic link sources. Adding a constant anywhere but the end shifts the `ordinal` of
 * every later entry and their order in `values()`.
 */
package com.gallavio.analytics.constants

import analytics.R

/**
 * Constants for extra values
 */
enum class ExtraValue(val resId: Int) {
    /**
     * Label actions: creating a label, and adding labels to or removing them from something.
     */
    LABEL_CREATE(R.string.label_create),
    LABELS_ADD(R.string.labels_add),
    LABELS_REMOVE(R.string.labels_remove),

    /**
     * Account phases: started, successful or failed.
     */
    ACCOUNT_PHASE_STARTED(R.string.account_phase_started),
    ACCOUNT_PHASE_SUCCESSFUL(R.string.account_phase_successful),
    ACCOUNT_PHASE_FAILED(R.string.account_phase_failed),

    /**
     * The plain name value, then one per area: gallery, music, files, family.
     */
    NAME(R.string.name),
    NAME_GALLERY(R.string.name_gallery),
    NAME_MUSIC(R.string.name_music),
    NAME_FILES(R.string.name_files),
    NAME_FAMILY(R.string.name_family),

    // Item types
    ITEM_GALLERY(R.string.item_gallery),
    ITEM_MUSIC(R.string.item_music),
    ITEM_FILES(R.string.item_files),
    ITEM_FAMILY(R.string.item_family),
    ITEM_FOLDERS(R.string.item_folders),
    ITEM_SETS(R.string.item_sets),
    ITEM_ALBUMS(R.string.item_albums),

    /**
     * On/off switches, followed by the manual and automatic import modes.
     */
    ENABLE(R.string.enable),
    DISABLE(R.string.disable),
    IMPORT_MANUAL(R.string.import_manual),
    IMPORT_AUTO(R.string.import_auto),

    /**
     * Family actions, then setting and unsetting a favorite.
     */
    FAMILY_CREATE(R.string.family_create),
    FAMILY_IMPORT(R.string.family_import),
    FAMILY_POST(R.string.family_post),
    FAMILY_REMOVE(R.string.family_remove),
    FAMILY_DELETE(R.string.family_delete),
    FAMILY_INVITE(R.string.family_invite),
    FAMILY_ACCEPT(R.string.family_accept),
    FAMILY_LEAVE(R.string.family_leave),
    FAVORITE_SET(R.string.favorite_set),
    FAVORITE_UNSET(R.string.favorite_unset),

    /**
     * Navigation to My Connections, from a notification or the side menu, and the notification
     * on/off values.
     */
    MY_CONNECTIONS_GOTO(R.string.my_connections_goto),
    MY_CONNECTIONS_GOTO_FROM_NOTIFICATION(R.string.my_connections_goto_from_notification),
    MY_CONNECTIONS_GOTO_FROM_SIDE_MENU(R.string.my_connections_goto_from_side_menu),
    MY_CONNECTIONS_NOTIFICATION_TRUE(R.string.my_connections_notification_true),
    MY_CONNECTIONS_NOTIFICATION_FALSE(R.string.my_connections_notification_false),

    /**
     * Content and media kinds, from collections such as theme, place, face or playlist down to
     * file formats such as PDF, AAC and MP3.
     */
    TYPE_THEME(R.string.type_theme),
    TYPE_PLACE(R.string.type_place),
    TYPE_FACE(R.string.type_face),
    TYPE_EVENT(R.string.type_event),
    TYPE_FLASHBACK(R.string.type_flashback),
    TYPE_ALBUM(R.string.type_album),
    TYPE_SET(R.string.type_set),
    TYPE_PLAYLIST(R.string.type_playlist),
    TYPE_ARTIST(R.string.type_artist),
    TYPE_FAVORITE(R.string.type_favorite),
    TYPE_VIDEO(R.string.type_video),
    TYPE_PDF(R.string.type_pdf),
    TYPE_DOCUMENT(R.string.type_document),
    TYPE_PRESENTATION(R.string.type_presentation),
    TYPE_SPREDSHEET(R.string.type_spredsheet),
    TYPE_MEDIA(R.string.type_media),
    TYPE_TEXT(R.string.type_text),
    TYPE_WEBPAGE(R.string.type_webpage),
    TYPE_ARCHIVE(R.string.type_archive),
    TYPE_AAC(R.string.type_aac),
    TYPE_MP3(R.string.type_mp3),

    /**
     * Connecting and disconnecting a cast session.
     */
    CAST_CONNECTION_CONNECT(R.string.cast_connection_connect),
    CAST_CONNECTION_DISCONNECT(R.string.cast_connection_disconnect),

    REMOVE_SHARE_GALLERY(R.string.remove_share_gallery),
    REMOVE_SHARE_MUSIC(R.string.remove_share_music),
    REMOVE_SHARE_FILES(R.string.remove_share_files),

    /**
     * Automatic and manual upload modes, followed by network type, storage urgency and
     * permission-request flags.
     */
    UPLOAD_AUTO(R.string.upload_auto),
    UPLOAD_MANUAL(R.string.upload_manual),

    NETWORK_TYPE_WIFI(R.string.network_type_wifi),
    NETWORK_TYPE_MOBILE(R.string.network_type_mobile),
    FREE_UP_STORAGE_CRITICAL(R.string.free_up_storage_critical),
    FREE_UP_STORAGE_NORMAL(R.string.free_up_storage_normal),
    WITH_PERMISSION_REQUEST(R.string.with_permission_request),
    WITHOUT_PERMISSION_REQUEST(R.string.without_permission_request),
    POTD_TEXT_MSG_0(R.string.potd_text_msg_0),
    POTD_TEXT_MSG_1(R.string.potd_text_msg_1),
    POTD_TEXT_MSG_2(R.string.potd_text_msg_2),

    /**
     * Where a dynamic link came from. The semicolon after the last entry ends the entry list.
     */
    DYNAMIC_LINK_SOURCE_PUZZLE(R.string.dynamic_link_source_puzzle),
    DYNAMIC_LINK_SOURCE_PUZZLE_CELEBRATION(R.string.dynamic_link_source_puzzle_celebration),
    DYNAMIC_LINK_SOURCE_FREE_UP(R.string.dynamic_link_source_free_up),
    DYNAMIC_LINK_SOURCE_SHARE_SCREEN(R.string.dynamic_link_source_share_screen
    );
}
