package com.altarel.IMP.ui.menu;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.altarel.IMP.ui.view.PanelLayout;

import app.media4.AnchoredPopup;
import app.media4.NotificationCenter;
import app.media4.RtLog2;
import app.resources.DimenIds;
import app.resources.ResourceIds;
import app.resources.StyleRes;

/**
 * The MenuController class is a menu controller.
 *
 * <p>You manage a context menu and action sheet using an instance
 * of the {@code MenuController} class. In your activity, you create
 * and a have reference to a controller object and a {@code Menu} object for it
 * to use. When the user performs an action that triggers the menu or
 * action sheet, such as pressing a button or an overflow button,
 * you display the menu by calling the {@link #show show} method.
 * </p>
 *
 *@see MenuItem
 *@see Menu
 */
public final class MenuController implements View.OnClickListener, View.OnKeyListener,
                                             AnchoredPopup.OnDismissListener
{
    /**
     * Interface for handling completion of menu controller instances.
     */
    public static interface MenuCompletionListener
    {
        /** Process a "menu controller did complete" callback.
         */
        public void menuControllerDidComplete(MenuController pMenuController, MenuItem val, int event);
    };

    private Menu menu;
    private boolean centerSelection;
    /**
     * Makes hide() run at most once per show. Cleared again by showInternal.
     */
    private boolean completed;
    private MenuCompletionListener listener;
    private AnchoredPopup popup;

    /**
     * Creates a new empty {@code MenuController} for the specified {@code Menu}.
     */
    public MenuController(Menu menu)
    {
        if(null == menu)
            throw new IllegalArgumentException();
        this.menu = menu;
    }

    private void showInternal(View anchor, int relX, int relY,
                              int gravity, boolean centerItem, MenuCompletionListener listener)
    {
        // A null anchor throws. Showing while already visible is ignored, so the listener and
        // centering from the first call stay in effect.
        if(null == anchor)
            throw new IllegalArgumentException();
        if(isShowing())
            return;

        NotificationCenter.getInstance().postNotification("menucontroller.will.show", anchor, this);

        completed = false;
        centerSelection = centerItem;
        this.listener = listener;

        // From here on, structural changes to the menu reach onMenuChanged. hide() detaches the
        // controller again.
        menu.setController(this);

        Context context = anchor.getContext();
        PanelLayout panel = inflatePanel(menu, context);

        Resources res = anchor.getResources();
        int margin = res.getDimensionPixelSize(DimenIds.ATOMIC_MENU_EDGE_MARGIN);
        int margin2 = res.getDimensionPixelOffset(DimenIds.ATOMIC_MENU_EDGE_MARGIN2);
        // A new popup is built for every show; hide() dropped the previous one.
        popup = new AnchoredPopup(context);
        popup.setAnimationStyle(StyleRes.ATOMIC_MENU_ANIMATIONS);
        popup.setBackgroundResource(menu.getPanelStyle());
        popup.setMargins(margin, margin2, margin, margin2);
        popup.setDismissListener(this);
        popup.setAnchor(panel);
        // getCenterItem() reads centerSelection, so it must be assigned before this call.
        popup.showAtAnchor(anchor, relX, relY, gravity, getCenterItem());
    }

    public void showAtOffset(View anchor, int relX, int relY, int gravity, MenuCompletionListener listener)
    {
        // Unlike showAtTopLeft, this centers the popup on the middle item.
        showInternal(anchor, relX, relY, gravity, true, listener);
    }

    /**
     * Displays the menu or action sheet at the specified view, relative to its top left corner.
     *
     * @param anchor the view relative to which the {@code AnchoredPopup} is displayed.
     * @param relX the x offset from {@code anchor}.
     * @param relY the y offset from {@code anchor}.
     * @param listener the listener notified when the menu completes.
     */
    public void showAtTopLeft(View anchor, int relX, int relY, MenuCompletionListener listener)
    {
        showInternal(anchor, relX, relY, Gravity.TOP | Gravity.LEFT, false, listener);
    }

    /**
     * Displays the menu or action sheet anchored at the specified view.
     *
     * @param anchor the view relative to which the {@code AnchoredPopup} is displayed.
     * @param listener the listener notified when the menu completes.
     */
    public void show(View anchor, MenuCompletionListener listener)
    {
        showAtTopLeft(anchor, 0, 0, listener);
    }
    
    public final boolean isShowing()
    {
        return popup != null && popup.isShowing();
    }

    void onMenuChanged(Menu menu, int change, MenuItem item)
    {
        // Any change, structural or item-level (checked, enabled, title), re-inflates every
        // item view and replaces the popup content.
        if(isShowing())
        {
            PanelLayout panel = inflatePanel(this.menu, popup.getContext2());
            popup.setAnchor(panel);
        }
    }

    public final void dismiss()
    {
        hide(null, CANCEL_REASON);
    }

    @Override
    public void onDismiss()
    {
        // A dismissal the user starts is reported to the listener as a cancel.
        dismiss();
    }

    private void hide(MenuItem chosen, int reason)
    {
        // No-op when never shown or already completed, so repeated dismiss calls are harmless.
        if(null == popup || completed)
            return;

        // Set before the listener runs, so a dismiss() from inside the callback returns early.
        completed = true;

        if(listener != null)
        {
            // A throwing listener is logged and swallowed, so teardown below still happens.
            try
            {
                listener.menuControllerDidComplete(this, chosen, reason);
            }
            catch(Exception ex)
            {
                RtLog2.errorWithCause("RP-" + "Application", ex.getMessage(), ex);
            }

            listener = null;
        }

        releaseItemViews();

        menu.setController(null);

        // Read before popup is cleared, because the hide notification is posted last.
        View anchor = popup.getAnchor();
        // Cleared before dismiss(), so onDismiss cannot re-enter hide().
        popup.setDismissListener(null);
        popup.dismiss();
        popup = null;

        NotificationCenter.getInstance().postNotification("menucontroller.did.hide", anchor, this);
    }

    private MenuItem getCenterItem()
    {
        if(!centerSelection)
            return null;

        int size = menu.size();
        // The upper middle item is used. For example, 5 items give index 2, 4 items also give
        // index 2, and 0 items give null.
        return size > 0 ? menu.getItem(size / 2) : null;
    }

    private void releaseItemViews()
    {
        int size = menu.size();
        for(int i = 0; i < size; ++i)
        {
            MenuItem item = menu.getItem(i);
            item.clearViewRefs();
        }
    }

    /**
     * Bit flags, so Menu can OR several kinds into pendingChanges.
     */
    static final int MENU_CHANGED = 1;
    static final int MENU_ITEM_CHANGED = 2;

    // Completion reasons passed to the listener
    private static final int CHOOSE_REASON = 0;
    private static final int CANCEL_REASON = 1;

    private void onItemActivated(MenuItem item)
    {
        // Disabled items are ignored, and the menu stays open.
        if(!item.isEnabled())
            return;

        // Toggled before hide(), so the listener sees the new checked state.
        if(item.isCheckable())
            item.setChecked(!item.isChecked());

        hide(item, CHOOSE_REASON);
    }

    @Override
    public void onClick(View v)
    {
        // Only item views tagged by inflatePanel are handled.
        if(!(v.getTag() instanceof MenuItem))
            return;
        MenuItem item = (MenuItem)v.getTag();
        onItemActivated(item);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        // Acts on key up only, so a press activates once. Other keys are not consumed.
        if(event.getAction() == KeyEvent.ACTION_UP &&
           (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) &&
           v.getTag() instanceof MenuItem)
        {
            MenuItem item = (MenuItem)v.getTag();
            onItemActivated(item);
            return true;
        }
        return false;
    }

    // Inflate the menu panel
    private PanelLayout inflatePanel(Menu menu, Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so layout params on the XML root are not applied.
        PanelLayout result = (PanelLayout)inflater.inflate(menu.getPanelLayoutId(), null);
        LinearLayout panelContainer = (LinearLayout)result.findViewById(ResourceIds.ATOMIC_MENU_BODY);

        int size = menu.size();
        for(int i = 0; i < size; ++i)
        {
            MenuItem item = menu.getItem(i);
            // Not attached here; it is added only after binding and wiring listeners.
            View itemView = inflater.inflate(item.getLayoutId(), panelContainer, false);
            item.bindView(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnKeyListener(this);
            // The tag maps the view back to its item in onClick and onKey.
            itemView.setTag(item);
            panelContainer.addView(itemView);
        }
        return result;
    }
}
