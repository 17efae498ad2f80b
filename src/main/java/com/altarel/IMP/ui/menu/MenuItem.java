package com.altarel.IMP.ui.menu;

import android.graphics.Bitmap;
import android.text.TextUtils.TruncateAt;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.ui.view.ImageView;
import com.altarel.util.URL;

import app.resources.LayoutIds;
import app.resources.ResourceIds;

/**
 * The MenuItem class is a model representing an item in a menu.
 *
 * <p>This can be used as a popup context menu or action sheet.</p>
 * @see Menu
 */
public class MenuItem
{
    private CharSequence title;
    private int titleRes;
    private int value;
    private Bitmap placeholder;
    private Object tag;
    private URL[] iconUrls;
    private int[] iconResIds;
    private Bitmap[] icons;
    private boolean checkable;
    private boolean checked;

    private TruncateAt ellipsize;
    private boolean enabled;
    private int layoutId;
    private int popupLayoutId;
    private boolean masked;

    private Menu menu;

    // Transient state

    // Views used for rendering the menu item
    private View view;
    private ImageView imageView;

    /**
     * Defaults are END ellipsizing, enabled, and not checkable.
     */
    MenuItem(int layoutId, int popupLayoutId)
    {
        this.layoutId = layoutId;
        this.popupLayoutId = popupLayoutId;
        ellipsize = TruncateAt.END;
        enabled = true;
    }

    /** Create a menu item with specified title */
    public static MenuItem newWithTitle(CharSequence title)
    {
        MenuItem result = new MenuItem(LayoutIds.ATOMIC_VIEW_MENU_ITEM, LayoutIds.ATOMIC_VIEW_POPUP_MENU_ITEM);
        result.setTitle(title);
        return result;
    }

    /** Create a menu item with specified title resource */
    public static MenuItem newWithTitleRes(int titleRes)
    {
        MenuItem result = new MenuItem(LayoutIds.ATOMIC_VIEW_MENU_ITEM, LayoutIds.ATOMIC_VIEW_POPUP_MENU_ITEM);
        result.setTitleRes(titleRes);
        return result;
    }

    /** Sets the title for the menu item */
    public void setTitle(CharSequence title)
    {
        // Null becomes "" so bindView can call title.length(). Setting a title clears titleRes;
        // whichever was set last wins.
        this.title = title != null ? title : "";
        titleRes = 0;

        // Items not yet in a menu, as in the factories, notify nobody.
        notifyChanged();
    }

    /** Sets the ellipsizing mode for the title */
    public void setEllipsize(TruncateAt mode)
    {
        // No notification; the change shows on the next bindView.
        ellipsize = mode;
    }

    /** Sets the title resource for the menu item */
    public void setTitleRes(int titleRes)
    {
        this.titleRes = titleRes;
        // Cleared so bindView shows the resource text and keeps the view visible.
        title = "";

        notifyChanged();
    }

    /** Sets the value for the menu item. */
    public void setValue(int value)
    {
        // Value and tag changes never notify the menu.
        this.value = value;
    }

    /** Gets the value for this menu item.
     * @return the value for this menu item
     */
    public int getValue()
    {
        return value;
    }

    /** Assign a tag to the menu item */
    public void setTag(Object tag)
    {
        this.tag = tag;
    }

    /** Get the tag object for this menu item */
    public Object getTag()
    {
        return tag;
    }

    /** The menu item can be checkable */
    public boolean isCheckable()
    {
        return checkable;
    }

    /** Returns the state of the menu item's checked flag */
    public boolean isChecked()
    {
        return checked;
    }

    /** Set the menu item's checked flag */
    public void setChecked(boolean checked)
    {
        // Ignored unless checkable. An unchanged value does not notify.
        if(!checkable || this.checked == checked)
            return;
        this.checked = checked;
        notifyChanged();
    }

    /** Set the enabled state of the menu item */
    public void setEnabled(boolean enabled)
    {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            notifyChanged();
        }
    }

    /** Returns true if the menu item is enabled - default is true */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Gets the url for the icon to represent this menu item.
     * @param state the state of the icon.
     */
    public URL getIconUrl(int state)
    {
        // state indexes the array directly. hasIcon() reads states 0 to 2, so any icon array needs
        // at least three entries.
        return iconUrls == null ? null : iconUrls[state];
    }

    /**
     * Gets the resource id for the icon to represent this menu item.
     * @param state the state of the icon.
     */
    public int getIconResId(int state)
    {
        return iconResIds == null ? 0 : iconResIds[state];
    }

    /**
     * Gets the bitmap for the icon to represent this menu item.
     * @param state the state of the icon.
     */
    public Bitmap getIcon(int state)
    {
        return icons == null ? null : icons[state];
    }

    public Bitmap getPlaceholder() { return placeholder; }

    /** Returns the menu this menu item is bound to */
    public Menu getMenu()
    {
        return menu;
    }

    /** Assign menu object. */
    public void setMenu(Menu menu)
    {
        this.menu = menu;
    }

    // Returns the layout id to use while creating view for this menu item
    final int getLayoutId()
    {
        // Depends on the owning menu. Before the item is added, the non-popup layout is used.
        return isInPopup() ? popupLayoutId : layoutId;
    }

    // Returns whether this menu item needs an icon
    final boolean hasIcon()
    {
        // States 0 to 2 are scanned. A placeholder alone also makes the image view visible.
        for(int i = 0; i < 3; ++i)
            if((icons != null && icons[i] != null) ||
               (iconUrls != null && iconUrls[i] != null) ||
               (iconResIds != null && iconResIds[i] != 0))
                return true;

        if(placeholder != null)
            return true;
        return false;
    }

    private boolean isInPopup()
    {
        return menu != null && menu.isPopup();
    }


    // Notify the owning menu that this menu item has changed
    final void notifyChanged()
    {
        if(menu != null)
            menu.notifyItemChanged(this);
    }

    // Clears the view object
    void clearViewRefs()
    {
        view = null;
        imageView = null;
    }

    // Binds this menu item to the specified view.
    void bindView(View view)
    {
        this.view = view;

        imageView = (ImageView)view.findViewById(ResourceIds.ATOMIC_MENU_IMAGE);

        TextView textView = (TextView)view.findViewById(ResourceIds.ATOMIC_TEXT_1);
        if(textView != null)
        {
            // A title resource takes priority over the text title.
            if(titleRes != 0)
                textView.setText(titleRes);
            else
                textView.setText(title);

            // GONE rather than INVISIBLE, so an empty title takes no space.
            textView.setVisibility(title.length() > 0 || titleRes != 0 ? View.VISIBLE : View.GONE);

            textView.setEllipsize(ellipsize);
        }

        if(imageView != null)
        {
            imageView.setContentMode(1);
            imageView.setPlaceholderContentMode(1);

            imageView.setMaskType(masked ? 1 : 0);
        }

        // Binding always shows the default state 0 icon.
        updateIcon(0);

        view.setEnabled(enabled);
        // Selected only when both checkable and checked.
        view.setSelected(checkable && checked);
    }

    // Updates the icon state
    void updateIcon(int state)
    {
        // Does nothing until bound, and nothing after clearViewRefs().
        if(null == view)
            return;

        if(imageView == null)
            return;

        if(!hasIcon())
        {
            imageView.setVisibility(View.GONE);
            return;
        }

        Bitmap bitmap = getIcon(state);
        int resId = getIconResId(state);
        URL url = getIconUrl(state);

        // Each source falls back to state 0 on its own. For example, with only a state 1 URL and a
        // state 0 bitmap, state 1 shows the bitmap, since bitmaps are checked first.
        if(state != 0)
        {
            // Fallback to default state icon
            if(bitmap == null)
                bitmap = getIcon(0);
            if(resId == 0)
                resId = getIconResId(0);
            if(url == null)
                url = getIconUrl(0);
        }

        // Priority is bitmap, then resource, then URL. setImage(null) covers the placeholder-only
        // case.
        if(bitmap != null)
            imageView.setImage(bitmap);
        else if(resId != 0)
            imageView.setImageResource(resId);
        else if(url != null)
            imageView.setImageURL(url);
        else
            imageView.setImage(null);

        imageView.setPlaceholderImage(getPlaceholder());

        imageView.setVisibility(View.VISIBLE);
    }


}
