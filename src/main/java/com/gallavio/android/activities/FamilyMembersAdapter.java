/*
 * Feeds a list of family entries to an Android list, choosing one of three row layouts by entry
 * type: 0 for members, 1 for pending invites and 2 for the invite-action title row. Binding fills
 * names, photos and badges and attaches popup menus. Which menus appear depends on a flag computed
 * once in the constructor: whether a selected member entry is the current user. Menu choices pass
 * a feature check and then run background tasks to resend or remove an invite or remove a member,
 * whose callbacks show toasts. Taps on the title row are published to a subject that callers
 * observe through getEvents.
 */
package com.gallavio.android.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.ContactUtils;
import com.gallavio.android.controller.ActionCallback;
import com.gallavio.android.controller.InviteFamilyTask;
import com.gallavio.android.controller.RemoveUserTask;
import com.gallavio.android.controller.RemoveInviteTask;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.util.StringUtil;

import app.display.ScreenNavigator;
import app.display.BaseScreen;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.localization.MessageResolver;

import app.factory.ServiceProvider;

import app.ui.MenuHelper;

import app.dialog.PlatformLocator;

import app.family.FamilyState.FamilyListEntry;
import app.family.FamilyState.FamilyMember;
import app.family.FamilyState.PendingInvite;

public class FamilyMembersAdapter extends BaseAdapter {
    private final BaseScreen presenter;
    /**
     * Held by reference without copying. Positions index straight into it, and getItemId simply
     * returns the position.
     */
    private final Vector<FamilyListEntry> items;
    /**
     * Emits the clicked View each time the invite title row is tapped. Subscribers only receive
     * clicks that happen after they subscribe through getEvents.
     */
    private final PublishSubject<Object> eventSubject;
    private final FamilyHelper controller;

    /**
     * Set once in the constructor and never recomputed, so later changes to the list or to
     * members' selected flags do not affect which menus appear.
     */
    private boolean hasOwnMember;

    public FamilyMembersAdapter(Vector<FamilyListEntry> items, FamilyHelper
            controller, BaseScreen presenter) {
        this.items = items;
        this.presenter = presenter;
        this.controller = controller;
        this.eventSubject = PublishSubject.create();
        // Example: entries [member A, selected and the current user; invite B] set the flag. If A
        // were the current user but not selected, the flag would stay false.
        for (FamilyListEntry familyListEntry : items) {
            if (familyListEntry.getEntryType() == 0) {
                FamilyMember familyMember = (FamilyMember) familyListEntry;
                if (familyMember.isSelected()) {
                    if (controller.isCurrentUser(familyMember)) {
                        hasOwnMember = true;
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public FamilyListEntry getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The entry type doubles as the view type, so it must stay within 0 to 2 to match
        // getViewTypeCount.
        return getItem(position).getEntryType();
    }

    private View inflateViewForType(int type, ViewGroup parent) {
        View inflatedItem;
        switch (type) {
            case 2:
                inflatedItem = inflateInviteView(parent);
                break;

            case 1:
                inflatedItem = inflateInviteMemberView(parent);
                break;

            // Any type other than 1 or 2 gets the member layout, matching the default branch in
            // bindView.
            default:
                inflatedItem = inflateMemberView(parent);
                break;
        }
        return inflatedItem;
    }

    private View inflateMemberView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.singlefamilymember, parent, false);
    }

    private View inflateInviteView(ViewGroup parent) {
        View root =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.single_family_invite_member, parent, false);
        // The listener is attached only at inflation. Recycled title rows keep it, so binding does
        // not need to attach it again.
        root.setOnClickListener(eventSubject::onNext);
        return root;
    }

    private View inflateInviteMemberView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.singleinvitefamilymember, parent, false);
    }

    @Override
    public View getView(int position, View recycledView, ViewGroup parent) {

        View view;
        // Only a new row is inflated by type. A recycled view is reused as given and rebound,
        // which relies on the list passing back views of the same type.
        if (recycledView == null) {
            final int viewType = getItemViewType(position);
            view = inflateViewForType(viewType, parent);
        } else {
            view = recycledView;
        }

        return bindView(view, getItem(position));
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    public Observable<Object> getEvents() {
        return eventSubject;
    }

    private View bindView(View view, FamilyListEntry item) {

        ActionMenuView button = view.findViewById(R.id.familymember_singlemember_menu);

        switch (item.getEntryType()) {
            case 2:
                bindInviteTitle(view);
                break;

            case 1:
                PendingInvite invitation = (PendingInvite) item;
                bindInvitation(view, invitation);
                showInviteMenu(button, invitation);
                break;

            default:
                FamilyMember familyMember = (FamilyMember) item;
                bindMember(view, familyMember);
                showMemberMenu(button, familyMember);
                break;
        }

        return view;
    }

    private void bindInvitation(View view, PendingInvite invitation) {
        TextView name = view.findViewById(R.id.invitefamilymember_cardview_name);
        TextView status = view.findViewById(R.id.invitefamilymember_cardview_status);

        // The invitee's user name serves both as the contact lookup key and as the fallback text
        // when no contact name is found.
        name.setText(ContactUtils.getContactNameOrDefault(view.getContext(), invitation.getUserName(), invitation.getUserName()));
        status.setText(invitation.getStatus());
    }

    private void bindMember(View view, FamilyMember item) {
        TextView name = view.findViewById(R.id.familymember_singlemember_name);
        ImageView photo = view.findViewById(R.id.familymember_singlemember_image);
        View ownerBadge = view.findViewById(R.id.familymember_singlemember_owner);

        name.setText(item.getName());

        ServiceProvider.createPhotoUploadStore(photo.getContext())
                .loadFamilyMemberPhoto(item.getUserId(), photo, 2131231872);

        // Both branches set visibility because rows are recycled; without the else, a reused row
        // would keep another member's badge.
        if (item.isSelected()) {
            ownerBadge.setVisibility(View.VISIBLE);
        } else {
            ownerBadge.setVisibility(View.GONE);
        }
    }

    private void bindInviteTitle(View view) {
        TextView title = view.findViewById(R.id.family_invite_member_title);
        title.setText(R.string.family_invite_member_action);
    }

    private void showInviteMenu(ActionMenuView button, PendingInvite invite) {
        // Invite menus appear only when the flag computed in the constructor is set.
        if (!hasOwnMember) {
            return;
        }

        final Context buttonContext = button.getContext();

        MenuHelper.setupMenu(button, buttonContext, createInviteMenuListener(invite, buttonContext),
                R.menu.menu_familyitem_invite);
    }


    private MenuBuilder.Callback createInviteMenuListener(PendingInvite
                                                      invite, Context context) {
        return new MenuBuilder.Callback() {

            @Override
            public boolean onMenuItemSelected(@NonNull MenuBuilder menu, @NonNull MenuItem item) {

                // Returning true marks the item as handled; unknown ids return false.
                switch (item.getItemId()) {
                    case R.id.menuid_familyinvite_remove:
                        removeInvitation(invite.getUserName());
                        return true;
                    case R.id.menuid_familyinvite_resend:
                        resendInvitation(invite.getUserName());
                        return true;
                    default:
                        return false;
                }
            }

            private void resendInvitation(String inviteeId) {
                // Both invite actions check the feature flag first and then run their task with
                // the invitee's user name.
                if (!ensureConnected()) {
                    return;
                }

                new InviteFamilyTask(context, new ResendInvitationCallback(context)).execute(inviteeId);
            }

            private void removeInvitation(String invitationId) {
                if (!ensureConnected()) {
                    return;
                }
                new RemoveInviteTask(context, new RemoveInvitationCallback(context)).execute(invitationId);
            }

            private boolean ensureConnected() {
                // The check is the cloud feature flag read by canEditFamily. When it is off, a
                // no-connection toast is shown and the action is dropped.
                final boolean connected = canEditFamily();
                if (!connected) {
                    Toast.makeText(context, R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
                }
                return connected;
            }

            @Override
            public void onMenuModeChange(@NonNull MenuBuilder menu) {

            }
        };
    }

    private void showMemberMenu(ActionMenuView button, FamilyMember item) {
        List<Integer> menusToShow = new ArrayList<>();

        // Menus are combined per row. The current user's own row always gets the profile menu, and
        // other members' rows get the member menu only when the flag is set. For example, with the
        // flag off another member's row ends up with no menu.
        boolean itemIsMyself = controller.isCurrentUser(item);
        if (hasOwnMember && !itemIsMyself) {
            menusToShow.add(R.menu.menu_familyitem_member);
        }

        if (itemIsMyself) {
            menusToShow.add(R.menu.menu_member_me);
        }

        // Clearing matters for recycled rows, which would otherwise keep menu items from a
        // previous member.
        if (menusToShow.isEmpty()) {
            button.getMenu().clear();
            return;
        }

        final Context buttonContext = button.getContext();

        MenuHelper.setupMenu(button, buttonContext, createMemberMenuListener(item, buttonContext),
                menusToShow.toArray(new Integer[0]));
    }

    @NonNull
    private MenuBuilder.Callback createMemberMenuListener(FamilyMember member, Context context) {
        return new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(@NonNull MenuBuilder menu, @NonNull MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.menuid_familymember_remove:
                        confirmRemoveUser(member);
                        return true;
                    case R.id.menuid_member_me_edit_profile:
                        openEditProfile();
                        return true;
                }

                return false;
            }

            // Unlike the other actions, this one shows no toast when offline; it simply does
            // nothing.
            private void openEditProfile() {
                ScreenNavigator screenHandler = Controller.getInstance().getConnectionProvider();
                if (screenHandler.isOnline()) {
                    screenHandler.goToScreen(Controller.ScreenID.BASIC_EDIT_PROFILE_SCREEN_ID);
                }
            }

            // The flag check runs before the dialog is shown, not at confirmation. The removal
            // task starts only from the confirm action, and dismissing does nothing.
            private void confirmRemoveUser(FamilyMember member) {
                if (!ensureConnected()) {
                    return;
                }
                Controller controller = Controller.getInstance();
                MessageResolver messageResolver = controller.getStorage();
                String message = messageResolver.getString("family_remove_user_dialog_message");
                // Each ${USER} placeholder in the localized message is replaced with the member's
                // name.
                message = StringUtil.replaceAllOccurrences(message, "${USER}", member.getName());
                String confirmText = messageResolver.getString("family_remove_user_dialog_message_remove_button_text");
                String dismissText = messageResolver.getString("family_remove_user_dialog_message_cancel_button_text");

                controller.getConnectionProvider().showMultiChoiceDialog(
                        FamilyMembersAdapter.this.presenter,
                        message, () -> onRemoveConfirmed(member), confirmText, () -> doNothing(),
                        dismissText, 0L);
            }

            private void doNothing() {

            }

            private void onRemoveConfirmed(FamilyMember member) {
                removeUser(member.getUserId());
            }

            private void removeUser(String memberId) {
                // This task receives the member's user id, while the invite tasks receive user
                // names.
                new RemoveUserTask(context, new RemoveUserCallback(context)).execute(memberId);
            }

            private boolean ensureConnected() {
                final boolean connected = FamilyMembersAdapter.this.canEditFamily();
                if (!connected) {
                    Toast.makeText(context, R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
                }
                return connected;
            }

            @Override
            public void onMenuModeChange(@NonNull MenuBuilder menu) {

            }
        };
    }

    /**
     * Both menu listeners use this as their connectivity gate before starting a task.
     */
    private boolean canEditFamily() {
        return PlatformLocator.getFeatures().isCloudEnabled();
    }

    /**
     * Each of the three callbacks shows a long toast with the message passed to onSuccess, and a
     * short toast with a fixed string resource on onFailure.
     */
    private static class RemoveInvitationCallback implements ActionCallback {
        final Context context;

        public RemoveInvitationCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onSuccess(String message) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFailure() {
            Toast.makeText(context, context.getResources().getString(R.string.family_remove_invitation_successful),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private static class ResendInvitationCallback implements ActionCallback {
        final Context context;

        public ResendInvitationCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onSuccess(String message) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFailure() {
            Toast.makeText(context, context.getResources().getString(R.string.family_resend_invitation_successful),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private static class RemoveUserCallback implements ActionCallback {
        final Context context;

        public RemoveUserCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onSuccess(String message) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFailure() {
            Toast.makeText(context, R.string.family_remove_user_successful,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
