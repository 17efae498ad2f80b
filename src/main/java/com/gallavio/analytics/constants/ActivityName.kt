/*
 * Pairs each screen or activity constant with an Android string resource id, so callers can get
 * readable text for a constant.
 */
package com.gallavio.analytics.constants

import analytics.R

/**
 * resId holds an R.string id rather than the text itself, so it must be resolved through Android
 * resources to get the string.
 */
enum class ActivityName(val resId: Int) {
    OpenItemScreen(R.string.open_item),
    ReceiveShare(R.string.receive_share),
    SearchScreen(R.string.search),
    SearchResultScreen(R.string.search_result),
    SaveToScreen(R.string.save_to),
    ExpandPhoneActivity(R.string.expand_phone),
    ResetActivity(R.string.reset),
    PickItemsFromSource(R.string.pick_items),
    OpenCollectionScreen(R.string.open_collection),
    IntroduceYourselfEditProfileActivity(R.string.introduce_edit),
    EditPictureScreen(R.string.edit_picture),
    FoldersScreen(R.string.folders),
    POTDPreviewScreen(R.string.potd_preview),
    FamilyInviteScreen(R.string.family_invite)
}
