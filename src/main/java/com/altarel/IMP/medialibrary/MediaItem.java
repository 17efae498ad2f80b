/*
 * Models one photo, video or audio entry of the media library as typed property values kept by
 * MediaEntity, with static MediaProperty keys naming each column. Items arrive from the SDK
 * through fromProxy and go back out through toMediaItemProxy; both convert duration between
 * milliseconds and seconds and carry curation scores, a signature and an opaque payload. Curation
 * values are read back only once flag 0x1000 is set, which fromProxy and applyCuration do. Device
 * methods find the copy of an item on a device by type mask and fetch its asset URL
 * asynchronously, reporting through ResultCallback. Before saving, prepareForSave builds a search
 * tag from the title, location name and release date.
 */
package com.altarel.IMP.medialibrary;

import android.content.res.Resources;
import android.net.Uri;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.GenericRemoteDevice;
import com.altarel.IMP.device.VerizonDevice;
import com.altarel.IMP.scanner.MediaItemFactory;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Signature;
import com.altarel.realtimes.sdksupport.CurationInfoProxy;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.MediaTypeProxy;
import com.altarel.realtimes.sdksupport.SignatureProxy;
import com.altarel.realtimes.sdksupport.VideoSegmentScoreProxy;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import app.resources.ResourceIds2;

import app.media4.AppConfigHolder;
import app.media4.DateFormatCache;
import app.media4.DeviceManager;
import app.media4.DisplayUtils;
import app.media4.RtLog2;
import app.media4.ScoredItem;
import app.media4.SignatureCache;
import app.media4.UrlDecoder;

public class MediaItem extends MediaEntity {
    /**
     * Each constant pairs a stored name with a long mask. Many columns share the mask 0x1, while
     * the others each use a distinct single bit; values above 0x7FFFFFFF are written with the L
     * suffix so they stay positive longs.
     */
    public static final MediaProperty externalMediaId = new MediaProperty("EXTERNALMEDIAID", 0x1);
    public static final MediaProperty storageType = new MediaProperty("STORAGETYPE", 0x1);
    public static final MediaProperty dateTaken = new MediaProperty("DATETAKEN", 0x1);
    public static final MediaProperty latitude = new MediaProperty("LATITUDE", 0x400000000L);
    public static final MediaProperty longitude = new MediaProperty("LONGITUDE", 0x800000000L);

    public static final MediaProperty containerFileType = new MediaProperty("CONTAINERFILETYPE", 0x20000000);
    public static final MediaProperty mediaType = new MediaProperty("MEDIATYPE", 0x2000);

    public static final MediaProperty fileName = new MediaProperty("FILENAME", 0x200000);
    public static final MediaProperty fileSize = new MediaProperty("FILESIZE", 0x400000);

    public static final MediaProperty localFileLocation = new MediaProperty("LOCALFILELOCATION", 0x800000);
    public static final MediaProperty localFileOrigin = new MediaProperty("LOCALFILEORIGIN", 0x1000000);
    public static final MediaProperty assetSource = new MediaProperty("ASSETSOURCE", 0x100000);
    public static final MediaProperty sharedMaster = new MediaProperty("SHAREDMASTER", 0x2000000);

    public static final MediaProperty sharpness = new MediaProperty("SHARPNESS", 0x1);
    public static final MediaProperty vivacity = new MediaProperty("VIVACITY", 0x1);
    public static final MediaProperty faces = new MediaProperty("FACES", 0x1);
    public static final MediaProperty curationVersion = new MediaProperty("CURATIONVERSION", 0x1);

    public static final MediaProperty orientation = new MediaProperty("ORIENTATION", 0x1);

    public static final MediaProperty videoWidth = new MediaProperty("VIDEOWIDTH", 0x40000000);
    public static final MediaProperty videoHeight = new MediaProperty("VIDEOHEIGHT", 0x80000000L);
    public static final MediaProperty videoFrameRate = new MediaProperty("VIDEOFRAMERATE", 0x1);

    public static final MediaProperty audioProfile = new MediaProperty("AUDIOPROFILE", 0x1);
    public static final MediaProperty audioProfileLevel = new MediaProperty("AUDIOPROFILELEVEL", 0x1);
    public static final MediaProperty audioChannelCount = new MediaProperty("AUDIOCHANNELCOUNT", 0x1);
    public static final MediaProperty audioSampleRate = new MediaProperty("AUDIOSAMPLERATE", 0x1);
    public static final MediaProperty audioSampleFormat = new MediaProperty("AUDIOSAMPLEFORMAT", 0x1);

    public static final MediaProperty videoProfile = new MediaProperty("VIDEOPROFILE", 0x1);
    public static final MediaProperty videoProfileLevel = new MediaProperty("VIDEOPROFILELEVEL", 0x1);
    public static final MediaProperty videoBitrate = new MediaProperty("VIDEOBITRATE", 0x1);
    public static final MediaProperty videoBFrameLevel = new MediaProperty("VIDEOBFRAMELEVEL", 0x1);
    public static final MediaProperty videoCodecs = new MediaProperty("VIDEOCODECS", 0x1);

    public static final MediaProperty containerBitrate = new MediaProperty("CONTAINERBITRATE", 0x1);
    public static final MediaProperty audioCodecs = new MediaProperty("AUDIOCODECS", 0x1);
    public static final MediaProperty audioBitrate = new MediaProperty("AUDIOBITRATE", 0x1);
    public static final MediaProperty playbackDuration = new MediaProperty("PLAYBACKDURATION", 0x4000);
    public static final MediaProperty assetUrl = new MediaProperty("ASSETURL", 0x80000);
    public static final MediaProperty artworkUrl = new MediaProperty("ARTWORKURL", 0x8000);

    public static final MediaProperty artist = new MediaProperty("ARTIST", 0x10000);
    public static final MediaProperty artistId = new MediaProperty("ARTIST_ID", 0x20000);
    public static final MediaProperty artistArtworkUrl = new MediaProperty("ARTISTARTWORKURL", 0x40000);

    public static final MediaProperty playCount = new MediaProperty("PLAYCOUNT", 0x4000000);
    public static final MediaProperty lastPlayedDate = new MediaProperty("LASTPLAYEDDATE", 0x8000000);
    public static final MediaProperty lastPlayedPosition = new MediaProperty("LASTPLAYEDPOSITION", 0x10000000);

    public static final MediaProperty lastItemSharedFromDate = new MediaProperty("LASTITEMSHAREDFROMDATE", 0x100000000L);
    public static final MediaProperty lastItemSharedToDate = new MediaProperty("LASTSITEMHAREDTODATE", 0x200000000L);

    public static final MediaProperty groupNames = new MediaProperty("GROUPNAMES", 0x1);
    public static final MediaProperty groupPersonIds = new MediaProperty("GROUPPERSIDS", 0x1);
    public static final MediaProperty groupIds = new MediaProperty("GROUPIDS", 0x1);

    // Further columns of the media item table.
    public static final MediaProperty albumTitle = new MediaProperty("ALBUMTITLE", 0x1);
    public static final MediaProperty streamUrl = new MediaProperty("STREAMURL", 0x1);
    public static final MediaProperty genre = new MediaProperty("GENRE", 0x1);
    public static final MediaProperty mimeType = new MediaProperty("MIMETYPE", 0x1);
    public static final MediaProperty mediaSubtype = new MediaProperty("MEDIASUBTYPE", 0x1);
    public static final MediaProperty bookmarkPosition = new MediaProperty("BOOKMARKPOSITION", 0x1);
    public static final MediaProperty trackNumber = new MediaProperty("TRACKNUMBER", 0x1);
    public static final MediaProperty discNumber = new MediaProperty("DISCNUMBER", 0x1);
    public static final MediaProperty containerFormat = new MediaProperty("CONTAINERFORMAT", 0x1);
    public static final MediaProperty skipCount = new MediaProperty("SKIPCOUNT", 0x1);
    public static final MediaProperty userRating = new MediaProperty("USERRATING", 0x1);
    public static final MediaProperty rotation = new MediaProperty("ROTATION", 0x1);
    public static final MediaProperty availability = new MediaProperty("AVAILABILITY", 0x1);
    public static final MediaProperty syncState = new MediaProperty("SYNCSTATE", 0x1);
    public static final MediaProperty downloadState = new MediaProperty("DOWNLOADSTATE", 0x1);
    public static final MediaProperty transcodeState = new MediaProperty("TRANSCODESTATE", 0x1);
    public static final MediaProperty visibility = new MediaProperty("VISIBILITY", 0x1);
    public static final MediaProperty sharedToIds = new MediaProperty("SHAREDTOIDS", 0x1);
    public static final MediaProperty sharedFromIds = new MediaProperty("SHAREDFROMIDS", 0x1);

    /**
     * Shared by all instances; used only to seed a placeholder sharpness for photos that are not
     * curated.
     */
    private static Random random = new Random();
    /**
     * Filled once in a static block with exactly four properties.
     */
    private static HashSet<MediaProperty> changeTriggerProperties;
    /**
     * Parent aggregate this item belongs to, if any; updatePropertyChanges forwards each change to
     * it.
     */
    private VirtualMediaItem virtualItem = null;
    private boolean updatesEnabled = false;
    private boolean external = false;
    private List<String> groupPersonIdList = null;
    /**
     * In-memory copy of the curation signature; getSignature loads it lazily from SignatureCache
     * when it is null.
     */
    private Signature signature = null;
    /**
     * Opaque SDK data taken from the proxy in fromProxy and handed back unchanged in
     * toMediaItemProxy.
     */
    private Serializable payload;
    private long sequence = 0;
    private static ArrayList<MediaProperty> displayProperties;

    /**
     * Receives the item that was resolved, a result carrying a URL (null when the call failed) and
     * the failure, if any.
     */
    public interface ResultCallback {
        public void onResult(MediaItem item, ItemResult result, Exception ex);
    }

    public MediaItem(long persistentID, boolean stage, PropertyMap valuesToLoad, @NonNull PropertySet source) {
        super(persistentID, stage, valuesToLoad, source);
    }

    /**
     * Empty item whose properties are filled in by setters, as fromProxy does.
     */
    public MediaItem() {
    }

    /**
     * The field is assigned before the cache write, so getSignature still returns the value in
     * this session when saving fails; the failure is only logged and never rethrown.
     */
    private void saveSignature(Signature signature) {
        this.signature = signature;
        try {
            SignatureCache.getInstance().save(this, signature);
        } catch (Exception ex) {
            RtLog2.errorWithCause("RP-PhotoCuration", "There was a problem with saving the signature", ex);
        }
    }

    private void setSharpness(float value) {
        setValueForFloatProperty(sharpness, value);
    }

    private void setVivacity(float value) {
        setValueForFloatProperty(vivacity, value);
    }

    private void setCurationVersion(String value) {
        setValueForStringProperty(curationVersion, value);
    }

    /**
     * Builds a library item from an SDK proxy and returns null when the asset URI is missing or
     * cannot be parsed, or when the factory cannot build a file-based item. The persistent ID and
     * the global persistent ID get the same "ext" URL, which toMediaItemProxy later strips back to
     * its path.
     */
    public static MediaItem fromProxy(MediaItemProxy proxy) {
        URL assetUrl = toUrl(proxy.getAssetUri());
        if (assetUrl == null) {
            return null;
        }

        URL artworkUrl = toUrl(proxy.getThumbnailUri());
        MediaItem item = new MediaItem();

        String externalPersistentID = new URL("ext", assetUrl.getScheme(), proxy.getIdentifier()).toString();
        item.setPersistentID(externalPersistentID);

        // A width of zero is treated as "unknown", so neither dimension is written in that case.
        if (proxy.getWidth() != 0) {
            item.setVideoWidth(proxy.getWidth());
            item.setVideoHeight(proxy.getHeight());
        }

        // The asset URL scheme picks one of three branches: "content" URLs are stored directly,
        // any other non-"file" scheme is handed to the app config, and "file" URLs are rebuilt
        // from the local path by MediaItemFactory.
        boolean isNative = assetUrl.getScheme().equals("file");
        if ("content".equals(assetUrl.getScheme())) {
            item.setAssetUrl(assetUrl);
            item.setArtworkURL(artworkUrl);

            if (proxy.getMediaType().getValue() == MediaType.PHOTO) {
                // 65536 is 0x10000, the bit isPhoto tests; the video value 32768 is 0x8000, which
                // falls inside the 0xff00 range that isVideo tests.
                item.setMediaType(65536);
            } else if (proxy.getMediaType().getValue() == MediaType.VIDEO) {
                item.setMediaType(32768);
            }

        } else if (!isNative) {
            AppConfigHolder.getAppConfig().configureItem(item, assetUrl, artworkUrl);

            if (proxy.getMediaType().getValue() == MediaType.PHOTO) {
                item.setMediaType(65536);
            } else if (proxy.getMediaType().getValue() == MediaType.VIDEO) {
                item.setMediaType(32768);
            }

        } else {
            // Replaces the item created above with one built from the file path. Media type is not
            // set in this branch, so it comes from the factory.
            item = MediaItemFactory.createItemWithGpid(assetUrl.getPath(), null, externalPersistentID);
            if (item == null) {
                return null;
            }
        }

        item.setGlobalPersistentID(externalPersistentID);
        item.setTitle(proxy.getTitle());
        item.setReleaseDate(proxy.getCreationDate());

        // The proxy gives milliseconds and the item stores seconds, e.g. 2500 becomes 2.5;
        // toMediaItemProxy multiplies by 1000 on the way back.
        item.setPlaybackDuration(proxy.getDuration() / 1000.0);

        if (proxy.getMediaType().getValue() == MediaType.PHOTO) {
            // Curation values are copied only for photos. Setting flag 0x1000 last marks the item
            // as curated, and that flag is what unlocks getVivacity, getFaces and getSignature.
            if (proxy.getCurationInfo() != null) {
                CurationInfoProxy curationInfo = proxy.getCurationInfo();

                item.setVivacity(curationInfo.getScore());
                item.setSharpness(curationInfo.getSharpness());
                item.setFaces(curationInfo.getFacesScore());

                item.saveSignature(Signature.fromProxy(curationInfo.getSignature()));
                item.setCurationVersion(curationInfo.getVersion());
                item.setFlags(item.getFlags() | 0x1000);
            }
        }
        item.payload = proxy.getCustomData();
        return item;
    }

    /**
     * Returns null for a null URI or when URL rejects the text with IllegalArgumentException; in
     * the second case the failure is logged.
     */
    private static URL toUrl(Uri uri) {
        if (uri == null) {
            return null;
        }

        URL url = null;
        try {
            url = new URL(uri.toString().replace("file:///", "file://localhost/"));
        } catch (IllegalArgumentException e) {
            RtLog2.error("RP-MediaLibrary", "SDK media item assetUri cannot be parsed to URL: " + uri.toString());
        }
        return url;
    }

    private void setFaces(float value) {
        setValueForFloatProperty(faces, value);
    }

    protected void setVirtualItem(VirtualMediaItem item) {
        this.virtualItem = item;
    }
    public int getLocalFileOrigin() {
        return getValueForIntProperty(localFileOrigin);
    }
    /**
     * Returns this item only when it has a device whose type shares a bit with 0x8403, and null
     * otherwise, including when there is no device.
     */
    public MediaItem withDeviceMatch() {
        Device device = getDevice();
        if (device == null || (device.getType() & 0x8403) == 0) {
            return null;
        }
        else {
            return this;
        }
    }

    public void setAssetUrl(URL value) {
        setValueForURLProperty(assetUrl, value);
    }

    public Location getLocation() {
        return new Location(this);
    }

    /**
     * The value is written only when doNotMoveBackDate returns non-null for it and the dateTaken
     * property.
     */
    public void setDateTaken(Date value) {
        MediaProperty property = dateTaken;

        if (null != doNotMoveBackDate(value, property)) {
            setValueForDateProperty(property, value);
        }
    }

    public double getLongitude() {
        return getValueForDoubleProperty(longitude);
    }

    public MediaItem (PropertyMap values, boolean stage) {
        super(values, stage);
    }

    public void setGroupPersonIdList(List<String> groupPersonIdList) {
        this.groupPersonIdList = groupPersonIdList;
    }

    public int getMediaType() {
        return getValueForIntProperty(mediaType);
    }
    /**
     * Throws IllegalArgumentException for non-photos. The scored item's fields map as follows:
     * score to sharpness, threshold to vivacity, weight to faces and label to curation version.
     * Flag 0x20000 is added only when the scored item is enabled, while 0x1000 (curated) is always
     * added, so the getters that check isCurated then return these values.
     */
    public void applyCuration(ScoredItem scoredItem) {
        if (!isPhoto()) throw new IllegalArgumentException();
        int flag = getFlags();
        if (scoredItem.isEnabled()) {
            flag |= 0x20000;
        }
        flag |= 0x1000;
        setFlags(flag);

        setSharpness(scoredItem.getScore());
        setVivacity(scoredItem.getThreshold());

        setFaces(scoredItem.getWeight());
        saveSignature(scoredItem.getSignature());
        setCurationVersion(scoredItem.getLabel());
    }

    public int getOrientation() {
        return getValueForIntProperty(orientation);
    }

    protected void setUpdatesEnabled(boolean updatesEnabled) {
        this.updatesEnabled = updatesEnabled;
    }

    public URL getArtistArtworkUrl() {
        return getValueForURLProperty(artistArtworkUrl);
    }

    /**
     * Converts a library URL into an Android Uri, or returns null for null input. "vzw" and
     * "gendev" URLs are first rewritten by their device classes; a resulting "content" URL is
     * parsed from its spec as is, and any other URL is passed through UrlDecoder before parsing.
     */
    public Uri toUri(URL url) {
        if (url != null) {
            if ("vzw".equals(url.getScheme())) {
                url = VerizonDevice.toDeviceUrl(url);
            } else if ("gendev".equals(url.getScheme())) {
                url = GenericRemoteDevice.encodeRemoteUrl(url);
            }

            if ("content".equals(url.getScheme())) {
                return Uri.parse(url.getSpec());

            } else {
                return Uri.parse(UrlDecoder.decode(url.toString()));
            }
        } else {
            return null;
        }
    }

    public void setLatitude(double value) {
        setValueForDoubleProperty(latitude, value);
    }

    public void setAudioBitrate(int value) {
        setValueForIntProperty(audioBitrate, value);
    }

    public void setArtist(String value) {
        setValueForStringProperty(artist, value);
    }

    public String getAssetSource() {
        return getValueForStringProperty(assetSource);
    }

    public void setLongitude(double value) {
        setValueForDoubleProperty(longitude, value);
    }

    public void setAudioCodecs(int value) {
        setValueForIntProperty(audioCodecs, value);
    }

    public void setAssetSource(String value) {
        RtLog2.verbose("RP-MediaLibrary", "setAssetSource: " + value);
        setValueForStringProperty(assetSource, value);
    }

    public URL getAssetUrl() {
        return getValueForURLProperty(assetUrl);
    }

    public void setPlaybackDuration(double value) {
        setValueForDoubleProperty(playbackDuration, value);
    }

    public void setAudioProfile(int value) {
        setValueForIntProperty(audioProfile, value);
    }

    public int getAudioBitrate() {
        return getValueForIntProperty(audioBitrate);
    }

    public void setContainerFileType(int value) {
        setValueForIntProperty(containerFileType, value);
    }

    public void setFileName(String value) {
        RtLog2.verbose("RP-MediaLibrary", "setFileName: " + value);
        setValueForStringProperty(fileName, value);
    }

    public int getAudioCodecs() {
        return getValueForIntProperty(audioCodecs);
    }

    public VirtualMediaItem getVirtualItem() {
        return this.virtualItem;
    }

    public void setLocalFileLocation(int value) {
        setValueForIntProperty(localFileLocation, value);
    }

    public int getPlayCount() {
        return getValueForIntProperty(playCount);
    }

    public void setArtistId(String value) {
        setValueForStringProperty(artistId, value);
    }

    public double getPlaybackDuration() {
        return getValueForDoubleProperty(playbackDuration);
    }

    public void setLocalFileOrigin(int value) {
        RtLog2.verbose("RP-MediaLibrary", "setLocalFileOrigin: " + value);
        setValueForIntProperty(localFileOrigin, value);
    }

    @Override
    public ShareEvent createNewShareByMeEvent() {
        return new ShareToGroupEvent();
    }

    @Override
    public ShareEvent createNewShareToMeEvent() {
        return new ShareFromGroupEvent();
    }

    /**
     * Throws for non-photos. For an item that is neither curated nor holding a sharpness value, a
     * placeholder in [-0.1, 0.1) is generated and stored, so later calls return that same number;
     * e.g. nextFloat() = 0.75 gives 0.75*0.2 - 0.1 = 0.05.
     */
    public float getSharpness() {
        if (!isPhoto()) throw new IllegalArgumentException();
        if (!isCurated() && !hasValueForProperty(sharpness)) {
            // Pick something between -0.1f and 0.1f
            float v = random.nextFloat()*0.2f - 0.1f;
            setValueForFloatProperty(sharpness, v);
            return v;
        } else {
            return getValueForFloatProperty(sharpness);
        }
    }

    public void setLocationCity(String value) {
        setValueForStringProperty(PROPERTY_LOCATION_CITY, value);
    }

    /**
     * Throws for non-photos and returns null when the item is not curated. A cache load failure is
     * logged and yields null while the field stays null, so the next call tries the cache again.
     */
    public Signature getSignature() {
        if (!isPhoto()) throw new IllegalArgumentException();
        if (isCurated()) {
            try {
                if (this.signature == null) {
                    this.signature = SignatureCache.getInstance().load(this);
                }
            } catch (Exception ex) {
                RtLog2.errorWithCause("RP-PhotoCuration", "Failed to retreive photo signature! ", ex);
                return null;
            }
            return this.signature;
        } else {
            return null;
        }
    }

    protected boolean isUpdatesEnabled() {
        return updatesEnabled;
    }

    /**
     * Throws for non-photos; an item that is not curated reads as 0 whatever is stored.
     */
    public float getVivacity() {
        if (!isPhoto()) throw new IllegalArgumentException();
        if (isCurated()) {
            return getValueForFloatProperty(vivacity);
        }
        return 0f;
    }

    /**
     * Bits per second from file size and duration, with the duration truncated to whole seconds;
     * e.g. 1,000,000 bytes over 10.7 s gives 8,000,000 / 10 = 800,000. Any duration under one
     * second truncates to 0 and returns 0 instead of dividing.
     */
    public long getBitrate() {
        long bitrate = 8 * getFileSize();
        long duration = (long)getPlaybackDuration();
        return duration == 0 ? 0 : bitrate/duration;
    }

    public int getVideoBitrate() {
        return getValueForIntProperty(videoBitrate);
    }

    public void setMediaType(int value) {
        setValueForIntProperty(mediaType, value);
    }

    static {
        // The initial capacity 4 matches the four properties added below.
        changeTriggerProperties = new HashSet<>(4);


        changeTriggerProperties.add(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE);
        changeTriggerProperties.add(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE);
        changeTriggerProperties.add(MediaItem.playCount);
        changeTriggerProperties.add(MediaEntity.PROPERTY_TITLE_NORMALIZED);
    }

    /**
     * Builds the search tag only when the normalized-title property is null or empty. Each present
     * part (title, location name, release date in the device's long date format) is prefixed with
     * a space, so the tag reads " <title> <location> <date>". When every part is missing the tag
     * stays empty, so the next call tries again.
     */
    protected final void generateSearchTag() {
        MediaProperty property = MediaEntity.PROPERTY_TITLE_NORMALIZED;
        String searchField = getValueForStringProperty(property);
        if (searchField == null || searchField.isEmpty()) {
            String normalizedTitle = IMPUtil.normalizeForSearch(this.getTitle());
            String normalizedLocationName = IMPUtil.normalizeForSearch(this.getLocationName());

            StringBuilder sb = new StringBuilder();
            if (normalizedTitle != null && !normalizedTitle.isEmpty()) {
                sb.append(' ');
                sb.append(normalizedTitle);
            }
            if (normalizedLocationName != null && !normalizedLocationName.isEmpty()) {
                sb.append(' ');
                sb.append(normalizedLocationName);
            }

            Date releaseDate = getReleaseDate();
            if (releaseDate != null) {
                // The date text depends on the application context's locale, so the same date can
                // produce different tags on differently configured devices.
                java.text.DateFormat format = DateFormat.getLongDateFormat(ApplicationState.getInstance().getApplicationContext());
                sb.append(' ');
                sb.append(IMPUtil.normalizeForSearch(format.format(releaseDate)));
            }

            setValueForStringProperty(property, sb.toString());
        }
    }

    public URL getArtworkURL() {
        return getValueForURLProperty(artworkUrl);
    }

    /**
     * Returns "title + date" or "title" through the format resources when the title has a visible
     * character, otherwise just the formatted release date, which is "" when there is no date.
     */
    @Override
    public String getAugmentedTitle() {
        // compute version component date
        String versionDate = "";
        String versionName = "";
        Date releaseDate = getReleaseDate();
        if (null != releaseDate) {
            versionDate = DateFormatCache.getInstance().getDateTimeLongFormat().format(releaseDate);
        }

        String itemTitle = getTitle();
        boolean hasTitle = false;

        // Only plain spaces and non-breaking spaces count as blank; any other character, including
        // a tab, counts as a title. getTitle already maps null to "", so an all-blank or empty
        // title falls through to the date.
        if (null != itemTitle) {
            for (int i = 0, len = itemTitle.length(); i < len; i++) {
                char c = itemTitle.charAt(i);
                if (' ' != c && '\u00A0' != c) {
                    hasTitle = true;
                    break;
                }
            }
        }

        if (hasTitle) {
            Resources resources = ApplicationState.getInstance().getResources();

            if (DisplayUtils.isNotEmpty(versionDate)) {
                versionName = String.format(resources.getString(ResourceIds2.titleWithDateFormat),itemTitle, versionDate);
            }else {
                versionName = String.format(resources.getString(ResourceIds2.titleFormat),itemTitle);
            }

        } else {
            versionName = versionDate;
        }

        return versionName;
    }

    /**
     * The inherited date is used only as a null guard; otherwise the later of last-played date and
     * manual insertion date wins. With no play date the manual insertion date is returned, which
     * is null for auto-uploaded items. With a play date and no manual date, the play date is
     * returned. When the play date is not after the manual date, the manual date is returned.
     */
    @Override
    public Date getLastModificationDate() {
        Date insertionDate = super.getLastModificationDate();

        if (insertionDate == null) {
            return null;
        }

        Date playDate = getLastPlayedDate();
        Date manualInsertionDate = getLibraryManualInsertionDate();

        if (playDate == null || manualInsertionDate != null && !playDate.after(manualInsertionDate)) {
            return manualInsertionDate;
        } else {
            return playDate;
        }
    }

    public Date getLastPlayedDate() {
        return getValueForDateProperty(lastPlayedDate);
    }

    /**
     * Flag bit 8 (isAutoUploaded) splits the insertion date: exactly one of this and
     * getLibraryManualInsertionDate returns it and the other returns null.
     */
    public Date getLibraryAutoInsertionDate() {
        return isAutoUploaded() ? getLibraryInsertionDate() : null;
    }

    public Date getLibraryManualInsertionDate() {
        return !isAutoUploaded() ? getLibraryInsertionDate() : null;
    }

    static
    {
        // Fixed order of properties listed for display; ArrayList grows as needed beyond the given
        // capacity.
        displayProperties = new ArrayList<MediaProperty>(33);

        displayProperties.add(PROPERTY_GLOBAL_PERSISTENT_ID);
        displayProperties.add(PROPERTY_PERSISTENT_ID);
        displayProperties.add(PROPERTY_TITLE);
        displayProperties.add(PROPERTY_TITLE_NORMALIZED);
        displayProperties.add(PROPERTY_DEVICE_ID);
        displayProperties.add(PROPERTY_LAST_MODIFICATION_DATE);
        displayProperties.add(PROPERTY_LIBRARY_INSERTION_DATE);
        displayProperties.add(PROPERTY_DESCRIPTION);
        displayProperties.add(MediaItem.mediaType);
        displayProperties.add(MediaItem.playbackDuration);
        displayProperties.add(MediaItem.artworkUrl);
        displayProperties.add(MediaItem.artist);
        displayProperties.add(MediaItem.artistId);
        displayProperties.add(MediaItem.artistArtworkUrl);
        displayProperties.add(PROPERTY_RELEASE_DATE);
        displayProperties.add(MediaItem.assetUrl);
        displayProperties.add(MediaItem.assetSource);
        displayProperties.add(MediaItem.fileName);
        displayProperties.add(MediaItem.fileSize);
        displayProperties.add(MediaItem.localFileLocation);
        displayProperties.add(MediaItem.localFileOrigin);
        displayProperties.add(MediaItem.playCount);
        displayProperties.add(MediaItem.lastPlayedDate);
        displayProperties.add(MediaItem.lastPlayedPosition);
        displayProperties.add(MediaItem.containerFileType);
        displayProperties.add(MediaItem.audioCodecs);
        displayProperties.add(MediaItem.videoCodecs);
        displayProperties.add(MediaItem.containerBitrate);
        displayProperties.add(MediaItem.audioBitrate);
        displayProperties.add(MediaItem.videoBitrate);
        displayProperties.add(MediaItem.videoProfile);
        displayProperties.add(MediaItem.videoProfileLevel);
        displayProperties.add(MediaItem.videoBFrameLevel);
        displayProperties.add(MediaItem.videoWidth);
        displayProperties.add(MediaItem.videoHeight);
        displayProperties.add(MediaItem.videoFrameRate);
        displayProperties.add(MediaItem.audioProfile);
        displayProperties.add(MediaItem.audioProfileLevel);
        displayProperties.add(MediaItem.audioChannelCount);
        displayProperties.add(MediaItem.audioSampleRate);
        displayProperties.add(MediaItem.audioSampleFormat);
        displayProperties.add(MediaItem.sharedMaster);
        displayProperties.add(MediaEntity.PROPERTY_SHARE_STATE);
        displayProperties.add(MediaEntity.PROPERTY_FLAGS);
        displayProperties.add(MediaItem.lastItemSharedFromDate);
        displayProperties.add(MediaItem.lastItemSharedToDate);
        displayProperties.add(MediaItem.orientation);
        displayProperties.add(MediaEntity.PROPERTY_LOCATION_NAME);
        displayProperties.add(MediaItem.latitude);
        displayProperties.add(MediaItem.longitude);

    }

    @Override
    public String getLocationCity() {
        return getValueForStringProperty(PROPERTY_LOCATION_CITY);
    }

    @Override
    public String getLocationCountry() {
        return getValueForStringProperty(PROPERTY_LOCATION_COUNTRY);
    }

    @Override
    public String getLocationName() {
        return getValueForStringProperty(PROPERTY_LOCATION_NAME);
    }

    @Override
    public String getLocationRegion() {
        return getValueForStringProperty(PROPERTY_LOCATION_REGION);
    }

    @Override
    public double getShareDurationLimit() {
        return 0.0;
    }

    /**
     * Never returns null: a missing title reads as "".
     */
    @Override
    public String getTitle() {
        String title = super.getTitle();
        return title != null ? title : "";
    }

    /**
     * Routes the title and the last modification date through the overrides above, so generic
     * property reads get "" instead of null and the computed date instead of the stored one.
     */
    @Override
    public Object getValueForProperty(MediaProperty property) {
        if (PROPERTY_TITLE.equals(property)) {
            return getTitle();
        } else if (PROPERTY_LAST_MODIFICATION_DATE.equals(property)) {
            return getLastModificationDate();
        } else {
            return super.getValueForProperty(property);
        }
    }

    public int getVideoCodecs() {
        return getValueForIntProperty(videoCodecs);
    }

    public void setLocationCountry(String value) {
        setValueForStringProperty(PROPERTY_LOCATION_COUNTRY, value);
    }

    public boolean hasGeoLocation() {
        return hasValueForProperty(latitude) && hasValueForProperty(longitude);
    }

    public int getVideoHeight() {
        return getValueForIntProperty(videoHeight);
    }

    public int getContainerBitrate() {
        return getValueForIntProperty(containerBitrate);
    }

    /**
     * True when any bit of the low byte is set and bit 0x800 is clear; e.g. 0x1 is audio but 0x801
     * is not.
     */
    @Override
    public boolean isAudio() {
        int typeMask = getMediaType();
        return ((typeMask & 0xff) != 0 && (typeMask & 0x800) == 0);
    }

    public boolean isAutoUploaded() {
        return (getFlags() & 8) != 0;
    }

    @Override
    public final boolean isCustomAction() {
        return (getMediaType() & 0x1000000) != 0;
    }

    @Override
    public boolean isExternal() {
        return this.external;
    }

    @Override
    public final boolean isPhoto() {
        // Tests bit 0x10000, the value fromProxy assigns to photos; it lies outside 0xff00, so a
        // photo with only that bit is not a video.
        return (getMediaType() & 0x10000) != 0;
    }

    @Override
    public boolean isPlayable() {
        return this.isVideo() || this.isPhoto();
    }

    /**
     * A video whose local file origin also carries bit 0x100.
     */
    @Override
    public final boolean isRealTimesVideo() {
        return (getMediaType() & 0xff00) != 0
                && (getLocalFileOrigin() & 0x100) != 0;
    }

    @Override
    public final boolean isVideo() {
        return (getMediaType() & 0xff00) != 0;
    }

    public int getVideoWidth() {
        return getValueForIntProperty(videoWidth);
    }

    public void setOrientation(int value) {
        setValueForIntProperty(orientation, value);
    }

    public boolean isCurated() {
        return (getFlags() & 0x1000) != 0;
    }

    public void setLocationRegion(String value) {
        setValueForStringProperty(PROPERTY_LOCATION_REGION, value);
    }

    public boolean isOnLocalDevice() {
        return (getDeviceTypeMask() & 0x8403) != 0;
    }

    public int getContainerFileType() {
        return getValueForIntProperty(containerFileType);
    }

    /**
     * True only when the device mask has bits inside 0x8403 and none outside it; e.g. 0x1 gives
     * true, while 0x1|0x4 gives false because 0x4 is outside the mask.
     */
    public boolean isLocalOnly() {
        boolean isOnLocal = (getDeviceTypeMask() & 0x8403) != 0;
        boolean isOnOthers = (getDeviceTypeMask() & ~0x8403) != 0;
        return isOnLocal && !isOnOthers;
    }

    public void setPlayCount(int value) {
        setValueForIntProperty(playCount, value);
    }

    /**
     * Equality of the three participant lists only: group person IDs, shared-from and shared-to
     * participants, each compared in any order with null treated as empty. The first list that
     * differs returns false.
     */
    @Override
    public boolean mediaEntityContainedItemEqual(Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;
        if (!(obj instanceof MediaItem)) return false;
        MediaItem target = (MediaItem) obj;

        boolean eqGroup = comareTwoArrays(this.getGroupPersonIds(), target.getGroupPersonIds());
        if (!eqGroup) return false;

        boolean eqFrom = comareTwoArrays(this.getSharedFromParticipants(), target.getSharedFromParticipants());
        if (!eqFrom) return false;

        boolean eqTo = comareTwoArrays(this.getSharedToParticipants(), target.getSharedToParticipants());
        if (!eqTo) return false;

        return true;
    }

    /**
     * Whether the two lists hold the same elements, in any order; null counts as empty.
     */
    private static <T> boolean comareTwoArrays(List<T> first, List<T> second) {
        if (first == null || first.isEmpty()) {
            return second == null || second.isEmpty();
        }
        return second != null && first.size() == second.size() && first.containsAll(second);
    }

    /**
     * Convert to the proxy type used by the SDK.
     * @return Converted proxy.
     */
    public MediaItemProxy toMediaItemProxy() {
        // Use only the path component of an external persistent id
        String persistentId = this.getGlobalPersistentID();
        try {
            URL url = new URL(persistentId);
            // For an "ext" ID the path minus its first character is used; any other scheme keeps
            // the full ID. A parse failure is only logged and the unchanged ID is sent on.
            if (url.getScheme().equals("ext")) {
                persistentId = url.getPath().substring(1);
            }
        } catch (Exception e) {
            RtLog2.warn("RP-Application", "Error resolving item identifier: " + persistentId);
        }

        // Only a media type exactly equal to 65536 becomes PHOTO; every other value, including one
        // with extra bits next to 0x10000, is sent as VIDEO.
        MediaType mediaType = MediaType.VIDEO;
        if (this.getMediaType() == 65536) {
            mediaType = MediaType.PHOTO;
        }

        long duration = 0;
        if (mediaType == MediaType.VIDEO) {
            // Seconds back to milliseconds, truncated; e.g. 2.5 s becomes 2500. Photos always
            // carry a duration of 0.
            duration = (long) (this.getPlaybackDuration() * 1000);
        }

        Uri assetUri = this.toUri(this.getAssetUrl());
        Uri artworkUri = this.toUri(this.getArtworkURL());

        CurationInfoProxy curationInfo = null;
        // Curation info is attached only for curated photos with a signature. Because the item is
        // curated here, getSharpness returns the stored value rather than creating a random one.
        if (
                mediaType == MediaType.PHOTO &&
                        (this.getFlags() & 0x1000) != 0 &&
                        this.getSignature() != null
        ) {
            final SignatureProxy signatureProxy = this.getSignature().toProxy();

            final float vivacity = this.getVivacity();
            final float sharpness = this.getSharpness();
            final float faces = this.getFaces();
            final String version = this.getCurationVersion();

            VideoSegmentScoreProxy[] see = new VideoSegmentScoreProxy[0];
            curationInfo = new CurationInfoProxy(
                    signatureProxy,
                    vivacity,
                    see,
                    sharpness,
                    faces,
                    version,
                    false
            );
        }

        MediaItemProxy proxy = new MediaItemProxy(
                persistentId,
                this.getTitle(),
                assetUri,
                artworkUri,
                this.getReleaseDate(),
                null,
                new MediaTypeProxy(mediaType),
                curationInfo,
                duration,
                this.getVideoWidth(),
                this.getVideoHeight(),
                this.payload
        );

        return proxy;
    }

    /**
     * Release date when present, otherwise the library insertion date; null only when both are
     * missing.
     */
    public Date getSortDate() {
        Date date = getReleaseDate();
        if (date == null) {
            date = getLibraryInsertionDate();
        }
        return date;
    }

    /**
     * For a virtual item, returns the first child whose device type shares a bit with the mask;
     * for any other item, returns itself when its own device type matches. Returns null when
     * nothing matches.
     */
    public MediaItem findItemOnDevice(int deviceTypeMask) {
        MediaItem result = null;

        if (this instanceof VirtualMediaItem) {
            for (MediaItem item : ((VirtualMediaItem)this).getItems()) {
                if ((item.getDevice().getType() & deviceTypeMask) != 0) {
                    result = item;
                    break;
                }
            }
        } else {
            if ((deviceTypeMask & getDevice().getType()) != 0) {
                result = this;
            }
        }

        RtLog2.info("RP-ChromeCast", "Resolved: " + (result != null ? result.getTitle() : null));
        return result;
    }

    public void setVideoCodecs(int value) {
        setValueForIntProperty(videoCodecs, value);
    }

    public String getCurationVersion() {
        return getValueForStringProperty(curationVersion);
    }

    @Override
    public void prepareForSave() {
        generateSearchTag();
    }

    /**
     * Returns this item only when its device ID is non-null and equal to the given one.
     */
    public MediaItem matchDevice(String deviceId) {
        String id = getDeviceID();
        return (id != null && id.equals(deviceId)) ? this : null;
    }

    public void setVideoHeight(int value) {
        setValueForIntProperty(videoHeight, value);
    }

    /**
     * Throws for non-photos; an item that is not curated reads as 0.
     */
    public float getFaces() {
        if (!isPhoto()) throw new IllegalArgumentException();

        if (isCurated()) {
            return getValueForFloatProperty(faces);
        }

        return 0f;
    }

    public String getArtist() {
        return getValueForStringProperty(artist);
    }

    public void setVideoWidth(int value) {
        setValueForIntProperty(videoWidth, value);
    }

    public void setArtworkURL(URL value) {
        setValueForURLProperty(artworkUrl, value);
    }

    /**
     * Written only when doNotMoveBackDate returns non-null, the same guard setDateTaken uses.
     */
    public void setLastPlayedDate(Date value) {
        MediaProperty property = lastPlayedDate;

        if (null != doNotMoveBackDate(value, property)) {
            setValueForDateProperty(property, value);
        }
    }

    @Override
    public void setReleaseDate(Date value) {
        // The search tag only needs a refresh when a date is set for the first time
        boolean dateAdded = value != null && getReleaseDate() == null;
        super.setReleaseDate(value);
        if (dateAdded) {
            resetSearchFlag();
        }
    }

    @Override
    public void setTitle(String value) {
        // Every title change calls resetSearchFlag, unlike setReleaseDate, which calls it only
        // when a first date is added.
        super.setTitle(value);
        resetSearchFlag();
    }

    public void setLastPlayedPosition(double value) {
        setValueForDoubleProperty(lastPlayedPosition, value);
    }

    public String getFileName() {
        return getValueForStringProperty(fileName);
    }

    public long getFileSize() {
        return getValueForLongProperty(fileSize);
    }

    /**
     * Forwards each property change to the parent virtual item as well, so the aggregate records
     * changes to its members.
     */
    @Override
    protected void updatePropertyChanges(MediaProperty property) {
        super.updatePropertyChanges(property);

        MediaItem virtualItem = this.getVirtualItem();
        if (virtualItem != null) {
            virtualItem.updatePropertyChanges(property);
        }
    }

    /**
     * Outcome of a device lookup; only the URL and the error code are set by the methods in this
     * class.
     */
    public static class ItemResult {
        private URL url = null;
        private int errorCode = 0;
        private int index = 0;
        private double durationSeconds = 0.0;
        private double ratio = 0.0;

        public URL getUrl() {
            return url;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public void setUrl(URL url) {
            this.url = url;
        }
    }

    /**
     * Resolves a displayable URL for a photo and always answers through the callback, with an
     * IllegalArgumentException for a missing URL, a non-photo or no match on the masked devices. A
     * local item answers at once, before this method returns; the other two paths answer from the
     * device's asynchronous fetch.
     */
    public void loadPhotoOnDevice(int deviceMask, int dpX, int dpY, ResultCallback callback) {
        URL assetUrl = getAssetUrl();
        if (assetUrl == null || !isPhoto()) {
            callback.onResult(this, null, new IllegalArgumentException());
            return;
        }

        final MediaItem item = findItemOnDevice(deviceMask);
        if (item == null) {
            callback.onResult(this, null, new IllegalArgumentException("No media item on the device filtered by " + deviceMask));
            return;
        }

        Device device = item.getDevice();
        // When the matched device is busy and the device of type 8 accepts this asset URL, the
        // fetch goes through that device instead. The swap does not change which branch below
        // runs, since the branch depends on the item's device mask.
        if (device.isBusy() && device.getType() != 8 && DeviceManager.getInstance().findDeviceByFlags(8).acceptsDownloadUrl(assetUrl)) {
            device = DeviceManager.getInstance().findDeviceByFlags(8);
        }

        // Items on a local device answer with this item's own asset URL without fetching anything.
        if ((item.getDeviceTypeMask() & 0x8403) != 0) {
            MediaItem.ItemResult result = new MediaItem.ItemResult();
            result.setUrl(assetUrl);
            callback.onResult(item, result, null);

        } else if ((item.getDeviceTypeMask() & 0x80) != 0) {
            // Fetch with -1 and no arguments; the URL in the result is whatever the device returns
            // and may be null.
            device.fetchItem(item, -1, null, false, new Device.ItemResultCallback() {
                @Override
                public void onResult(Device device, HashMap<MediaProperty, Object> properties, boolean complete, Exception e) {
                    if (e != null) {
                        callback.onResult(item, null, e);
                        return;
                    }
                    MediaItem.ItemResult result = new MediaItem.ItemResult();
                    result.setUrl(properties != null ? (URL)properties.get(MediaItem.assetUrl) : null);
                    callback.onResult(item, result, null);
                }
            });

        } else {
            // The requested pixel size travels in the width and height keys of the argument map.
            HashMap<MediaProperty, Object> args = new HashMap<>();
            args.put(MediaItem.videoWidth, dpX);
            args.put(MediaItem.videoHeight, dpY);

            // 33795 equals 0x8403, the mask used above for local devices. If the device returns no
            // URL, the original asset URL is used.
            device.fetchItem(item, 33795, args, false, new Device.ItemResultCallback() {
                @Override
                public void onResult(Device device, HashMap<MediaProperty, Object> properties, boolean complete, Exception e) {
                    if (e == null) {
                        MediaItem.ItemResult result = new MediaItem.ItemResult();
                        URL url = null;
                        if (properties != null) {
                            url = (URL) properties.get(MediaItem.assetUrl);
                        }
                        result.setUrl(url == null ? assetUrl : url);
                        callback.onResult(item, result, null);
                    } else {
                        callback.onResult(item, null, e);
                    }
                }
            });
        }
    }

    public String getArtistId() {
        return getValueForStringProperty(artistId);
    }

    /**
     * Finds the masked device via findItemOnDevice but asks that device to fetch this item rather
     * than the matched child. Every progress callback is forwarded with its error code and
     * exception, and reports this item, not the matched one.
     */
    public void fetchFromDevice(int deviceMask, ResultCallback callback) {
        final MediaItem item = findItemOnDevice(deviceMask);
        if (item == null) {
            callback.onResult(this, null, new IllegalArgumentException("No media item on the device filtered by " + deviceMask));
            return;
        }

        item.getDevice().fetchItemWithProgress(this, -1, false, new Device.ItemProgressCallback() {
            @Override
            public void onItemResult(Device device, HashMap<MediaProperty, Object> properties, boolean complete, int errorCode, Exception e) {
                MediaItem.ItemResult callbackValue = new MediaItem.ItemResult();
                callbackValue.setErrorCode(errorCode);
                if (properties != null) {
                    callbackValue.setUrl((URL) properties.get(MediaItem.assetUrl));
                }
                callback.onResult(MediaItem.this, callbackValue, e);
            }
        });

    }

    /** @return List of person IDs related to the media item */
    public List<String> getGroupPersonIds() {
        if (this.groupPersonIdList == null) {
            this.groupPersonIdList = new ArrayList<>(1);
        }
        return this.groupPersonIdList;
    }

    public void setFileSize(long value) {
        RtLog2.verbose("RP-MediaLibrary", "setFileSize: " + value);
        setValueForLongProperty(fileSize, value);
    }

    public double getLastPlayedPosition() {
        return getValueForDoubleProperty(lastPlayedPosition);
    }

    /**
     * Location names are always overwritten, including with nulls; the coordinates are replaced
     * only when overrideCoordinates is true.
     */
    public void applyLocation(Location location, boolean overrideCoordinates) {
        setLocationName(location.getLocationName());
        setLocationCity(location.getLocationCity());
        setLocationRegion(location.getLocationRegion());
        setLocationCountry(location.getLocationCountry());
        if (overrideCoordinates) {
            setLatitude(location.getLatitude());
            setLongitude(location.getLongitude());
        }
    }

    public double getLatitude() {
        return getValueForDoubleProperty(latitude);
    }

    /**
     * Same as applyLocation but reads from another item; the coordinates are copied only when
     * copyCoordinates is true.
     */
    public void copyLocationFrom(MediaItem other, boolean copyCoordinates) {
        setLocationName(other.getLocationName());
        setLocationCity(other.getLocationCity());
        setLocationRegion(other.getLocationRegion());
        setLocationCountry(other.getLocationCountry());
        if (copyCoordinates) {
            setLatitude(other.getLatitude());
            setLongitude(other.getLongitude());
        }
    }

    public int getLocalFileLocation() {
        return getValueForIntProperty(localFileLocation);
    }

}
