/*
 * Builds all of its child views in the constructor, in a fixed order: title and description
 * stacked vertically, then a horizontal row of location icon, subtitle, info text and info icon.
 * Every child starts hidden. Each public setter goes through setText or setIcon, which set the
 * content and the visibility together, so a view appears only once a setter gives it non-empty
 * text or a bitmap. setAppearance recolours the four text views and leaves the icons as drawn.
 */
package common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Caption strip at the bottom of a media tile: title and description, then a row with the
 * location icon, the subtitle (date), the info text and its icon. Lines without text are hidden.
 * Appearance 0 is light text for dark artwork; any other value is dark text.
 */
public class TileInfoView extends LinearLayout {

    private final TextView titleView;
    private final TextView descriptionView;
    private final ImageView locationIconView;
    private final TextView subtitleView;
    private final TextView infoTextView;
    private final ImageView infoLocationIconView;

    public TileInfoView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Four density-independent pixels converted to pixels: density 2.0 gives 8, density 1.5
        // gives 6.
        int pad = Math.round(4 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        titleView = addText(this, 14, true);
        descriptionView = addText(this, 12, false);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        addView(row);
        locationIconView = addIcon(row);
        subtitleView = addText(row, 12, false);
        infoTextView = addText(row, 12, false);
        infoLocationIconView = addIcon(row);
        // Runs last because it loops over all four text fields, which must be assigned by then;
        // the tile starts on white text.
        setAppearance(0);
    }

    public void setAppearance(int appearance) {
        // Only these two opaque colours occur, so setAppearance(2) or setAppearance(-1) gives the
        // same dark grey as setAppearance(1).
        int color = appearance == 0 ? 0xffffffff : 0xff222222;
        for (TextView view : new TextView[] { titleView, descriptionView, subtitleView, infoTextView }) {
            view.setTextColor(color);
        }
    }

    public void setTitle(String title) {
        setText(titleView, title);
    }

    public void setDescription(String description) {
        setText(descriptionView, description);
    }

    public void setSubtitle(String subtitle) {
        setText(subtitleView, subtitle);
    }

    public void setInfoText(String infoText) {
        setText(infoTextView, infoText);
    }

    public void setLocationIcon(Bitmap icon) {
        setIcon(locationIconView, icon);
    }

    public void setInfoLocationIcon(Bitmap icon) {
        setIcon(infoLocationIconView, icon);
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        // isEmpty is true for null and for "", so both hide the line; a single space keeps it
        // shown.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private static void setIcon(ImageView view, Bitmap icon) {
        view.setImageBitmap(icon);
        // A null bitmap clears the image and collapses the view, so the texts in the row close up.
        view.setVisibility(icon == null ? View.GONE : View.VISIBLE);
    }

    private static TextView addText(LinearLayout parent, int sizeSp, boolean bold) {
        TextView view = new TextView(parent.getContext());
        view.setTextSize(sizeSp);
        // One line, cut with an ellipsis at the end instead of wrapping, so long text never adds
        // lines to the strip.
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        view.setVisibility(View.GONE);
        parent.addView(view);
        return view;
    }

    private static ImageView addIcon(LinearLayout parent) {
        ImageView view = new ImageView(parent.getContext());
        view.setVisibility(View.GONE);
        parent.addView(view);
        return view;
    }
}
