package com.altarel.IMP.ui.menu;

import java.util.ArrayList;
import java.util.Objects;

import app.resources.DrawableIds;
import app.resources.LayoutIds;

/**
 * The Menu class is an implementation of a menu model object.
 * This can be used as a popup context menu or action sheet.
 *
 * @see MenuController
 * @see MenuItem
 */
public final class Menu {
    private ArrayList<MenuItem> items;
    private MenuController controller;
    private boolean popup;
    private boolean batching;
    private int pendingChanges;

    private Menu(boolean popup)
    {
        this.popup = popup;
        this.items = new ArrayList<MenuItem>();
    }

    /**
     * Creates a new popup menu object
     *
     * @return the new popup menu object
     */
    public static Menu createPopup()
    {
        return new Menu(true);
    }

    /**
     * Creates a new menu object
     *
     * @return the new menu object
     */
    public static Menu createMenu()
    {
        return new Menu(false);
    }

    /** Get a menu item at specified position  */
    public MenuItem getItem(int position)
    {
        return items.get(position);
    }

    /** Add a new menu item with the specified title resource  */
    public MenuItem addItemFromResource(int titleRes, int value)
    {
        MenuItem item = MenuItem.newWithTitleRes(titleRes);
        item.setValue(value);

        appendItem(item);

        return item;
    }

    public MenuItem addItemFromText(CharSequence title, int value, Object tag)
    {
        MenuItem item = MenuItem.newWithTitle(title);
        item.setValue(value);
        item.setTag(tag);

        appendItem(item);

        return item;
    }

    void notifyChanged(int what, MenuItem item)
    {
        // While batching, change kinds are OR-ed into pendingChanges as bit flags instead of
        // reaching the controller. With no controller attached, the change is dropped.
        if (batching)
            pendingChanges |= what;
        else if (controller != null)
            controller.onMenuChanged(this, what, item);
    }

    public void setController(MenuController controller)
    {
        this.controller = controller;
    }

    void notifyItemChanged(MenuItem item)
    {
        notifyChanged(MenuController.MENU_ITEM_CHANGED, item);
    }

    // Returns the background resource id for this menu
    int getPanelStyle()
    {
        return popup ? DrawableIds.ATOMIC_DARK_POPUP_BG : DrawableIds.ATOMIC_MENU_BG;
    }

    final boolean isPopup()
    {
        return popup;
    }

    public void appendItem(MenuItem item)
    {
        insertItem(item, items.size());
    }

    public void insertItem(MenuItem item, int index)
    {
        Objects.requireNonNull(item);
        // An item belongs to at most one menu. An item that already has any menu, including this
        // one, is rejected.
        if(item.getMenu() != null)
            throw new IllegalArgumentException();

        // index must lie in 0..size(). Otherwise ArrayList throws before the item is bound to this
        // menu.
        items.add(index, item);

        // Set after the add, so getLayoutId() on the item picks the popup or plain layout of this
        // menu.
        item.setMenu(this);

        // This is a structural change, so a showing controller rebuilds its whole panel.
        notifyChanged(MenuController.MENU_CHANGED, null);
    }

    public int size() { return items.size(); }

    // Returns the layout resource id for this menu
    int getPanelLayoutId()
    {
        return popup ? LayoutIds.ATOMIC_VIEW_POPUP_MENU_PANEL : LayoutIds.ATOMIC_VIEW_MENU_PANEL;
    }

}
