package app.profile.photo

import android.widget.ImageView

/**
 * Contract for loading a user’s personal, family-member or label-specific profile-photo
 * into an [ImageView].
 */
interface ProfilePhotoLoader {

    /** Loads the profile photo of a *label member*. */
    fun loadLabelPhoto(
        labelId: String,
        labelMember: String,
        imageView: ImageView,
        placeholderResId: Int
    )

    /** Loads the profile photo of a *family member*. */
    fun loadFamilyMemberPhoto(
        familyMemberId: String,
        imageView: ImageView,
        placeholderResId: Int
    )

    /** Loads the *current-user* profile photo. */
    fun loadProfilePhoto(
        imageView: ImageView,
        placeholderResId: Int,
        invalidate: Boolean
    )
}
