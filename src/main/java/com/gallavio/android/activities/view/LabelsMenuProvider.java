/*
 * Builds a label's context and overflow menus by inflating several menu resources into one Menu.
 * The resources are chosen from the label's origin, its type and the shareable flag, and the items
 * are then retitled and shown or hidden from the label's sharing state. populateMenu fills a
 * caller's Menu with the Activity's inflater. showLabelPopup refills an ActionMenuView's menu and
 * installs a callback that routes selections to the LabelActionListener. Both paths run the same
 * buildMenuLabels, inflateMenus and updateTitles sequence, and every helper reads the label, flags
 * and context fixed in the constructor.
 */
package com.gallavio.android.activities.view;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LabelActionListener;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.util.StringUtil;

import app.factory.ServiceProvider;
import app.localization.MessageResolver;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class LabelsMenuProvider {

    /**
     * List all the menu variants available for labels context and overflow menus.
     */
    private enum LabelMenu {
        COMMON_MENU(R.menu.menu_editable_label_view),
        SHAREABLE_MENU(R.menu.menu_editable_shareable_label_view),
        CHANGE_COVER_MENU(R.menu.menu_albums_editable_label_view),
        MONTAGE_PLAY_MENU(R.menu.menu_play_montage_label_view),
        JOINED_MENU(R.menu.menu_joined_label);

        private final int menuId;

        LabelMenu(int menuId) {
            this.menuId = menuId;
        }

        public int getMenuId() {
            return menuId;
        }
    }

    /**
     * List all the menu item's title of labels context and overflow menus.
     */
    private enum LabelMenuItemTitles {
        RENAME_ENTRY(R.id.menu_label_rename, "label_view_menu_rename"),
        DELETE_ENTRY(R.id.menu_label_delete, "label_view_menu_delete"),
        REMOVE_SHARE_ENTRY(R.id.menu_label_remove_share, "label_menu_remove_share"),
        GET_LINK_ENTRY(R.id.menu_label_get_link, "share_get_link");

        private final int resId;
        private final String label;

        LabelMenuItemTitles(int resId, String label) {
            this.resId = resId;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public int getResId() {
            return resId;
        }
    }

    private final Context context;
    private final Label label;
    private final LabelActionListener controller;
    private final boolean shareable;
    private final boolean shareToTvEnabled;

    /**
     * Instantiate the popup menu helper.
     *
     * @param context the context
     * @param label the label
     * @param controller the delegate controller
     * @param shareable <code>true</code> if the label is shareable
     * @param shareToTvEnabled <code>true</code> if the share to TV item is shown
     */
    public LabelsMenuProvider(Context context, Label label, LabelActionListener controller,
            boolean shareable, boolean shareToTvEnabled) {
        this.context = context;
        this.label = label;
        this.controller = controller;
        this.shareable = shareable;
        this.shareToTvEnabled = shareToTvEnabled;
    }

    /**
     * Returns null when there is no controller, so the menu gets no callback and selections are
     * not routed here. Otherwise each known item id is forwarded to one controller method with the
     * given label and reported as handled, while unknown ids return false.
     */
    private MenuBuilder.Callback createMenuCallback(Label label) {
        if (controller == null) {
            return null;
        } else {
            return new MenuBuilder.Callback() {

                /** Called whenever a menu item is selected */
                @Override
                public boolean onMenuItemSelected(@NonNull MenuBuilder wrapper,
                        @NonNull MenuItem item) {
                    int id = item.getItemId();
                    switch (id) {
                        case R.id.menu_label_delete:
                            controller.onLabelRemoved(label);
                            return true;

                        case R.id.menu_label_rename:
                            controller.promptLabelNameAndRename(label);
                            return true;

                        // Both sharing entries lead to the same call; updateShareOptionsVisibility
                        // shows only one of them at a time.
                        case R.id.menu_label_share_with_options:
                        case R.id.menu_label_manage_share_options:
                            controller.onLabelShared(label);
                            return true;

                        case R.id.menu_label_remove_share:
                            controller.onLabelCreated(label);
                            return true;

                        case R.id.menu_label_get_link:
                            controller.onLabelOpened(label);
                            return true;

                        case R.id.menu_label_addto:
                            controller.onLabelDeleted(label);
                            return true;

                        case R.id.menu_label_view_members:
                            // Open view_members screen here.
                            Map<String,Object> arguments = new Hashtable<>();
                            // The members screen gets the label id under the EXTRA_LABEL_ID key
                            // and replaces the current screen directly, without going through the
                            // listener.
                            arguments.put("EXTRA_LABEL_ID", label.getId());
                            Controller.getInstance().getConnectionProvider().replaceScreen(Controller.ScreenID.LABEL_MEMBERS_SCREEN_ID, arguments);
                            return true;

                        case R.id.menu_label_setcover:
                            controller.onLabelSelected(label);
                            return true;

                        case R.id.menu_label_play_montage:
                            controller.onLabelToggled(label, true);
                            return true;

                        // The share-to-TV screen is built from the provider's context, not from
                        // the menu wrapper's.
                        case R.id.menu_label_share_to_tv:
                            controller.onLabelUpdated(label,
                                    ServiceProvider.createShareToTvScreen(
                                            LabelsMenuProvider.this.context));
                            return true;

                        default:
                            break;
                    }

                    return false;
                }

                @Override
                public void onMenuModeChange(@NonNull MenuBuilder wrapper) {
                }

            };
        }
    }

    /**
     * Casts the constructor's context, so populateMenu throws ClassCastException unless that
     * context is an Activity.
     */
    private MenuInflater getActivityInflater() {
        Activity activity = (Activity) context;
        return activity.getMenuInflater();
    }

    @NonNull
    private List<LabelMenu> buildMenuLabels(String labelType) {
        List<LabelMenu> menuList = new ArrayList<>();
        boolean hasJoinedMenu;
        try {
            hasJoinedMenu = this.label != null &&
                    Labels.Origin.from(this.label.getOrigin()) == Labels.Origin.SHARED;
        } catch (Labels.Origin.InvalidOriginException e) {
            hasJoinedMenu = false;
        }
        if(hasJoinedMenu) {
            menuList.add(LabelMenu.JOINED_MENU);
            if("gallery".equals(labelType)) {
                menuList.add(LabelMenu.MONTAGE_PLAY_MENU);
            }
            return menuList;
        }
        if(shareable) {
            menuList.add(LabelMenu.SHAREABLE_MENU);
        }

        // Switching on a String throws NullPointerException when labelType is null. A type other
        // than music, docs or gallery adds nothing here, leaving at most the shareable menu.
        switch (labelType) {
            case "music":
            case "docs":
                menuList.add(LabelMenu.COMMON_MENU);
                break;
            case "gallery":
                menuList.add(LabelMenu.MONTAGE_PLAY_MENU);
                menuList.add(LabelMenu.CHANGE_COVER_MENU);
                menuList.add(LabelMenu.COMMON_MENU);
                break;
            default :
                break;
        }
        return menuList;
    }

    private MenuInflater createMenuInflater() {
        return new SupportMenuInflater(context);
    }

    /**
     * A null list inflates nothing; inflating several resources into the same menu appends their
     * items.
     */
    private void inflateMenus(List<LabelMenu> menuList, Menu menu, MenuInflater inflater) {
        if(menuList == null) {
            return;
        }
        for (LabelMenu menuItem : menuList) {
            inflater.inflate(menuItem.getMenuId(), menu);
        }
    }

    /**
     * Shared labels show the add-to item only when they are collaborative.
     */
    private void updateAddToVisibility(Menu menu) {
        // For labels that are not shared, the item keeps the visibility its menu resource gives
        // it. getOrigin must be non-null here, since equals is called on its result.
        if(!label.getOrigin().equals(Labels.Origin.SHARED.toString())) {
            return;
        }
        boolean addToEnabled = label.isCollaborative();
        // findItem returns null when no inflated resource declares this id, and the check below
        // then skips the item.
        MenuItem addToItem = menu.findItem(R.id.menu_label_addto);
        if(addToItem == null) {
            return;
        }
        addToItem.setVisible(addToEnabled);
    }

    private void updateViewMembersVisibility(Menu menu) {
        // View member should be only visible on Shared labels.
        boolean viewMembers = label.getOrigin().equals(Labels.Origin.SHARED.toString());
        MenuItem menuItem = menu.findItem(R.id.menu_label_view_members);
        if(menuItem == null) {
            return;
        }
        menuItem.setVisible(viewMembers);
    }

    /**
     * The four ids in LabelMenuItemTitles are retitled first, then the visibility passes run. None
     * of these steps adds items: each one only looks up ids and skips any id that is not in the
     * menu.
     */
    private void updateTitles(Menu menu, String labelType) {
        MessageResolver messageResolver = Controller.getInstance().getStorage();
        for (LabelMenuItemTitles entry : LabelMenuItemTitles.values()) {
            MenuItem item = menu.findItem(entry.getResId());
            if (item == null) {
                continue;
            }
            String title = messageResolver.getStringWithFallback(entry.getLabel(), labelType);
            item.setTitle(title);
        }
        updateViewMembersVisibility(menu);
        updateAddToVisibility(menu);
        updateRemoveShareVisibility(menu);
        updateShareOptionsVisibility(menu);
        updateShareToTvItem(menu);
    }

    /**
     * Remove-share is shown only for a label that has been shared and is hidden otherwise,
     * whatever the resource declares.
     */
    private void updateRemoveShareVisibility(Menu menu) {
        boolean visible = label.haveBeenShared();
        MenuItem item = menu.findItem(R.id.menu_label_remove_share);
        if(item == null) {
            return;
        }
        item.setVisible(visible);
    }

    /**
     * Exactly one of the two sharing items shows: share-with before the first share, manage
     * afterwards. Both items must be present, otherwise neither is touched.
     */
    private void updateShareOptionsVisibility(Menu menu) {
        MenuItem shareWithItem = menu.findItem(R.id.menu_label_share_with_options);
        MenuItem manageShareItem = menu.findItem(R.id.menu_label_manage_share_options);

        if(shareWithItem == null || manageShareItem == null) {
            return;
        }

        boolean haveBeenShared = label.haveBeenShared();
        shareWithItem.setVisible(!haveBeenShared);
        manageShareItem.setVisible(haveBeenShared);
    }

    /**
     * Replaces the ${TV_APP_NAME} placeholder in the title inflated from the resource with the
     * resolved tv_app_name string. The item is then shown only when the constructor enabled share
     * to TV.
     */
    private void updateShareToTvItem(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_label_share_to_tv);
        if(item == null) {
            return;
        }
        MessageResolver messageResolver = Controller.getInstance().getStorage();
        String openItemTitle = (String) item.getTitle();
        String replacedTitle = StringUtil.replaceAllOccurrences(
                openItemTitle, "${TV_APP_NAME}", messageResolver.getString("tv_app_name"));
        item.setTitle(replacedTitle);
        item.setVisible(shareToTvEnabled);
    }

    /**
     * Does nothing for a null label. The type comes from the argument, but the origin, sharing
     * state and collaboration flag come from the constructor's label, and no callback is installed
     * here.
     */
    public void populateMenu(Menu menu, Label label) {
        if(label == null) {
            return;
        }
        String labelType = label.getLabelType();
        List<LabelMenu> menuList = buildMenuLabels(labelType);
        MenuInflater inflater = getActivityInflater();
        inflateMenus(menuList, menu, inflater);
        updateTitles(menu, label.getLabelType());
    }

    /**
     * Fills the view's own menu anew with a SupportMenuInflater, so unlike populateMenu it does not
     * need an Activity context; the view's presenter (its class is not public in appcompat) shows
     * it, and the item limit is the view's own.
     */
    public void showLabelPopup(ActionMenuView menuView, String labelType, int popupMenuYOffset) {
        // Clearing first stops repeated calls from stacking copies of the same items. The callback
        // is set before inflation and may be null.
        MenuBuilder wrapper = (MenuBuilder) menuView.getMenu();
        wrapper.clear();
        MenuBuilder.Callback menuBuilderCallback = createMenuCallback(label);
        wrapper.setCallback(menuBuilderCallback);

        MenuInflater inflater = createMenuInflater();
        List<LabelMenu> menuList = buildMenuLabels(labelType);
        inflateMenus(menuList, wrapper, inflater);
        updateTitles(wrapper, labelType);
    }


}
