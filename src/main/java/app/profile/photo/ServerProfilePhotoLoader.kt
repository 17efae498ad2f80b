/*
 * Loads current-user, family-member and label-member profile photos by building a photo-download
 * URL under serverUrl and handing it to the ImageLoader. Each public method builds its URL with a
 * private builder and then calls loadImage. Only loadProfilePhoto lets the caller choose
 * invalidate, while the other two always pass true.
 */
package app.profile.photo

import android.widget.ImageView
import com.gallavio.domain.service.ImageLoadOptions
import com.gallavio.domain.service.ImageLoader

/**
 * Implementation of [ProfilePhotoLoader] that obtains images from the server
 * at [serverUrl] using an [ImageLoader].
 */
class ServerProfilePhotoLoader(
    private val serverUrl: String,
    private val imageLoader: ImageLoader
) : ProfilePhotoLoader {
    /* ---------------------------------------------------------------------- */
    /* URL builders                                                           */
    /* ---------------------------------------------------------------------- */
    private fun buildProfilePhotoUrl(): String =
        "$serverUrl/sapi/profile/photo?action=photodownload"

    /**
     * Inserts the id as given after familymember=, so id 42 yields
     * "<serverUrl>/sapi/profile/photo?action=photodownload&familymember=42".
     */
    private fun buildFamilyMemberPhotoUrl(familyMemberId: String): String =
        "$serverUrl/sapi/profile/photo?action=photodownload&familymember=$familyMemberId"

    /**
     * Appends both parameters to the same base query, label id first and then member.
     */
    private fun buildLabelPhotoUrl(labelId: String, labelMember: String): String =
        "$serverUrl/sapi/profile/photo?action=photodownload&labelid=$labelId&labelmember=$labelMember"

    /* ---------------------------------------------------------------------- */
    /* Loader logic                                                           */
    /* ---------------------------------------------------------------------- */
    private fun loadImage(
        url: String,
        imageView: ImageView,
        placeholderResId: Int,
        invalidate: Boolean
    ) {
        // The placeholder id and invalidate flag pass through unchanged, and the load options are
        // always the defaults.
        imageLoader.displayWithFallback(
            url, imageView,
            ImageLoadOptions.defaults(),
            placeholderResId,
            invalidate
        )
    }

    /* ---------------------------------------------------------------------- */
    /* Public API                                                             */
    /* ---------------------------------------------------------------------- */
    final override fun loadLabelPhoto(
        labelId: String,
        labelMember: String,
        imageView: ImageView,
        placeholderResId: Int
    ) = loadImage(buildLabelPhotoUrl(labelId, labelMember), imageView, placeholderResId, true)

    /**
     * Invalidate is fixed to true here, as in loadLabelPhoto.
     */
    final override fun loadFamilyMemberPhoto(
        familyMemberId: String,
        imageView: ImageView,
        placeholderResId: Int
    ) = loadImage(buildFamilyMemberPhotoUrl(familyMemberId), imageView, placeholderResId, true)

    /**
     * This is the only URL with no extra parameters.
     */
    final override fun loadProfilePhoto(
        imageView: ImageView,
        placeholderResId: Int,
        invalidate: Boolean
    ) = loadImage(buildProfilePhotoUrl(), imageView, placeholderResId, invalidate)
}
