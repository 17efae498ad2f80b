/*
 * Builds and runs a modal option dialog with an optional title, an HTML message whose links open
 * through an ACTION_VIEW intent, up to three buttons and an optional list of checkable items.
 * Static show helpers resolve string resources, configure a new controller through its setters and
 * call showModal. onCreateContentView later reads that state to inflate and fill the layout, and
 * onCreateDialog sets focus and scroll indicators once the dialog is shown. Taps go through
 * onClick, which ends the dialog with an index: 0 to 2 for buttons, 1000 plus the position for
 * list items, and 3 for message links. Item checked state is written back into the caller's
 * OptionItem2 objects.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.Iterator;
import java.util.List;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StyleIds;
import com.altarel.IMP.ui.application.ApplicationState;

/**
 * Serves as its own click listener for the three buttons and every item row; onClick tells them
 * apart by view identity and by the row's tag.
 */
public final class OptionDialogController extends ViewController implements View.OnClickListener {
    /**
     * Rows are built in list order, so child i of itemContainer matches items.get(i), which
     * onClick relies on when clearing checkmarks.
     */
    private List<OptionItem2> items;
    /**
     * When false, tapping an item only toggles it; when true, a tap makes it the single checked
     * item and closes the dialog.
     */
    private boolean dismissOnSelect;
    /**
     * Lets an already checked item be tapped again when dismissOnSelect is set; while false such
     * taps are ignored.
     */
    private boolean allowDeselect;
    /**
     * Labels for buttons 0, 1 and 2; an empty label hides that button and removes it from
     * resolveDismissIndex.
     */
    private String[] buttonLabels = new String[3];
    private String title = "";
    private String message = "";
    /**
     * Checkmark style: 0 shows a checkmark image only on checked items, 3 hides checkmarks, and
     * any other value shows checkbox on/off images. The show helpers use 2 for plain alerts and 1
     * for lists.
     */
    private int mode;
    private TextView button1View;
    private TextView button2View;
    private TextView button0View;
    private LinearLayout itemContainer;

    public OptionDialogController() {
        this.mode = 0;

        // Every label starts as an empty string, so the length() checks elsewhere never see null.
        for (int i = 0; i < this.buttonLabels.length; i++) {
            this.buttonLabels[i] = "";
        }
    }

    /**
     * Secondary label goes to button 0 and primary to button 1, so dismissing with 1 means the
     * primary choice. Construction is handed to ApplicationState's runOnUiThread, so the dialog is
     * configured inside that Runnable rather than in this call.
     */
    public static void showWithTwoButtons(final String title, final String message, final String primaryButtonTitle, final String secondaryButtonTitle, final ViewController.PresentationCompletionHandler completionHandler) {
        ApplicationState.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OptionDialogController dlg = new OptionDialogController();
                dlg.setTitle(title);
                dlg.setMessage(message);
                dlg.setButtonLabel(secondaryButtonTitle, 0);
                dlg.setButtonLabel(primaryButtonTitle, 1);
                dlg.setMode(2);
                dlg.showModal(completionHandler);
            }
        });
    }

    /**
     * Sets the checkmark background for one row according to mode; itemView must be a row inflated
     * from the option item layout.
     */
    private void updateCheckmark(View itemView, boolean checked) {
        ImageView checkView = (ImageView) itemView.findViewById(ResourceIds.checkmark);
        this.getResources();
        Drawable checkImage = null;
        switch (this.mode) {
            case 0:
                if (checked) {
                    // Unchecked rows in mode 0 get a null background, which clears any image left
                    // from an earlier check.
                    checkImage = ContextCompat.getDrawable(getContext(), DrawableIds.checkmark);
                }
                break;

            case 3:
                // Mode 3 hides the view, and the mode check below skips setBackground for it.
                checkView.setVisibility(View.GONE);
                break;

            default:
                if (checked) {
                    checkImage = ContextCompat.getDrawable(getContext(), android.R.drawable.checkbox_on_background);
                } else {
                    checkImage = ContextCompat.getDrawable(getContext(), android.R.drawable.checkbox_off_background);
                }
                break;
        }

        if (this.mode != 3) {
            checkView.setBackground(checkImage);
        }
    }

    /**
     * Picks the index a plain dismiss() reports: the first button with a label, checked in order
     * 0, 1, 2, else 1000 when items exist, else 0. Example: labels "", "OK", "" give 1; no labels
     * and three items give 1000, the same value as tapping the first item.
     */
    private int resolveDismissIndex() {
        if (this.buttonLabels[0].length() > 0) {
            return 0;
        } else if (this.buttonLabels[1].length() > 0) {
            return 1;
        } else if (this.buttonLabels[2].length() > 0) {
            return 2;

        } else if (this.items != null && this.items.size() > 0) {
            return 1000;
        }
        return 0;
    }

    /**
     * Swaps a URLSpan for a ClickableSpan over the same range and flags, so a link tap runs the
     * handler below instead of the default URL handling.
     */
    protected void replaceUrlSpan(SpannableStringBuilder stringBuilder, final URLSpan span) {
        int start = stringBuilder.getSpanStart(span);
        int end = stringBuilder.getSpanEnd(span);
        int flags = stringBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                try {
                    String url = span.getURL();
                    // Opens the link with an ACTION_VIEW intent, then closes the dialog with index
                    // 3, outside both the button range 0 to 2 and the item range from 1000. An
                    // exception, such as no activity able to handle the URI, is swallowed before
                    // dismiss runs, so the dialog stays open.
                    Intent i = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    getActivity().startActivity(i);
                    OptionDialogController.this.dismiss(3);
                } catch (Exception ignored) {
                }
            }
        };
        stringBuilder.setSpan(clickable, start, end, flags);
        stringBuilder.removeSpan(span);
    }

    /**
     * Lets callers close the dialog without naming a choice; the reported index comes from
     * resolveDismissIndex.
     */
    public void dismiss() {
        this.dismiss(this.resolveDismissIndex());
    }

    public int getModalTheme() {
        return StyleIds.dialogTheme;
    }

    /**
     * Button views are compared by identity; any other view carrying an OptionItem2 tag is an item
     * row.
     */
    public void onClick(View view) {
        if (view == this.button1View) {
            this.dismiss(1);
        } else if (view == this.button2View) {
            this.dismiss(2);
        } else if (view == this.button0View) {
            this.dismiss(0);
        } else if (view.getTag() instanceof OptionItem2) {
            OptionItem2 tappedItem = (OptionItem2) view.getTag();
            // Multi-select: flip the item and its checkmark, keeping the dialog open.
            if (!this.dismissOnSelect) {
                tappedItem.setChecked(!tappedItem.getChecked());
                this.updateCheckmark(view, tappedItem.getChecked());
            } else {
                // Single-select: an already checked item is ignored unless allowDeselect is set.
                if (this.allowDeselect || !tappedItem.getChecked()) {
                    int lastClicked = 0;

                    // Unchecks every item and row and finds the tapped item's position by
                    // identity, so two items with equal text are still told apart.
                    for (int i = 0; i < this.items.size(); ++i) {
                        OptionItem2 item = this.items.get(i);
                        item.setChecked(false);
                        View checkedView = this.itemContainer.getChildAt(i);
                        this.updateCheckmark(checkedView, false);
                        if (item == tappedItem) {
                            lastClicked = i;
                        }
                    }

                    // The loop has just cleared the tapped item, so this toggle leaves it checked.
                    tappedItem.setChecked(!tappedItem.getChecked());
                    this.updateCheckmark(view, tappedItem.getChecked());
                    // Item selections are reported as 1000 + item index
                    lastClicked += 1000;
                    // Example: tapping the third row gives i = 2 and index 1002.
                    final int selectedIndex = lastClicked;
                    // The 250 ms delay lets the new checkmark show before the dialog closes.
                    view.postDelayed(new Runnable() {
                        public void run() {
                            OptionDialogController.this.dismiss(selectedIndex);
                        }
                    }, 250L);
                }
            }
        }
    }

    /**
     * Builds the view from the current title, message, labels, items and mode, so all setters must
     * run before the dialog is shown; setters only change fields and do not touch a view already
     * built.
     */
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ovView = inflater.inflate(LayoutIds.optionDialog, container, false);
        TextView textView = null;
        View container2 = ovView.findViewById(ResourceIds.titleContainer);
        if (this.title.length() > 0) {
            textView = (TextView) ovView.findViewById(ResourceIds.title);
            textView.setText(this.title);
        } else {
            // With no title the whole title container is hidden, not just the text.
            container2.setVisibility(View.GONE);
        }

        textView = (TextView) ovView.findViewById(ResourceIds.message);
        if (this.message.length() > 0) {
            CharSequence text;
            // API 24 and later use the flags overload of Html.fromHtml; older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= 24) {
                text = Html.fromHtml(this.message, Html.FROM_HTML_MODE_LEGACY);
            } else {
                text = Html.fromHtml(this.message);
            }
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder(text);
            // Collects the link spans produced by HTML anchors so each can be replaced before the
            // text is set.
            URLSpan[] urls = stringBuilder.getSpans(0, text.length(), URLSpan.class);

            for (URLSpan span : urls) {
                this.replaceUrlSpan(stringBuilder, span);
            }

            textView.setText(stringBuilder);
            // LinkMovementMethod is what makes the ClickableSpans respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        // Each button is shown, labeled and wired only when its label is non-empty; hidden buttons
        // get no listener.
        this.button1View = (TextView) ovView.findViewById(ResourceIds.button1);
        if (this.buttonLabels[1].length() > 0) {
            this.button1View.setVisibility(View.VISIBLE);
            this.button1View.setText(this.buttonLabels[1]);
            this.button1View.setOnClickListener(this);
        } else {
            this.button1View.setVisibility(View.GONE);
        }

        this.button2View = (TextView) ovView.findViewById(ResourceIds.button2);
        if (this.buttonLabels[2].length() > 0) {
            this.button2View.setVisibility(View.VISIBLE);
            this.button2View.setText(this.buttonLabels[2]);
            this.button2View.setOnClickListener(this);
        } else {
            this.button2View.setVisibility(View.GONE);
        }

        this.button0View = (TextView) ovView.findViewById(ResourceIds.button0);
        if (this.buttonLabels[0].length() > 0) {
            this.button0View.setVisibility(View.VISIBLE);
            this.button0View.setText(this.buttonLabels[0]);
            this.button0View.setOnClickListener(this);
        } else {
            this.button0View.setVisibility(View.GONE);
        }

        itemContainer = (LinearLayout) ovView.findViewById(ResourceIds.itemContainer);
        if (this.items != null && this.items.size() > 0) {
            // Checkmarks are hidden in mode 3, and in mode 0 when no item is checked
            boolean hideCheckmark = false;
            if (this.mode == 3) {
                hideCheckmark = true;
            } else if (this.mode == 0) {
                hideCheckmark = true;
                // Mode 0 shows checkmarks only if at least one item starts checked; otherwise
                // every row hides its checkmark view.
                Iterator checkIterator = this.items.iterator();

                while (checkIterator.hasNext()) {
                    OptionItem2 item = (OptionItem2) checkIterator.next();
                    if (item.getChecked()) {
                        hideCheckmark = false;
                        break;
                    }
                }
            }

            Iterator itemIterator = this.items.iterator();

            while (itemIterator.hasNext()) {
                OptionItem2 item = (OptionItem2) itemIterator.next();
                View itemView = inflater.inflate(LayoutIds.optionItem, itemContainer, false);
                TextView titleView = (TextView) itemView.findViewById(ResourceIds.title);
                TextView subtitleView = (TextView) itemView.findViewById(ResourceIds.subtitle);
                ImageView icon = (ImageView) itemView.findViewById(ResourceIds.icon);
                // A null icon hides the image view so the row shows only its text.
                if (item.icon != null) {
                    icon.setImageBitmap(item.icon);
                    icon.setVisibility(View.VISIBLE);
                } else {
                    icon.setVisibility(View.GONE);
                }

                if (item.title.length() > 0) {
                    titleView.setText(item.title);
                    // maxLines defaults to -1, so only a positive value fixes the title to that
                    // many lines with an ending ellipsis.
                    if (item.maxLines > 0) {
                        titleView.setLines(item.maxLines);
                        titleView.setEllipsize(TextUtils.TruncateAt.END);
                    }
                } else {
                    titleView.setVisibility(View.GONE);
                }

                if (item.subtitle.length() > 0) {
                    subtitleView.setText(item.subtitle);
                } else {
                    subtitleView.setVisibility(View.GONE);
                }

                if (hideCheckmark) {
                    ImageView checkView = (ImageView) itemView.findViewById(ResourceIds.checkmark);
                    checkView.setVisibility(View.GONE);
                } else {
                    this.updateCheckmark(itemView, item.getChecked());
                }

                itemView.setOnClickListener(this);
                // The tag is how onClick maps a tapped row back to its OptionItem2.
                itemView.setTag(item);
                itemContainer.addView(itemView);
            }
        } else {
            // With a null or empty item list the container is hidden.
            itemContainer.setVisibility(View.GONE);
        }

        return ovView;
    }

    /**
     * Allows cancelling by touching outside, then defers focus and scroll-indicator setup to the
     * show listener so that work runs once the dialog is shown rather than while it is created.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = super.onCreateDialog(savedInstanceState);
        result.setCanceledOnTouchOutside(true);
        result.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                View ovView = OptionDialogController.this.getView();
                View itemToFocus;
                // Initial focus goes to the first item row, else to the first visible button in
                // the order 1, 2, 0.
                if (OptionDialogController.this.items != null && OptionDialogController.this.items.size() > 0) {
                    // The first row is child 0 because rows were added in item order.
                    itemToFocus = OptionDialogController.this.itemContainer.getChildAt(0);
                } else if (OptionDialogController.this.button1View.getVisibility() == View.VISIBLE) {
                    itemToFocus = OptionDialogController.this.button1View;
                } else if (OptionDialogController.this.button2View.getVisibility() == View.VISIBLE) {
                    itemToFocus = OptionDialogController.this.button2View;
                } else if (OptionDialogController.this.button0View.getVisibility() == View.VISIBLE) {
                    itemToFocus = OptionDialogController.this.button0View;
                } else {
                    itemToFocus = null;
                }

                if (itemToFocus != null) {
                    itemToFocus.requestFocus();
                }

                View topView = ovView.findViewById(ResourceIds.topScrollIndicator);
                View bottomView = ovView.findViewById(ResourceIds.bottomScrollIndicator);
                ScrollView scrollView = (ScrollView) ovView.findViewById(ResourceIds.scrollView);
                View contentView = ovView.findViewById(ResourceIds.scrollContent);
                // Usable scroll height is the view height minus its vertical padding, floored at
                // 0. Example: a 400 px scroll view with 16 px top and bottom padding gives 368;
                // content 500 px tall exceeds it, so both indicators show.
                int scrollHeight = Math.max(scrollView.getHeight() - scrollView.getPaddingTop() - scrollView.getPaddingBottom(), 0);
                boolean hasScrolling = scrollHeight < contentView.getHeight();
                // INVISIBLE rather than GONE keeps the indicators' space in the layout either way.
                topView.setVisibility(hasScrolling ? View.VISIBLE : View.INVISIBLE);
                bottomView.setVisibility(hasScrolling ? View.VISIBLE : View.INVISIBLE);
            }
        });
        return result;
    }

    /**
     * Resolves resources on the calling thread through the current activity, then hands off to
     * showWithOneButton. The third id, despite its name, becomes the label of button 1, the
     * primary slot elsewhere; an id of 0 or less leaves that text empty.
     */
    public static void showFromResources(int titleResourceId, int messageResourceId, int secondaryButtonTitleResourceId, ViewController.PresentationCompletionHandler completionHandler) {
        Context context = ApplicationState.getInstance().getActivity();
        String title = (String) null;
        String message = (String) null;
        String primaryButtonTitle = (String) null;
        if (titleResourceId > 0) {
            title = context.getResources().getString(titleResourceId);
        }

        if (messageResourceId > 0) {
            message = context.getResources().getString(messageResourceId);
        }

        if (secondaryButtonTitleResourceId > 0) {
            primaryButtonTitle = context.getResources().getString(secondaryButtonTitleResourceId);
        }

        showWithOneButton(title, message, primaryButtonTitle, completionHandler);
    }

    /**
     * Shows a title and message with two buttons, all given as string resources. An id of 0 or
     * less leaves that text out. A non-null hostActivity supplies the resources instead of the
     * current activity.
     */
    public static void showConfirmation(int titleResourceId, int messageResourceId, int primaryButtonTitleResourceId, int secondaryButtonTitleResourceId, Activity hostActivity, ViewController.PresentationCompletionHandler completionHandler) {
        Context context = hostActivity != null ? hostActivity : ApplicationState.getInstance().getActivity();
        String title = titleResourceId > 0 ? context.getResources().getString(titleResourceId) : null;
        String message = messageResourceId > 0 ? context.getResources().getString(messageResourceId) : null;
        String primaryButtonTitle = primaryButtonTitleResourceId > 0 ? context.getResources().getString(primaryButtonTitleResourceId) : null;
        String secondaryButtonTitle = secondaryButtonTitleResourceId > 0 ? context.getResources().getString(secondaryButtonTitleResourceId) : null;
        // Through showWithTwoButtons the primary label lands on button 1 and the secondary on
        // button 0.
        showWithTwoButtons(title, message, primaryButtonTitle, secondaryButtonTitle, completionHandler);
    }

    /**
     * Shows a title and message with a single button, all given as string resources; the same as
     * showFromResources.
     */
    public static void showAlert(int titleResourceId, int messageResourceId, int buttonTitleResourceId, ViewController.PresentationCompletionHandler completionHandler) {
        showFromResources(titleResourceId, messageResourceId, buttonTitleResourceId, completionHandler);
    }

    /**
     * Null becomes an empty string, which hides the title container.
     */
    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    /**
     * The reference is stored as given; onClick writes checked state into these items.
     */
    public void setItems(List<OptionItem2> items) {
        this.items = items;
    }

    /**
     * The message is a ready string, while title and primary label come from resources; ids of 0
     * or less leave them empty.
     */
    public static void showWithTitleResource(int titleResourceId, final String message, int primaryButtonTitleResourceId, final ViewController.PresentationCompletionHandler completionHandler) {
        Context context = ApplicationState.getInstance().getActivity();
        String title = (String) null;
        String primaryButtonTitle = (String) null;
        if (titleResourceId > 0) {
            title = context.getResources().getString(titleResourceId);
        }

        if (primaryButtonTitleResourceId > 0) {
            primaryButtonTitle = context.getResources().getString(primaryButtonTitleResourceId);
        }

        showWithOneButton(title, message, primaryButtonTitle, completionHandler);
    }

    /**
     * Only the button ids are checked for 0 or less; the title id is always looked up, so it must
     * name a real string resource.
     */
    public static void showWithButtonResources(int titleResourceId, final String message, int primaryButtonTitleResourceId, int secondaryButtonTitleResourceId, final ViewController.PresentationCompletionHandler completionHandler) {
        Context context = ApplicationState.getInstance().getActivity();
        showWithTwoButtons(context.getResources().getString(titleResourceId), message, primaryButtonTitleResourceId > 0 ? context.getResources().getString(primaryButtonTitleResourceId) : null, secondaryButtonTitleResourceId > 0 ? context.getResources().getString(secondaryButtonTitleResourceId) : null, completionHandler);
    }

    /**
     * Single-button alert: the label goes to button 1 and mode 2 selects checkbox-style marks,
     * though no items are set here.
     */
    public static void showWithOneButton(final String title, final String message, final String primaryButtonTitle, final ViewController.PresentationCompletionHandler completionHandler) {
        ApplicationState.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OptionDialogController dlg = new OptionDialogController();
                dlg.setTitle(title);
                dlg.setMessage(message);
                dlg.setButtonLabel(primaryButtonTitle, 1);
                dlg.setMode(2);
                dlg.showModal(completionHandler);
            }
        });
    }

    /**
     * Uses hostActivity's own runOnUiThread, and when it is a FragmentActivity shows through its
     * support fragment manager instead of the default showModal path.
     */
    public static void showFromActivity(final Activity hostActivity, final String _title, final String message, final String primaryButtonTitle, final ViewController.PresentationCompletionHandler completionHandler) {
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OptionDialogController dlg = new OptionDialogController();
                dlg.setTitle(_title);
                dlg.setMessage(message);
                dlg.setButtonLabel(primaryButtonTitle, 1);
                dlg.setMode(2);
                if (hostActivity instanceof FragmentActivity) {
                    FragmentActivity fragmentActivity = (FragmentActivity) hostActivity;
                    dlg.showModal(fragmentActivity.getSupportFragmentManager(), completionHandler);
                } else {
                    dlg.showModal(completionHandler);
                }

            }
        });
    }

    /**
     * Parameter order is secondary then primary; only the message is resolved here, the rest by
     * showListWithTitleResource.
     */
    public static void showListFromResources(int titleResourceId, int messageResourceId, int secondaryButtonTitleResourceId, int primaryButtonTitleResourceId, List<OptionItem2> items, ViewController.PresentationCompletionHandler completionHandler) {
        Context context = ApplicationState.getInstance().getActivity();
        String message = (String) null;
        if (messageResourceId > 0) {
            message = context.getResources().getString(messageResourceId);
        }

        showListWithTitleResource(titleResourceId, message, secondaryButtonTitleResourceId, primaryButtonTitleResourceId, items, completionHandler);
    }

    public static void showListWithTitleResource(int titleResourceId, final String message, int secondaryButtonTitleResourceId, int primaryButtonTitleResourceId, List<OptionItem2> items, final ViewController.PresentationCompletionHandler completionHandler) {
        Context context = ApplicationState.getInstance().getActivity();
        String title = (String) null;
        String secondaryButtonTitle = (String) null;
        String primaryButtonTitle = (String) null;
        if (titleResourceId > 0) {
            title = context.getResources().getString(titleResourceId);
        }

        if (secondaryButtonTitleResourceId > 0) {
            secondaryButtonTitle = context.getResources().getString(secondaryButtonTitleResourceId);
        }

        if (primaryButtonTitleResourceId > 0) {
            primaryButtonTitle = context.getResources().getString(primaryButtonTitleResourceId);
        }

        showList(title, message, secondaryButtonTitle, primaryButtonTitle, items, completionHandler);
    }

    /**
     * List dialog: secondary label on button 1, primary on button 0, mode 1 checkbox marks.
     * dismissOnSelect stays false, so taps toggle items in the given list, and a button press or
     * an outside touch closes the dialog.
     */
    public static void showList(final String title, final String message, final String secondaryButtonTitle, final String primaryButtonTitle, final List<OptionItem2> items, final ViewController.PresentationCompletionHandler completionHandler) {
        ApplicationState.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OptionDialogController dlg = new OptionDialogController();
                dlg.setTitle(title);
                dlg.setMessage(message);
                dlg.setButtonLabel(secondaryButtonTitle, 1);
                dlg.setButtonLabel(primaryButtonTitle, 0);
                dlg.setItems(items);
                dlg.setMode(1);
                dlg.showModal(completionHandler);
            }
        });
    }

    public void setMode(int _mode) {
        this.mode = _mode;
    }

    /**
     * Null becomes empty, and an empty message hides the message view; otherwise the text is
     * parsed as HTML.
     */
    public void setMessage(String message) {
        this.message = message == null ? "" : message;
    }

    /**
     * index must be 0, 1 or 2, the size of buttonLabels; null becomes an empty label, which hides
     * that button.
     */
    public void setButtonLabel(String title, int index) {
        this.buttonLabels[index] = title == null ? "" : title;
    }

    /**
     * Decides in onClick between toggling items and single selection with auto-close, so it must
     * be set before the user taps.
     */
    public void setDismissOnSelect(boolean _dismissOnSelect) {
        this.dismissOnSelect = _dismissOnSelect;
    }

    /**
     * One list row: title, optional subtitle and icon, a checked flag the dialog updates, and an
     * optional line limit.
     */
    public static class OptionItem2 {
        private String title;
        private String subtitle;
        private boolean checked;
        private Bitmap icon;
        private int maxLines;

        /**
         * Looks up the title through ApplicationState's resources; the subtitle is left empty.
         */
        public OptionItem2(int titleResourceId, boolean isChecked) {
            this(ApplicationState.getInstance().getResources().getString(titleResourceId), null, isChecked);
        }

        public void setMaxLines(int _maxLines) {
            this.maxLines = _maxLines;
        }

        public void setChecked(boolean _checked) {
            this.checked = _checked;
        }

        public boolean getChecked() {
            return this.checked;
        }

        /**
         * Null strings become empty so the row hides that text; maxLines -1 means no fixed line
         * count.
         */
        public OptionItem2(String title, String subtitle, boolean isChecked) {
            this.title = title == null ? "" : title;
            this.subtitle = subtitle == null ? "" : subtitle;
            this.checked = isChecked;
            this.maxLines = -1;
        }
    }
}
