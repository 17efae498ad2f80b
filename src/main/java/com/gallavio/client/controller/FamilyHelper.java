/*
 * Keeps the local family data and the server in step through the family SAPI calls: it builds JSON
 * requests, sends them through a lazily created SapiHandler, and parses the replies into
 * FamilyState snapshots. Local reads go through the FamilyPlugin that is looked up from the
 * controller's task queue on every call; member rows are mapped between Record columns and
 * FamilyMember objects in both directions. Methods that change local state take an old snapshot
 * first, apply the change and then post a FamilyModelChangeBusMessage with old and new states.
 * Server methods turn transport, JSON and unsupported-call failures into SapiException subtypes,
 * while refreshFamily logs and swallows every error.
 */
package com.gallavio.client.controller;

import app.family.FamilyPlugin;
import app.family.FamilyState;
import app.collection.NamedItem;
import app.sapi.SapiError;
import app.dialog.PlatformLocator;
import app.bus.MessageBus;
import com.gallavio.client.source.family.FamilyModelChangeBusMessage;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.domain.profile.ProfileHelper;
import org.json.JSONException;
import com.gallavio.sapi.exceptions.NotSupportedCallException;
import com.gallavio.sapisync.FamilyException;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.Vector;

import json.JsonArray;

import json.JsonObject;

/**
 * Helper class which handles all the operations of the family data
 */
public class FamilyHelper {
    private static final String TAG_LOG = "FamilyHelper";
    /**
     * Used for storage, configuration and profile lookups; getFamilyModel does not use it and asks
     * Controller.getInstance() instead.
     */
    private final Controller controller;
    /**
     * Created lazily by getSapiHandler, which the constructor already calls, so later calls
     * normally reuse this instance.
     */
    private SapiHandler sapiHandler;

    protected FamilyHelper(Controller controller) {
        this.controller = controller;
        sapiHandler = getSapiHandler();
    }

    /**
     * Compares only the ids of the two infos; refreshFamily uses a change, for example from the -1
     * placeholder to a real id, to reset local data before applying the new state.
     */
    private boolean isFamilyIdChanged(FamilyState oldFamilyState, FamilyState newFamilyState) {
        return oldFamilyState.getInfo().getId() != newFamilyState.getInfo().getId();
    }

    /**
     * Writes a member into a record column by column, looking up each column position by name;
     * readMember reads the same columns back into the same setters, so the two methods must change
     * together.
     */
    public static void saveMember(Record rec, FamilyState.FamilyMember member) {
        int position = rec.indexOf("member_family_id");
        rec.putLong(position, member.getPosition());
        position = rec.indexOf("member_user_id");
        rec.putString(position, member.getTag());
        position = rec.indexOf("member_firstname");
        rec.putString(position, member.getName());
        position = rec.indexOf("member_lastname");
        rec.putString(position, member.getSubtitle());
        position = rec.indexOf("member_display_name");
        rec.putString(position, member.getUserId());
        long isOwner = member.isSelected() ? 1 : 0;
        position = rec.indexOf("member_is_owner");
        rec.putLong(position, isOwner);
    }

    /**
     * Uses id -1 to mark that the user belongs to no family, the same placeholder that
     * getFamilyInfo returns when the model holds no info.
     */
    private FamilyState emptyFamily() {
        return new FamilyState(new FamilyState.FamilyInfo(-1, ""), new Vector<>(), new Vector<>());
    }

    /**
     * Reads the id from the locally stored family info, so it is -1 until a family has been
     * stored.
     */
    private long getFamilyId() {
        return getFamilyInfo().getId();
    }

    // Reads a family member DB record into the model used by the UI
    protected static FamilyState.FamilyMember readMember(Record rec) {
        String userId = rec.getString(rec.indexOf("member_user_id"));
        Long fid = rec.getLong(rec.indexOf("member_family_id"));
        FamilyState.FamilyMember member = new FamilyState.FamilyMember(fid, userId);
        try {
            member.setPosition(fid);
            member.setTag(userId);
            member.setName(
                    rec.getString(rec.indexOf("member_firstname"))
            );
            member.setSubtitle(
                    rec.getString(rec.indexOf("member_lastname"))
            );
            member.setUserId(
                    rec.getString(rec.indexOf("member_display_name"))
            );
            // An owner flag stored as 1 marks the member as selected, matching what saveMember
            // writes; any other number leaves it unselected.
            Long selected = rec.getLong(rec.indexOf("member_is_owner"));
            member.setSelected(selected == 1);
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, FamilyHelper::readMemberErrorMessage, e);
        }
        return member;
    }

    /**
     * Holds the instance created on the first call to getInstance.
     */
    private static FamilyHelper instance = null;

    /**
     * Lazily creates the shared helper bound to Controller.getInstance() on the first call and
     * returns that same object afterwards.
     */
    public static FamilyHelper getInstance() {
        if (instance == null) {
            instance = new FamilyHelper(Controller.getInstance());
        }
        return instance;
    }

    /**
     * Returns the value readMember puts into the member's user id, which comes from the
     * member_display_name column; a null record gives null.
     */
    public static String getMemberDisplayName(Record record) {
        if (null == record) {
            return null;
        }
        FamilyState.FamilyMember member = readMember(record);
        return member.getUserId();
    }

    /**
     * Keeps only invites whose status is exactly "P", in their original order; a null status is
     * dropped because the comparison is made on the constant.
     */
    private static Vector<FamilyState.PendingInvite> filterPendingInvites(Vector<FamilyState.PendingInvite> invites) {
        //retain only the pending invites
        Vector<FamilyState.PendingInvite> filteredInvites = new Vector<>();
        for (FamilyState.PendingInvite pend : invites) {
            if ("P".equals(pend.getStatus())) {
                filteredInvites.add(pend);
            }
        }
        return filteredInvites;
    }

    /**
     * The first member whose tag equals the user id decides the answer, so a later duplicate is
     * ignored; a null id or no match gives false.
     */
    public static boolean isFamilyMemberOwner(String userId, Vector<FamilyState.FamilyMember> members) {
        if (userId == null) {
            return false;
        }
        for (NamedItem o : members) {
            FamilyState.FamilyMember member = (FamilyState.FamilyMember) o;
            if (userId.equals(member.getTag())) {
                return member.isSelected();
            }
        }
        return false;
    }

    /**
     * These message builders are passed to Logger as method references instead of being built
     * inline at each call site.
     */
    private static String exitErrorMessage() {
        return "Server doesn't support the SAPI call";
    }

    private static String deleteErrorMessage() {
        return "Server doesn't support the SAPI call";
    }

    private static String getItemTupleErrorMessage() {
        return "Failed to retrieve item tuple";
    }

    private static String getFamilyErrorMessage() {
        return "Server doesn't support the SAPI call";
    }

    private static String readMemberErrorMessage() {
        return "error creating family member from tuple";
    }

    private static String getInviteLinkLogMessage(JsonObject response) {
        return "response inviting members to family = " + response;
    }

    private static String getInviteLinkErrorMessage() {
        return "Server doesn't support the SAPI call";
    }

    private static String getItemsCountErrorMessage() {
        return "Error getting the Family Cloud items count";
    }

    private static String sendInviteLogMessage(JsonObject response) {
        return "response inviting members to family = " + response;
    }

    private static String sendInviteErrorMessage() {
        return "Server doesn't support the SAPI call";
    }

    private static String removeInviteLogMessage(JsonObject response) {
        return "response inviting members to family = " + response;
    }

    private static String removeInviteErrorMessage() {
        return "Server doesn't support the SAPI call";
    }

    private static String removeUserErrorMessage() {
        return "Server doesn't support the SAPI call";
    }

    private static String saveFamilyErrorMessage() {
        return "Server doesn't support the SAPI call";
    }

    /**
     * Produces {"data":{"invites":[...]}}; sendInvites and removeInvites share this request shape
     * and differ only in the server action.
     */
    private JsonObject buildInviteRequest(Vector<String> invites) throws JSONException {
        JsonObject invitesRequest = new JsonObject();
        JsonObject invitesRequestData = new JsonObject();
        invitesRequestData.put("invites", buildInvitesArray(invites));
        invitesRequest.put("data", invitesRequestData);
        return invitesRequest;
    }

    private static String updatingMembersMessage() {
        return "Updating family members";
    }

    /**
     * Each input gives exactly one array entry; a null address becomes an empty object, so for two
     * inputs with one null the array still has two entries.
     */
    private JsonArray buildInvitesArray(Vector<String> invites) throws JSONException {
        JsonArray invitesArray = new JsonArray();
        for (String emailAddress : invites) {
            JsonObject invite = new JsonObject();
            if (emailAddress != null) invite.put("email", emailAddress);
            invitesArray.add(invite);
        }
        return invitesArray;
    }

    private static String updateMembersPicturesErrorMessage() {
        return "Error updating family members pictures from server";
    }

    /**
     * Produces {"data":{"userid":...,"familyid":...}} with the family id taken from local storage,
     * so it is -1 if no family info has been stored.
     */
    private JsonObject buildRemoveUserRequest(String userId) throws JSONException {
        JsonObject request = new JsonObject();
        JsonObject requestData = new JsonObject();
        requestData.put("userid", userId);
        requestData.putLong("familyid", getFamilyId());
        request.put("data", requestData);
        return request;
    }

    /**
     * Each array element is cast to JsonObject; a missing status or email becomes null and a
     * missing expiry becomes 0, and every invite is tagged with the given family id.
     */
    private static Vector<FamilyState.PendingInvite> parseInvites(JsonArray invitesArray, Long familyId) throws JSONException {
        Vector<FamilyState.PendingInvite> invites = new Vector<>();
        // A null or empty array yields an empty vector rather than null, so callers can iterate
        // without checks.
        if (null != invitesArray && invitesArray.length() >= 1) {
            for (int i = 0; i < invitesArray.length(); i++) {
                JsonObject invite = (JsonObject) invitesArray.get(i);
                String status = invite.optString("status", null);
                String email = invite.optString("email", null);
                long expireDate = invite.optLong("expiredate", 0);
                invites.add(new FamilyState.PendingInvite(email, status, expireDate, familyId));
            }
        }
        return invites;
    }

    /**
     * Always asks the server to create or save a family with the fixed name "CloudFamily"; no
     * caller input goes into the request.
     */
    private JsonObject buildFamilyRequest() throws JSONException {
        JsonObject saveFamilyRequest = new JsonObject();
        JsonObject familyRequest = new JsonObject();
        JsonObject requestData = new JsonObject();
        requestData.put("name", "CloudFamily");
        familyRequest.put("family", requestData);
        saveFamilyRequest.put("data", familyRequest);
        return saveFamilyRequest;
    }

    /**
     * Parses every invite and then drops those whose status is not "P", so send and remove replies
     * return only open invites.
     */
    private static Vector<FamilyState.PendingInvite> parsePendingInvites(JsonArray invitesArray, Long familyId) throws JSONException {
        Vector<FamilyState.PendingInvite> invites = parseInvites(invitesArray, familyId);
        //retain only the pending invites
        return filterPendingInvites(invites);
    }

    /**
     * Picks the first non-blank of: full name, phone number, email address. For firstname "Ann"
     * and a blank lastname the result is "Ann"; with both names blank and phonenumber "555" it is
     * "555"; if all four are blank it is an empty string.
     */
    private static String buildMemberName(JsonObject memberJson) {
        StringBuilder name = new StringBuilder();
        String firstName = memberJson.optString("firstname", null);
        if (StringUtil.isNotBlank(firstName)) {
            name.append(firstName);
        }
        String lastName = memberJson.optString("lastname", null);
        if (StringUtil.isNotBlank(lastName)) {
            // Adds the space only when a first name was written, so a lone last name has no
            // leading space.
            if (name.length() > 0) {
                name.append(" ");
            }
            name.append(lastName);
        }
        if (name.length() == 0) {
            String phoneNumber = memberJson.optString("phonenumber", null);
            if (StringUtil.isNotBlank(phoneNumber)) {
                name.append(phoneNumber);
            }
        }
        if (name.length() == 0) {
            String emailAddress = memberJson.optString("emailaddress", null);
            if (StringUtil.isNotBlank(emailAddress)) {
                name.append(emailAddress);
            }
        }
        return name.toString();
    }

    /**
     * The id is required and getLong throws JSONException without it, while name, users and
     * invites are optional and a missing array yields an empty list.
     */
    public static FamilyState parseFamily(JsonObject jsonObject) throws JSONException {
        // Parsing the JSON response
        long familyId = jsonObject.getLong("id");
        String familyName = jsonObject.optString("name");

        JsonArray users = jsonObject.optJSONArray("users");
        JsonArray invites = jsonObject.optJSONArray("invites");

        Vector<FamilyState.FamilyMember> familyMembers = parseMembers(users, familyId);
        Vector<FamilyState.PendingInvite> pendingInvites = parsePendingInvites(invites, familyId);

        FamilyState.FamilyInfo fi = new FamilyState.FamilyInfo(familyId, familyName);
        return new FamilyState(fi, familyMembers, pendingInvites);
    }

    /**
     * Maps userid into the member tag, firstname and lastname into name and subtitle, the built
     * display name into the user id field, and owner into the selected flag, the same layout
     * readMember produces from the database.
     */
    private static Vector<FamilyState.FamilyMember> parseMembers(JsonArray users, long familyId) throws JSONException {
        Vector<FamilyState.FamilyMember> members = new Vector<>();
        if (null != users && users.length() >= 1) {
            for (int i = 0; i < users.length(); i++) {
                JsonObject memberJson = (JsonObject) users.get(i);
                FamilyState.FamilyMember member = new FamilyState.FamilyMember(familyId, memberJson.optString("userid", null));
                member.setName(memberJson.optString("firstname", null));
                member.setSubtitle(memberJson.optString("lastname", null));
                member.setUserId(buildMemberName(memberJson));
                member.setSelected(memberJson.optBoolean("owner", false));
                members.add(member);
            }
        }
        return members;
    }

    /*
     * Leave the current family
     */
    public void exitFamilyAndRefresh() throws SapiException {
        // The local reset runs only if exitFamily returned without throwing; exitFamily has
        // already reset the model once on success.
        exitFamily();
        getFamilyModel().resetData();
    }

    /*
     * Remove a member of the current family
     */
    public void removeUserAndRefresh(String userId) throws SapiException {
        // Any failure of removeUser propagates before the refresh, so the local family is
        // refreshed only after a successful removal.
        removeUser(userId);
        //update family
        refreshFamily();
    }

    /**
     * True only while a model exists and its owner lookup storage is not yet ready; a missing
     * model reports false.
     */
    public boolean isFamilyLocked() {
        FamilyPlugin familyModel = getFamilyModel();
        return ((familyModel != null) && (!familyModel.getOwnerLookup().isStorageReady()));
    }

    /**
     * Caches are cleared in both cases; with reset set, listeners also get a message whose old and
     * new states are both FamilyState.EMPTY.
     */
    public void notifyFamilyChanged(boolean reset) {
        getFamilyModel().clearCaches();
        if (reset) {
            FamilyState emptyFamilyState = FamilyState.EMPTY;
            MessageBus.getInstance().post(new FamilyModelChangeBusMessage(emptyFamilyState, emptyFamilyState));
        }
    }


    /**
     * Sends the fixed save request and parses data.family from the reply; an unsupported call is
     * logged and mapped to CallNotSupported, bad JSON to Unknown and transport errors to
     * NoConnection.
     */
    public FamilyState saveFamily() throws SapiException {
        try {
            JsonObject requestData = buildFamilyRequest();
            JsonObject saveFamilyResponse = getSapiHandler().query("family", "save", null, null, requestData, "POST");

            // Parsing the JSON response
            return parseFamily(saveFamilyResponse.getJSONObject("data").getJSONObject("family"));
        } catch (NotSupportedCallException e) {
            Logger.errorWithCause(TAG_LOG, FamilyHelper::saveFamilyErrorMessage, e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
    }

    /**
     * Returns the list of PendingInvites related to the current family
     */
    public Vector<FamilyState.PendingInvite> getPendingInvites() {
        // Reads invites from the local model only; no server call is made.
        return getFamilyModel().getInvites().getInvites();
    }


    /**
     * The old snapshot has to be taken before the invites are added so the posted message carries
     * both the previous and the new state.
     */
    public void updatePendingInvites(Vector<FamilyState.PendingInvite> pendingInvites) {
        FamilyState oldFamily = getFamily();
        getFamilyModel().addInvites(pendingInvites);
        MessageBus.getInstance().post(new FamilyModelChangeBusMessage(oldFamily, getFamily()));
    }

    /*
     * Get family members from the local database.
     */
    public Vector<FamilyState.FamilyMember> getMembers() {
        // Reads the members from the owner lookup table rather than from the server.
        return readMembers(getFamilyModel().getOwnerLookup().getTable());
    }

    /**
     * Captures the old state before clearing caches and applying the update, so listeners receive
     * the state as it was before the change.
     */
    public void updateFamily(FamilyState newFamilyState) {
        FamilyState oldFamily = getFamily();
        //clear off the family caches
        notifyFamilyChanged(false);
        FamilyPlugin model = getFamilyModel();
        model.applyUpdate(newFamilyState);
        MessageBus.getInstance().post(new FamilyModelChangeBusMessage(oldFamily, newFamilyState));
    }

    // Reads family member tuples from DB
    protected Vector<FamilyState.FamilyMember> readMembers(Table table) {
        // Returns an empty vector when the cursor is null or empty; on an IOException the error is
        // logged and the members read so far are returned.
        Vector<FamilyState.FamilyMember> members = new Vector<>();

        Cursor2 it = null;
        try {
            table.open();
            it = table.queryAll();
            if (it == null || !it.hasMoreElements()) {
                return members;
            }
            // Presizes the vector from the cursor count once rows are known to exist.
            members = new Vector<>(it.getCount());
            Record rec;
            while (it.hasMoreElements()) {
                rec = it.nextElement();
                FamilyState.FamilyMember member = readMember(rec);
                members.add(member);
            }
        } catch (IOException e) {
            Logger.errorWithCause(TAG_LOG, FamilyHelper::getItemTupleErrorMessage, e);
        } finally {
            // Only the cursor is closed here, and any error while closing it is ignored so it
            // cannot replace the result.
            if (null != it) {
                try {
                    it.close();
                } catch (Exception ignore) {
                }
            }
        }
        return members;
    }

    /**
     * Every exception is logged and swallowed, so callers such as acceptInvite and
     * removeUserAndRefresh continue even when the refresh failed.
     */
    public void refreshFamily() {
        Logger.info(TAG_LOG, FamilyHelper::updatingMembersMessage);
        try {
            FamilyPlugin familyModel = getFamilyModel();
            // A missing model skips the refresh entirely, before any server call is made.
            if (familyModel == null) return;
            FamilyState newFamilyState = fetchFamily();
            FamilyState oldFamilyState = getFamily();
            // When the server family id differs from the stored one, local data is reset first so
            // members of the previous family do not remain next to the new ones.
            if (isFamilyIdChanged(oldFamilyState, newFamilyState))
                getFamilyModel().resetData();
            updateFamily(newFamilyState);
        } catch (Exception ex) {
            Logger.errorWithCause(TAG_LOG, FamilyHelper::updateMembersPicturesErrorMessage, ex);
        }
    }

    /**
     * Reads only the first entry of data.families; an empty or missing list yields the -1
     * placeholder family instead of an exception.
     */
    public FamilyState fetchFamily() throws SapiException {
        // Get the family related data from the server.
        try {
            JsonObject familyResponse = getSapiHandler().query("family", "get", null, null, null, "POST");

            // Parsing the JSON response
            JsonArray families = familyResponse.getJSONObject("data").optJSONArray("families");
            if (families != null && families.length() > 0) {
                return parseFamily((JsonObject) families.get(0));
            }

            //No family exists i.e. the current user is not a member of the family
            return emptyFamily();
        } catch (NotSupportedCallException e) {
            Logger.errorWithCause(TAG_LOG, FamilyHelper::getFamilyErrorMessage, e);
            throw new SapiException.CallNotSupported();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        } catch (JSONException | RuntimeException e) {
            throw new SapiException.Unknown();
        }
    }

    /**
     * Builds a snapshot from three separate local reads: the stored info, the member table and the
     * model's invites.
     */
    public FamilyState getFamily() {
        FamilyState familyState = new FamilyState(getFamilyInfo(), getMembers(), getPendingInvites());
        return familyState;
    }

    public FamilyState.FamilyInfo getFamilyInfo() {
        // Uses the first FamilyInfo from the model's getPendingInvites store; with none stored it
        // returns a new -1 placeholder each time.
        Vector<FamilyState.FamilyInfo> familyInfo = getFamilyModel().getPendingInvites().getAll();
        return (familyInfo.isEmpty()) ? new FamilyState.FamilyInfo(-1, "") : familyInfo.get(0);
    }

    /**
     * Looked up on every call rather than cached, so it reflects whatever family source the task
     * queue holds at the moment; refreshFamily is the only method here that checks it for null.
     */
    protected FamilyPlugin getFamilyModel() {
        return Controller.getInstance().getTaskQueue().getFamilySource();
    }

    /**
     * Return the localized string pointed by the given id.
     */
    public String getLocalizedString(String stringId) {
        return controller.getStorage().getString(stringId);
    }

    /**
     * The message is looked up in storage by the exception's code together with the given prefix,
     * so the same code can map to different text per prefix.
     */
    public String getErrorText(SapiException sapiException, String prefix) {
        String errorCode = sapiException.getCode();
        return controller.getStorage().getErrorMessage(errorCode, prefix);
    }

    /**
     * Sends a GET to the invite link action and returns the string stored under data; a missing or
     * non-string data field becomes Unknown.
     */
    public String fetchInviteLink() throws SapiException {
        try {
            // Request the invite link for the family
            JsonObject inviteLinkResponse = getSapiHandler().query("family/invite", "get-link", null, null, null, "GET");
            Logger.debugWith(TAG_LOG, () -> getInviteLinkLogMessage(inviteLinkResponse));

            // e.g. {"data":"..."},
            return inviteLinkResponse.getString("data");
        } catch (NotSupportedCallException e) {
            Logger.errorWithCause(TAG_LOG, FamilyHelper::getInviteLinkErrorMessage, e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
    }

    public String getJoiningFamilyErrorText(SapiException sapiException) {
        String prefix = "joiningfamily";
        return getErrorText(sapiException, prefix);
    }

    /**
     * Reads the token from the global properties; this helper does not clear or change it.
     */
    public String getPendingInviteToken() {
        return Controller.getGlobalProperties().get(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
    }

    protected ProfileHelper getProfile() {
        return controller.getProfileHelper();
    }

    /**
     * Builds the handler from the controller's configuration and its derived sync configuration on
     * the first use only.
     */
    protected SapiHandler getSapiHandler() {
        if (sapiHandler == null) {
            sapiHandler = new SapiHandler(controller.getConfiguration(), controller.getConfiguration().buildSyncConfig());
        }
        return sapiHandler;
    }

    /**
     * Get the number of family cloud items in the table
     *
     * @return The number of items in the family cloud.
     */
    public int getItemsCount() {
        // An IOException is logged and reported as 0, so callers cannot tell a read failure from
        // an empty table.
        try {
            return getFamilyModel().getTable().count();
        } catch (IOException e) {
            Logger.errorWithCause(TAG_LOG, FamilyHelper::getItemsCountErrorMessage, e);
            return 0;
        }
    }

    /**
     * The returned invites carry the locally stored family id rather than one from the reply, and
     * only those still pending are kept.
     */
    public Vector<FamilyState.PendingInvite> sendInvites(Vector<String> invites) throws SapiException {
        try {
            JsonObject request = buildInviteRequest(invites);
            JsonObject response = getSapiHandler().query("family/invite", "send", null, null, request, "POST");
            Logger.debugWith(TAG_LOG, () -> sendInviteLogMessage(response));
            // Parsing the JSON response
            JsonArray invitesArray = response.getJSONObject("data").getJSONArray("invites");
            return parsePendingInvites(invitesArray, getFamilyId());
        } catch (NotSupportedCallException e) {
            Logger.errorWithCause(TAG_LOG, FamilyHelper::sendInviteErrorMessage, e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
    }

    /**
     * Compares the member tag, which holds the server user id, with the profile's user id; a
     * member without a tag is never the current user.
     */
    public boolean isCurrentUser(FamilyState.FamilyMember member) {
        String userId = member.getTag();
        return userId != null && userId.equals(getProfile().getUserId());
    }

    public boolean isCurrentUserOwner() {
        // Builds a full family snapshot, including the member table read and the invites, although
        // only the member list is used for the owner check.
        return isFamilyMemberOwner(getProfile().getUserId(), getFamily().getMembers());
    }

    /**
     * Order matters: the server accept must succeed before the refresh, and the settings flag is
     * set only when no exception was thrown, because refreshFamily swallows its own errors.
     */
    public void acceptInvite(String token) throws SapiException {
        acceptInviteRequest(token);
        refreshFamily();
        PlatformLocator.getSettings().setFlag(1024);
    }

    protected void acceptInviteRequest(String token) throws SapiException {
        // Build the list of parameters for the request (token is part of the QueryParams and not the payload).
        Vector<String> params = new Vector<>();
        // The token is added to the query string unchanged; no encoding is applied here.
        params.addElement("token=" + token);
        try {
            JsonObject response = getSapiHandler().query("family/invite", "accept", params, null, null, "POST");
            // An error body in an otherwise successful reply is raised as a FamilyException
            // carrying the server's code and message.
            if (SapiError.isErrorResponse(response)) {
                JsonObject errorObject = response.getJSONObject("error");
                throw new FamilyException(errorObject.getString("code"), errorObject.getString("message"));
            }
        } catch (NotSupportedCallException e) {
            Logger.errorWithCause(TAG_LOG, FamilyHelper::acceptInviteErrorMessage, e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
    }

    private static String acceptInviteErrorMessage() {
        return "Server doesn\'t support the SAPI call";
    }

    /**
     * Requests raw bytes so an error body can be detected and converted through SapiError; local
     * data is reset only when the body is not an error.
     */
    public void deleteFamily() throws SapiException {
        try {
            byte[] bytes = getSapiHandler().requestBytes("family", "delete", null, "POST");
            if (SapiError.isErrorBody(bytes)) {
                throw SapiError.fromBytes(bytes).toSapiException();
            }
            getFamilyModel().resetData();
        } catch (NotSupportedCallException e) {
            Logger.errorWithCause(TAG_LOG, FamilyHelper::deleteErrorMessage, e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
    }

    /**
     * deleteFamily already resets on success; this reset runs only if deleteFamily did not throw.
     */
    public void deleteFamilyAndRefresh() throws SapiException {
        deleteFamily();
        getFamilyModel().resetData();
    }

    //remove pending invites of the current family
    public Vector<FamilyState.PendingInvite> removeInvites(Vector<String> invites) throws SapiException {
        try {
            JsonObject request = buildInviteRequest(invites);
            JsonObject response = getSapiHandler().query("family/invite", "remove", null, null, request, "POST");
            Logger.debugWith(TAG_LOG, () -> removeInviteLogMessage(response));
            // Parsing the JSON response
            JsonArray invitesArray = response.getJSONObject("data").getJSONArray("invites");
            return parsePendingInvites(invitesArray, getFamilyId());
        } catch (NotSupportedCallException e) {
            Logger.errorWithCause(TAG_LOG, FamilyHelper::removeInviteErrorMessage, e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
    }

    /**
     * Mirrors deleteFamily with the exit action: an error body becomes the matching SapiException,
     * otherwise local data is reset.
     */
    public void exitFamily() throws SapiException {
        try {
            byte[] bytes = getSapiHandler().requestBytes("family", "exit", null, "POST");
            if (SapiError.isErrorBody(bytes)) {
                throw SapiError.fromBytes(bytes).toSapiException();
            }
            getFamilyModel().resetData();
        } catch (NotSupportedCallException e) {
            Logger.errorWithCause(TAG_LOG, FamilyHelper::exitErrorMessage, e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
    }

    /**
     * The request carries the current local family id; an error reply becomes a FamilyException,
     * and no local state is changed here, so removeUserAndRefresh does the refresh.
     */
    public void removeUser(String userId) throws SapiException {
        try {
            JsonObject requestData = buildRemoveUserRequest(userId);

            JsonObject response = getSapiHandler().query("family/user", "remove", null, null, requestData, "POST");
            if (SapiError.isErrorResponse(response)) {
                JsonObject errorObject = response.getJSONObject("error");
                throw new FamilyException(errorObject.getString("code"), errorObject.getString("message"));
            }
        } catch (NotSupportedCallException e) {
            Logger.errorWithCause(TAG_LOG, FamilyHelper::removeUserErrorMessage, e);
            throw new SapiException.CallNotSupported();
        } catch (JSONException e) {
            throw new SapiException.Unknown();
        } catch (IOException e) {
            throw new SapiException.NoConnection();
        }
    }
}
