/*
 * Reads metadata carried as query parameters of a media entity's global persistent ID and turns
 * their short codes into display names. The three name getters each rebuild a URL from the ID
 * through getUrl, read one parameter ("bt", "gt" or "st") and map it through GenerationType or
 * SelectionType. An ID the URL class rejects is read again under a dummy scheme so its query part
 * can still be parsed. The wrapped entity is the only state, and nothing is cached between calls.
 */
package com.altarel.IMP.eventtracker.realtimes;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.util.URL;

public class RTEventTrackerWrapper
{
    private MediaEntity mediaEntity;

    public RTEventTrackerWrapper(MediaEntity mediaEntity)
    {
        this.mediaEntity = mediaEntity;
    }

    /**
     * A missing parameter reaches fromShortName as null, which matches no constant and so yields
     * OTHER.
     */
    private GenerationType getGenerationType(String param)
    {
        String genTypeString = getUrl().getQueryParam(param);
        return GenerationType.fromShortName(genTypeString);
    }

    private URL getUrl()
    {
        URL url;

        try {
            url = new URL(mediaEntity.getGlobalPersistentID());
        } catch (IllegalArgumentException e) {
            url = new URL("dummy://" + mediaEntity.getGlobalPersistentID());
        }

        return url;
    }

    /**
     * Each constant pairs the code used in the ID's query (e.g. "evnt"), a display name ("Event")
     * and a lowercase group type name ("event"). Lookups call equals on the constant's own string,
     * so null input never throws and falls through to OTHER.
     */
    public static enum GenerationType
    {
        ADHOC("adhc", "Ad_Hoc", "adhoc"),
        CURATED("bpht", "Curated_Best_Photo", "curated"),
        EVENT("evnt", "Event", "event"),
        ALBUM("albm", "Album", "album"),
        SAVED("save", "Saved", "saved"),
        FOLDER("fldr", "Folder", "folder"),
        TRIP("trip", "Trip", "trip"),
        OTHER("othr", "Other", "other");

        private String mShortName;
        private String mFullName;
        private String mOriginalGroupTypeName;

        GenerationType(String shortName, String fullName, String originalGroupTypeName)
        {
            mShortName = shortName;
            mFullName = fullName;
            mOriginalGroupTypeName = originalGroupTypeName;
        }

        public String getFullName()
        {
            return mFullName;
        }

        public static GenerationType fromShortName(String shortName)
        {
            // Unknown codes, null and OTHER's own code "othr" all end in the final branch, so
            // OTHER is the fallback for anything unrecognized.
            if (ADHOC.getShortName().equals(shortName))
                return ADHOC;
            else if (CURATED.getShortName().equals(shortName))
                return CURATED;
            else if (EVENT.getShortName().equals(shortName))
                return EVENT;
            else if (ALBUM.getShortName().equals(shortName))
                return ALBUM;
            else if (SAVED.getShortName().equals(shortName))
                return SAVED;
            else if (TRIP.getShortName().equals(shortName))
                return TRIP;
            else if (FOLDER.getShortName().equals(shortName))
                return FOLDER;
            else
                return OTHER;
        }

        public String getShortName()
        {
            return mShortName;
        }

        public String getGroupTypeName()
        {
            return mOriginalGroupTypeName;
        }

        /**
         * Matching is exact and case-sensitive: "trip" gives TRIP, while "Trip", null or any other
         * string gives OTHER.
         */
        public static GenerationType fromGroupTypeName(String originalGroupTypeName)
        {
            if (ADHOC.getGroupTypeName().equals(originalGroupTypeName))
                return ADHOC;
            else if (CURATED.getGroupTypeName().equals(originalGroupTypeName))
                return CURATED;
            else if (EVENT.getGroupTypeName().equals(originalGroupTypeName))
                return EVENT;
            else if (ALBUM.getGroupTypeName().equals(originalGroupTypeName))
                return ALBUM;
            else if (SAVED.getGroupTypeName().equals(originalGroupTypeName))
                return SAVED;
            else if (TRIP.getGroupTypeName().equals(originalGroupTypeName))
                return TRIP;
            else if (FOLDER.getGroupTypeName().equals(originalGroupTypeName))
                return FOLDER;
            else
                return OTHER;
        }
    }

    /**
     * Only "a" and "u" are recognized by fromShortName; UNKNOWN's own code "un", null and any
     * other string all give UNKNOWN.
     */
    public static enum SelectionType
    {
        AUTO("a", "Auto"),
        USER("u", "User"),
        UNKNOWN("un", "Unknown");

        private String mShortName;
        private String mFullName;

        SelectionType(String shortName, String fullName)
        {
            mShortName = shortName;
            mFullName = fullName;
        }

        public String getFullName()
        {
            return mFullName;
        }

        public static SelectionType fromShortName(String shortName)
        {
            if (AUTO.getShortName().equals(shortName))
                return AUTO;
            if (USER.getShortName().equals(shortName))
                return USER;

            return UNKNOWN;
        }

        public String getShortName()
        {
            return mShortName;
        }
    }

    /**
     * Unlike the other getters, this returns null when "bt" is absent; a present but unknown code
     * still gives "Other".
     */
    public String getTypeName()
    {
        String baseTypeString = getUrl().getQueryParam("bt");
        return baseTypeString != null ? GenerationType.fromShortName(baseTypeString).getFullName() : null;
    }

    /**
     * Never null: with no "gt" parameter the result is "Other".
     */
    public String getGenerationName()
    {
        GenerationType genTypeType = getGenerationType("gt");
        return genTypeType.getFullName();
    }

    /**
     * Never null: with no "st" parameter the result is "Unknown".
     */
    public String getSelectionName()
    {
        String selTypeString = getUrl().getQueryParam("st");
        SelectionType selTypeType = SelectionType.fromShortName(selTypeString);
        return selTypeType.getFullName();
    }

    public String getGlobalPersistentId(){ return mediaEntity.getGlobalPersistentID(); }
}
