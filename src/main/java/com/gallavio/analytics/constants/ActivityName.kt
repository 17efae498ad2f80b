package com.gallavio.analytics.constants

import analytics.ResourceIds

/**
 * Each constant is identified through its resId, not its Kotlin name, so renaming a constant
 * leaves its resource unchanged.
 */
enum class ActivityName(val resId: Int) {
    OpenItemScreen(ResourceIds.open_item),
    ReceiveShare(ResourceIds.receive_share),
    SearchScreen(ResourceIds.search),
    SearchResultScreen(ResourceIds.search_result),
    SaveToScreen(ResourceIds.save_to),
    ExpandPhoneActivity(ResourceIds.expand_phone),
    ResetActivity(ResourceIds.reset),
    PickItemsFromSource(ResourceIds.pick_items),
    OpenCollectionScreen(ResourceIds.open_collection),
    IntroduceYourselfEditProfileActivity(ResourceIds.introduce_edit),
    EditPictureScreen(ResourceIds.edit_picture),
    FoldersScreen(ResourceIds.folders),
    POTDPreviewScreen(ResourceIds.potd_preview),
    FamilyInviteScreen(ResourceIds.family_invite)
}
