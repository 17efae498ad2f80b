/*
 * Binds a list of named members to rows of a list widget, inflating a fresh row for each position.
 * Each row shows the name, or a no-name label when it is blank, a photo, an owner view shown only
 * for selected items, and a menu whose edit-profile entry can open the profile editor. The menu
 * appears only on the current user's row, and only when editing is allowed. The current user's row
 * loads its profile photo and consumes the update-profile-picture flag kept in the shared
 * configuration. Other rows load a label photo using the family id and the member's tag.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;

import app.collection.NamedItem;
import app.display.ScreenNavigator;
import app.factory.ServiceProvider;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.StringUtil;

import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking the four final fields in declared order: members,
 * familyId, myUserId, editable.
 */
@RequiredArgsConstructor
public class FamilyMemberAdapter extends BaseAdapter {
    private final List<? extends NamedItem> members;
    private final String familyId;
    private final String myUserId;
    private final boolean editable;

    private View createView(ViewGroup parent) {
        Context context = parent.getContext();

        return LayoutInflater.from(context).inflate(R.layout.singlefamilymember, parent, false);
    }

    private View bindMemberView(View row, NamedItem item) {
        TextView text = (TextView) row.findViewById(R.id.familymember_singlemember_name);
        ImageView image = (ImageView) row.findViewById(R.id.familymember_singlemember_image);
        View owner = row.findViewById(R.id.familymember_singlemember_owner);

        // Uses toString as the display name; a blank result falls back to the shared no-name
        // label.
        if (StringUtil.isNotBlank(item.toString())) {
            text.setText(item.toString());
        } else {
            text.setText(NamedItem.getNoNameLabel());
        }

        if (isMe(item)) {
            Configuration configuration = Controller.getInstance().getConfiguration();
            // The flag is read before loading and cleared right after it has been used, so only
            // the first own-row bind after it is set forces a reload; later binds load normally.
            boolean forceUpdate = configuration.isUpdateProfilePicture();
            ServiceProvider.createPhotoUploadStore(image.getContext())
                    .loadProfilePhoto(image, 2131231872, forceUpdate);
            if (forceUpdate) {
                configuration.setUpdateProfilePicture(false);
                configuration.notifyChanged();
            }
        } else {
            ServiceProvider.createPhotoUploadStore(image.getContext())
                    .loadLabelPhoto(familyId, item.getTag(), image, 2131231872);
        }

        if (item.isSelected()) {
            owner.setVisibility(View.VISIBLE);
        } else {
            owner.setVisibility(View.GONE);
        }

        // add menu if available
        addMenu(row.findViewById(R.id.familymember_singlemember_menu), item);

        return row;
    }

    private MenuBuilder.Callback createMenuListener() {
        return new MenuBuilder.Callback() {
            private void openEditProfile() {
                ScreenNavigator navigator = Controller.getInstance().getConnectionProvider();
                // Navigation happens only when the navigator reports pending actions; otherwise
                // the selection is still consumed but nothing opens.
                if (navigator.hasPendingActions()) {
                    navigator.goToScreen(Controller.ScreenID.BASIC_EDIT_PROFILE_SCREEN_ID);
                }
            }

            @Override
            public void onMenuModeChange(@NonNull MenuBuilder menu) {
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuBuilder menu, @NonNull MenuItem item) {
                int id = item.getItemId();

                if (id == R.id.menuid_member_me_edit_profile) {
                    openEditProfile();
                    return true;
                }

                // Returning false for any other item leaves it unhandled by this callback.
                return false;
            }
        };
    }

    private boolean isMe(NamedItem item) {
        // Compares the item's tag to the current user id; a null tag would throw here, so every
        // item must carry a tag.
        return item.getTag().equals(myUserId);
    }

    private void addMenu(ActionMenuView view, NamedItem item) {
        if (editable && isMe(item)) {
            MenuBuilder.Callback listener = createMenuListener();
            MenuHelper.setupMenu(view, view.getContext(), listener, R.menu.menu_member_me);
        }
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates and binds a new row.
        return bindMemberView(createView(parent), members.get(position));
    }
}
