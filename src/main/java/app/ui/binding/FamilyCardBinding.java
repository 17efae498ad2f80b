/*
 * Binds an inflated card whose root is itself a MaterialCardView: bind finds the image and text
 * inside it by ID and returns a holder, or throws a NullPointerException naming the missing ID.
 * There is no inflate or getRoot, so the caller supplies the card view and keeps it.
 */
package app.ui.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import views.ViewBinder;

public final class FamilyCardBinding {

    /**
     * Same object as card, because bind passes the one root view for both parameters.
     */
    @NonNull
    private final MaterialCardView rootCard;

    @NonNull
    public final MaterialCardView card;

    @NonNull
    public final ImageView image;

    @NonNull
    public final MaterialTextView text;

    private FamilyCardBinding(@NonNull MaterialCardView rootCard,
       @NonNull MaterialCardView card, @NonNull ImageView image, @NonNull MaterialTextView text) {
        this.rootCard = rootCard;
        this.card = card;
        this.image = image;
        this.text = text;
    }

    @NonNull
    public static FamilyCardBinding bind(@NonNull View rootView) {
        int id;
        // Cast before the lookups, so a root of the wrong type fails with ClassCastException
        // before any child is searched.
        MaterialCardView card = (MaterialCardView) rootView;

        missingId: {
            id = R.id.sharing_page_family_card_image;
            ImageView image = (ImageView) ViewBinder.findChildViewById(rootView, id);
            if (image == null) {
                break missingId;
            }

            id = R.id.sharing_page_family_card_text;
            MaterialTextView text = (MaterialTextView) ViewBinder.findChildViewById(rootView, id);
            if (text == null) {
                break missingId;
            }

            return new FamilyCardBinding((MaterialCardView) rootView, card, image, text);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
