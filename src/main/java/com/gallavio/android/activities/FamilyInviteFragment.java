/*
 * Lets the user collect email addresses to invite into a family and then submit them. Addresses
 * come from the text field (add button, Done key, an autocomplete pick or the menu's OK item) or
 * from the system contact picker, are checked against Patterns.EMAIL_ADDRESS and go into
 * selectedEmails; the list view is rebuilt from that set after every change. Contacts permission
 * gates both the picker and the autocomplete cursor, and pickRequested carries a pending pick
 * across the permission prompt. Submitting either sends invites at once when the family is locked,
 * or first runs a refresh task behind a progress dialog, and reports the outcome through the
 * InviteCallback set by the host.
 */
package com.gallavio.android.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ethiotelecom.androidsync.R;
import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.analytics.constants.ExtraValue;
import com.gallavio.android.ContactsCursorAdapter;
import com.gallavio.android.ContactUtils;
import com.gallavio.android.controller.ActionCallback;
import com.gallavio.android.controller.InviteFamilyTask;
import com.gallavio.android.controller.RefreshFamilyTask;
import com.gallavio.android.runtime.permissions.Permissions;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tracking.AnalyticsParams;

import app.localization.MessageResolver;

import app.dialog.PlatformLocator;

import analytics.AnalyticsManager;

/**
 * Retained across configuration changes through setRetainInstance, so selectedEmails and
 * displayNameCache survive rotation while the views are rebuilt in onCreateView.
 */
public class FamilyInviteFragment extends BasicFragment {

    /**
     * Host hook: onCreateSuccess fires once invites are handed to InviteFamilyTask, and
     * onCreateFailure receives the token that is also shown in the retry snackbar.
     */
    public interface InviteCallback {
        void onCreateSuccess();
        
        void onCreateFailure(String token);
    }
    
    /**
     * A cache to store <email address> -> <display name> mapping 
     */
    private HashMap<String, String> displayNameCache;
    
    /**
     * the email address list view
     */
    private ListView emailsListView;

    /**
     * the invite edit text
     */
    private AutoCompleteTextView emailEditText;

    /**
     * the add current address button
     */
    private ImageButton addButton;
    
    /**
     * the add address from addressbook button
     */
    private ImageButton pickFromAddressBookButton;

    /**
     * Internal flag to remember that a pick request has been sent.
     */
    private boolean pickRequested;

    /**
     * the selected email addresses 
     */
    private HashSet<String> selectedEmails;
    
    /**
     * Non-null only between showProgressDialog and hideProgressDialogSync, both synchronized on
     * the fragment, so at most one dialog is open.
     */
    private ProgressDialog progressDialog;
    
    private InviteCallback callbackListener;

    /**
     * Cursor behind the current autocomplete adapter, kept so it can be closed when
     * updateInviteEditTextAdapter installs a replacement.
     */
    private Cursor contactsCursor;

    public static final String TAG_FRAGMENT = FamilyInviteFragment.class.getName();

    MessageResolver accountController;

    private static final String TAG_LOG = "FamilyInviteFragment";

    /**
     * A new instance is built from a snapshot array on every change; each row shows the cached
     * display name and a remove button bound to that row's address.
     */
    private class EmailListAdapter extends ArrayAdapter<String> {

        public EmailListAdapter(Context cntxt, String[] emails) {
            super(cntxt, R.layout.vwfamilyinvite_email_view, emails);
        }

        @Override
        public View getView(int position, View cv, ViewGroup parent) {
            // Reuses the recycled row when one is given; otherwise a new row is inflated without a
            // parent.
            if (cv == null) {
                LayoutInflater inflater = LayoutInflater.from(getContainerActivity());
                cv = inflater.inflate(R.layout.vwfamilyinvite_email_view, null);
            }
            final String email = getItem(position);
            if (email != null) {
                TextView v = (TextView) cv.findViewById(R.id.vwfamilyinvite_email_textview);
                ImageButton b = (ImageButton) cv.findViewById(R.id.vwfamilyinvite_email_remove);
                // Contacts are queried only the first time an address is shown; later rows read
                // displayNameCache.
                String displayName = getDisplayName(cv.getContext(), email);
                v.setText(displayName);
                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View rowV) {
                        // removeEmail rebuilds the whole adapter, so this row is replaced rather
                        // than updated.
                        removeEmail(email);
                    }
                });
            }
            return cv;
        }
    }

    // Handlers
    private void onAddClicked(View v) {
        // Empty text is ignored silently; a valid address clears the field, while an invalid one
        // stays in it and a toast is shown.
        String email = emailEditText.getText().toString();
        if (!email.equals("")) {
            if (addEmail(email)) {
                emailEditText.setText("");
            } else {
                showInvalidEmail();
            }
        }
    }

    private void onPickClicked(View v) {
        Permissions.PermissionRequester permissionRequester = Permissions.PermissionRequester.create(getContainerActivity());
        // When requestContacts returns false the picker opens at once; otherwise a permission
        // prompt is pending and pickRequested makes onRequestPermissionsResult open the picker
        // after the user answers.
        if(!permissionRequester.requestContacts()) {
            startContactPicker();
        } else {
            pickRequested = true;
        }
    }

    private void onEmailItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Reads the field text, which the autocomplete has already filled in, rather than using
        // the selected position or id.
        String email = emailEditText.getText().toString();
        if (!email.equals("")) {
            if (addEmail(email)) {
                emailEditText.setText("");
            } else {
                showInvalidEmail();
            }
        }
    }

    private void onFocusChanged(View view, boolean hasFocus) {
        // Runs on both gaining and losing focus, so the autocomplete cursor is re-queried, or a
        // permission request issued, each time focus moves.
        updateInviteEditTextAdapter(getContainerActivity());
    }
    
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action is consumed (returns true); any other action returns false so the
        // keyboard's default handling still runs.
        if(actionId == EditorInfo.IME_ACTION_DONE) {
            String email = emailEditText.getText().toString();
            if (!email.equals("")) {
                if (addEmail(email)) {
                    emailEditText.setText("");
                } else {
                    showInvalidEmail();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // People selected successfully, get the recipients

        if (resultCode != androidx.appcompat.app.AppCompatActivity.RESULT_OK) {
            return;
        }
        
        switch (requestCode) {
            // Matches the request code passed to startActivityForResult in startContactPicker.
            case 5:
                Logger.debug(TAG_LOG, data.toString());
                String email = ContactUtils.getEmailFromUri(getContainerActivity(), data.getData());
                if (email != null) {
                    // The result of addEmail is ignored, so an address from the contact that fails
                    // validation is dropped without a toast.
                    addEmail(email);
                } else {
                    Toast.makeText(getContainerActivity(), R.string.family_invite_issue_retrieving_email_address, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps this instance, and its selected set and name cache, across activity recreation;
        // only the views are recreated.
        setRetainInstance(true);
        displayNameCache = new HashMap<String, String>();
        selectedEmails = new HashSet<String>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_invite, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.vwfamilyviewinvite, container, false);

        emailsListView = (ListView) v.findViewById(R.id.familyinvite_emails_listview);
        addButton = (ImageButton) v.findViewById(R.id.familyinvite_add_button);
        pickFromAddressBookButton = (ImageButton) v.findViewById(R.id.familyinvite_pick_from_addressbook);
        emailEditText = (AutoCompleteTextView) v.findViewById(R.id.familyinviteedittext);

        addButton.setOnClickListener(view -> onAddClicked(view));

        pickFromAddressBookButton.setOnClickListener(view -> onPickClicked(view));

        emailEditText.setOnItemClickListener((adapterView, view, i, l) -> onEmailItemSelected(adapterView, view, i, l));
        
        emailEditText.setOnFocusChangeListener((view, b) -> onFocusChanged(view, b));
        
        emailEditText.setOnEditorActionListener((textView, i, keyEvent) -> onEditorAction(textView, i, keyEvent));

        accountController =
            Controller.getInstance().getStorage();
          
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Any non-empty text in the field is added first; if it fails validation a toast is shown,
        // yet submitInvites still runs with the addresses already selected, and the analytics
        // event is logged even when submitInvites returns early.
        if (id == R.id.menu_invite_ok) {
            String email = emailEditText.getText().toString();
            if (!email.equals("")) {
                if (addEmail(email)) {
                    emailEditText.setText("");
                } else {
                    Toast.makeText(getContainerActivity(), R.string.family_invite_email_address_not_valid,
                                   Toast.LENGTH_SHORT).show();
                }
            }
            submitInvites();
            logInviteEvent();
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Ignores requestCode and grantResults and rechecks contacts access directly. With access and
     * no pending pick it loads autocomplete and raises the keyboard; with a permanent denial and
     * no pending pick it only raises the keyboard. A pending pick opens the picker whatever the
     * answer, and the flag is reset on every call.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull int[] grantResults) {
        if (Permissions.PermissionChecker.create(getContext())
                .hasContactsAccess()) {
            if (!pickRequested) {
                updateInviteEditTextAdapter(getContext());
                showSoftKeyboard();
            }
        } else {
            boolean neverAskAgain = !shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_CONTACTS);
            if (neverAskAgain && !pickRequested) {
                showSoftKeyboard();
            }
        }
        if (pickRequested) {
            startContactPicker();
        }
        pickRequested = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the list from the retained set, since a recreated view starts with an empty
        // ListView.
        refreshEmailList();
    }
    
    private boolean addEmail(String address) {
        if (isValidEmail(address)) {
            // The set ignores duplicates, so re-adding an existing address leaves it unchanged but
            // still returns true and clears the field.
            selectedEmails.add(address);
            refreshEmailList();
            return true;
        } else {
            return false;
        }
    }

    public void setCallbackListener(InviteCallback callbackListener) {
        this.callbackListener = callbackListener;
    }

    /**
     * Installs a contacts-backed adapter when permission is already held; without it the adapter
     * becomes null, which turns autocomplete off, and the call may trigger a permission request.
     */
    public void updateInviteEditTextAdapter(Context context) {
        Permissions.PermissionRequester permissionRequester = Permissions.PermissionRequester.create(getContainerActivity());
        ContactsCursorAdapter contactsCursorAdapter = null;
        Cursor cursor = null;
        if (!permissionRequester.requestContacts()) {
            cursor = ContactUtils.queryEmails(context, null);
            contactsCursorAdapter = new ContactsCursorAdapter(context, cursor);
        }
        emailEditText.setAdapter(contactsCursorAdapter);
        // The previous cursor is closed unless it is the same object; when permission is missing
        // the new cursor is null, so the old one is closed and contactsCursor becomes null.
        if (contactsCursor != null && contactsCursor != cursor) {
            contactsCursor.close();
        }
        contactsCursor = cursor;
    }

    private void inviteFamilyMembers(final String addresses[]) {
        // onSuccess hides the dialog and shows the retry snackbar with the token; onFailure hides
        // the dialog, sends the invites through InviteFamilyTask and reports success to the host.
        ActionCallback callback = new ActionCallback() {
            @Override
            public void onSuccess(String actionToken) {
                hideProgressDialogSync();
                showRetryError(actionToken);
            }
            
            @Override
            public void onFailure() {
                hideProgressDialogSync();
                sendInvitesDirectly(addresses);
                notifyCreateSuccessCallback();
            }
        };
        
        // Anonymous subclass that only changes the action name to "invitefamily"; the callback
        // above receives its outcome.
        RefreshFamilyTask refreshFamilyTask = new RefreshFamilyTask(getContainerActivity(), callback) {
            @Override
            protected String getActionName() {
                return "invitefamily";
            }
        };
        refreshFamilyTask.execute();        
    }

    private void sendInvitesDirectly(String addresses[]) {
        InviteFamilyTask task = new InviteFamilyTask(getContainerActivity());
        task.execute(addresses);
    }
    
    /**
     * Array order follows HashSet iteration, so the displayed and submitted order is not the order
     * of entry.
     */
    private String[] getSelectedEmails() {
        String[] emails = new String[selectedEmails.size()];
        selectedEmails.toArray(emails);
        return emails;
    }
    
    private String getDisplayName(Context context, String email) {
        String displayName = displayNameCache.get(email);
        if (displayName == null) {
            // Falls back to the address itself; the fallback is cached too, so a contact added
            // later is not picked up while this instance lives.
            displayName = ContactUtils.getContactNameOrDefault(context, email, email);
            displayNameCache.put(email, displayName);
        }
        return displayName;
    }

    /**
     * The null check makes repeated calls harmless; clearing the field lets showProgressDialog
     * open a new dialog next time.
     */
    private synchronized void hideProgressDialogSync() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
 
    private void submitInvites() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                               Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before any early return, so it closes even when the submission is
        // refused.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        if (Logger.isLoggable(Logger.DEBUG)) {
            Logger.debug(TAG_LOG, "Invite has been requested.");
        }

        // Connectivity here means PlatformLocator's cloud feature flag, not a network probe.
        if (!isConnected()) {
            Toast.makeText(getContainerActivity(), R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
            return;
        }

        String addresses[] = getSelectedEmails();
        if (addresses.length == 0) {
            Toast.makeText(getContainerActivity(), R.string.family_invite_no_addresses_selected, Toast.LENGTH_SHORT).show();
            return;
        }

        FamilyHelper helper = FamilyHelper.getInstance();
        // A locked family skips the refresh and reports success at once; otherwise the progress
        // dialog stays up until the refresh callback hides it.
        if (helper.isFamilyLocked()) {
            sendInvitesDirectly(addresses);
            notifyCreateSuccessCallback();
        } else {
            showProgressDialog();
            inviteFamilyMembers(addresses);
        }
    }

    private boolean isConnected(){
        return PlatformLocator.getFeatures().isCloudEnabled();
    }

    private boolean isValidEmail(String email) {
        Pattern pattern = Patterns.EMAIL_ADDRESS;
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    private void showInvalidEmail() {
        Toast.makeText(getContainerActivity(), R.string.family_invite_email_address_not_valid, Toast.LENGTH_SHORT).show();
    }

    private void removeEmail(String email) {
        selectedEmails.remove(email);
        refreshEmailList();
    }

    private void startContactPicker() {
        // Picks from the Email data table, so the returned URI points at an email row that
        // ContactUtils.getEmailFromUri resolves; request code 5 ties the result to
        // onActivityResult.
        Intent in = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
        try {
            startActivityForResult(in, 5);
        } catch (final ActivityNotFoundException e) {
            Logger.debug(TAG_LOG, "Cannot open adderssbook activity.");
            Toast.makeText(getContainerActivity(), R.string.cannot_open_addressbook_error_message,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void logInviteEvent(){
        AnalyticsParams params = new AnalyticsParams();
        params.put(ExtraKey.ACTION, ExtraValue.FAMILY_INVITE);
        AnalyticsManager.monitor.track(Event.FAMILYHUB, params);
    }

    private synchronized void showProgressDialog() {
        // Does nothing while a dialog is already showing; the message text is read from storage
        // under "message_please_wait".
        if (progressDialog == null) {
            String message = Controller.getInstance().getStorage().getString("message_please_wait");
            progressDialog = ProgressDialog.show(getContainerActivity(), null, message);
        }
    }
    
    private void showRetryError(String actionToken) {
        // The retry action re-runs submitInvites with the current selection rather than the
        // addresses first sent; the host is told of the failure right after the snackbar is shown.
        String retry = Controller.getInstance().getStorage().getString("retry_button");
        ((AndroidDisplayManager) Controller.getInstance()
            .getConnectionProvider())
            .showSnackbarWithAction(getView(), actionToken, retry, () -> submitInvites());
        if (callbackListener != null) {
            callbackListener.onCreateFailure(actionToken);
        }
    }

    private void notifyCreateSuccessCallback() {
        if (callbackListener != null) {
            callbackListener.onCreateSuccess();
        }
    }
    
    private void showSoftKeyboard() {
        InputMethodManager imgr = (InputMethodManager)getContainerActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(emailEditText, InputMethodManager.SHOW_IMPLICIT);
    }
    
    /**
     * Called from onStart, addEmail and removeEmail; it needs emailsListView, so it works only
     * after onCreateView has run.
     */
    private void refreshEmailList() {
        EmailListAdapter adapter = new EmailListAdapter(getContainerActivity(), getSelectedEmails());
        emailsListView.setAdapter(adapter);
    }

}
