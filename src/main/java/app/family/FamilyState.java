/*
 * Holds a family snapshot: its id and name, its members and its pending invites. The member and
 * invite vectors are kept and returned by reference, not copied. getAllEntries flattens members
 * and then invites into one list of FamilyListEntry. Each entry tags itself with a type code (0
 * member, 1 invite, 2 placeholder) so a list can tell rows apart. Invites compare by user name and
 * status, and members compare by user id.
 */
package app.family;

import app.collection.NamedItem;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.DateUtil;

import java.util.HashMap;
import java.util.Objects;
import java.util.Vector;

public class FamilyState {

    /**
     * Sentinel with id -1, an empty name and no members or invites, so hasNoMembers is true for
     * it.
     */
    public final static FamilyState EMPTY = new FamilyState(new FamilyInfo(-1, ""),
            new Vector<FamilyMember>(), new Vector<PendingInvite>());

    Vector<FamilyMember> members;

    Vector<PendingInvite> invites;

    FamilyInfo info;

    public FamilyState(FamilyInfo familyInfo, Vector<FamilyMember> familyMembers, Vector<PendingInvite> pendingInvites) {
        info = familyInfo;
        members = familyMembers;
        invites = pendingInvites;
    }

    public Vector<FamilyListEntry> getAllEntries() {
        Vector<FamilyListEntry> entries = new Vector<FamilyListEntry>();
        Vector<FamilyMember> members = getMembers();
        Vector<PendingInvite> invites = getInvites();
        // Members come first and invites after, so the list holds all type 0 entries followed by
        // all type 1 entries. No placeholder is added here.
        entries.addAll(members);
        entries.addAll(invites);
        return entries;
    }

    public FamilyInfo getInfo() {
        return info;
    }

    public Vector<PendingInvite> getInvites() {
        return invites;
    }

    public Vector<FamilyMember> getMembers() {
        return members;
    }

    public boolean hasNoMembers() {
        return getMembers().size() == 0;
    }

    public static class FamilyInfo {

        long id;
        String name;

        public FamilyInfo(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public interface FamilyListEntry {
        int getEntryType();
    }

    public static class FamilyPlaceholder implements FamilyListEntry {

        @Override
        public int getEntryType() {
            return 2;
        }
    }

    public static class PendingInvite implements FamilyListEntry {
        /**
         * Maps only the status code "P" to a resource key. Any other status makes get return null,
         * which is then passed on to getQuantityString.
         */
        private static HashMap<String, String> STATUS_LABELS = buildStatusLabels();

        String userName;
        String status;

        long sentTime;

        private long expiration;

        public PendingInvite(String userName, String status, long sentTime, long expiration) {
            this.userName = userName;
            this.status = status;
            this.sentTime = sentTime;
            this.expiration = expiration;
        }

        private static HashMap<String, String> buildStatusLabels() {
            HashMap<String, String> visibility = new HashMap<String, String>();
            visibility.put("P", "family_invite_pending");
            return visibility;
        }

        @Override
        public int getEntryType() {
            return 1;
        }

        public String getUserName() {
            return userName;
        }

        public long getSentTime() {
            return sentTime;
        }

        public long getExpiration() {
            return expiration;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            PendingInvite inviteDetails = (PendingInvite) o;

            // Equality uses only userName and status, matching hashCode below; sentTime and
            // expiration are ignored. A null userName or status throws NullPointerException here.
            if (!userName.equals(inviteDetails.userName))
                return false;
            return status.equals(inviteDetails.status);
        }

        public String getStatus() {
            return status;
        }

        public String getStatusLabel() {
            // The int cast truncates the fractional day count, and Math.max keeps it at 0 or more.
            // That count picks the plural form of the status label.
            int days = Math.max((int) DateUtil.fractionDaysBetween(System.currentTimeMillis(), sentTime), 0);
            return Controller.getInstance().getStorage().getQuantityString(STATUS_LABELS.get(status), days);
        }

        @Override
        public int hashCode() {
            int result = userName.hashCode();
            result = 31 * result + status.hashCode();
            return result;
        }
    }

    public static class FamilyMember extends NamedItem implements FamilyListEntry {

        private String userId;

        /**
         * userId is not set here. It stays null until setUserId is called, and equals and hashCode
         * depend on it.
         */
        public FamilyMember(long id, String name) {
            super(name, id);
        }

        @Override
        public int getEntryType() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            FamilyMember that = (FamilyMember) o;

            // Members are equal when their user ids match, whatever their names or numeric ids.
            // This throws NullPointerException if this member's userId was never set.
            return userId.equals(that.userId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(userId);
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

    }
}
