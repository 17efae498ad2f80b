/*
 * Follows media operations such as sends, downloads, unshares and collages as Event records keyed
 * by string ids, and turns each outcome into a JSON property set handed to send under an event
 * name. A shared tracker lives between the first acquire and the last release. Callers register an
 * operation with createEvent when it begins. The matching track method later finds it by the same
 * composite id, updates its active and idle timers and status, fills properties from the lookup
 * maps and device info, and removes the event once it is reported. Pending events survive
 * restarts: the constructor reads them back from the private file "event_log", and the last
 * release writes up to 200 of them out again.
 */
package com.altarel.IMP.eventtracker;

import android.content.Context;
import android.os.Build;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.eventtracker.realtimes.RTEventTrackerWrapper;
import com.altarel.IMP.eventtracker.realtimes.RealTimesCreator;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.IMPUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.media4.AppConfigHolder;
import app.media4.DeviceType;
import app.media4.NotificationHandler;
import app.media4.PreferenceStore;
import app.media4.RtLog2;
import app.media4.SearchFilterState;

/**
 * The public methods that create, look up or finish events are synchronized on the instance. The
 * acquire/release count, in contrast, is guarded by the class lock.
 */
public class EventTracker implements NotificationHandler {

	/**
	 * Number of acquire calls not yet matched by release. It is read and written only inside the
	 * static synchronized acquire and release.
	 */
	private static int referenceCount = 0;
	/**
	 * Set by the first acquire and cleared by the last release. getInstance reads it without
	 * locking, so a caller must hold an acquire to get a non-null tracker.
	 */
	private static EventTracker instance;

	private boolean initialized;
	private Context appContext;
	/**
	 * Copied onto each new Event by createEvent, unless real-time mode overrides it.
	 */
	private int origin;
	private int sourceType;
	/**
	 * One-shot flag: createEvent clears it as soon as it has used it, so only the next event
	 * created gets the real-time origin.
	 */
	private boolean realTimeMode;

	private long startTime;
	private long pauseTime;
	private long resumeTime;
	private long endTime;
	private long elapsedTime;

	/**
	 * Numeric code to label maps, filled once in initialize and read through lookupName. Each map
	 * has its own numbering, so the same number can mean different things in different maps.
	 */
	private HashMap<Integer, String> triggerNames = new HashMap<Integer, String>();
	private HashMap<Integer, String> partnerNames = new HashMap<Integer, String>();
	private HashMap<Integer, String> destinationNames = new HashMap<Integer, String>();
	private HashMap<Integer, String> playResults = new HashMap<Integer, String>();
	private HashMap<Integer, String> sendStatusNames = new HashMap<Integer, String>();
	private HashMap<Integer, String> downloadStatusNames = new HashMap<Integer, String>();
	private HashMap<Integer, String> unshareStatusNames = new HashMap<Integer, String>();
	private HashMap<Integer, String> uploadStatusNames = new HashMap<Integer, String>();
	private HashMap<Integer, String> shareActionNames = new HashMap<Integer, String>();

	/**
	 * Pending events in creation order. writeEvents2 keeps the tail of this list, so the newest
	 * events survive a restart.
	 */
	private ArrayList<Event> events = new ArrayList<Event>();

	private String deviceId;
	private String deviceType;
	private String deviceClass;

	/**
	 * Fixed labels for each constant, read back through getMName.
	 */
	public enum Partner {
		VERIZON_JMA("Verizon_JMA"), VERIZON_CLOUD("Verizon_CloudApp"), VERIZON_STANDALONE(
				"Verizon_Standalone"), VODAFONE_STANDALONE("Vodafone_Standalone"), DEUTSCHE_TELEKOM(
				"DeutscheTelekom_Standalone"), KDDI("KDDI"), VODAFONE(
				"Vodafone"), VIVO("Vivo"), CLARO("Claro"), OPEN_EXCHANGE(
				"OpenExchange"), GALLAVIO("Gallavio"), VERIZON_MESSAGING(
				"VZMessaging");

		private String mName;

		Partner(String name) {
			mName = name;
		}

		public String getMName() {
			return mName;
		}

	}

	/**
	 * Only acquire calls this, passing the application context. That context outlives any single
	 * screen, so the tracker can keep it for file access.
	 */
	private EventTracker(Context context) {

		appContext = context;
		initialize();

	}

	/**
	 * Events must be written before the list is cleared. writeEvents2 deletes the file and returns
	 * on an empty list, so clearing first would erase the saved events.
	 */
	private void reset() {
		writeEvents2();
		events.clear();
		onReset();

	}

	/**
	 * The device labels are chosen with phone checked first, then TV, and tablet as the fallback.
	 * readEvents2 runs last so the events saved by an earlier instance are restored into the list.
	 */
	private void initialize() {

		checkConfig();

		// initialize device information
		if (DeviceType.getInstance().isPhone()) {
			setDeviceType("Android_SP");
			setDeviceClass("Smartphone");
		}
		else if (DeviceType.getInstance().isTv()) {
			setDeviceType("Rawlings");
			setDeviceClass("Living room device");
		}
		else {
			setDeviceType("Android_Tab");
			setDeviceClass("Tablet");
		}

		// initialize map to print variable values instead of nums
		triggerNames.put(1, "Tap");
		triggerNames.put(2, "Long_Press");
		triggerNames.put(3, "Tile_Menu_Play_From_Start");
		triggerNames.put(4, "Tile_ Menu_Resume_Playing");
		triggerNames.put(5, "Edit");
		triggerNames.put(6, "Video_Player");
		triggerNames.put(17, "Postroll");
		triggerNames.put(18, "Camera_Roll");
		triggerNames.put(19, "Play_Prerequsite");
		triggerNames.put(20, "Add_To_Collection");
		triggerNames.put(10, "Search_Result");
		triggerNames.put(12, "Server");
		triggerNames.put(13, "Settings");
		triggerNames.put(14, "Share");
		triggerNames.put(15, "Upload");
		triggerNames.put(16, "First_Run");
		triggerNames.put(7, "Tile");
		triggerNames.put(8, "Tile_Menu");
		triggerNames.put(9, "Hero");
		triggerNames.put(11, "Action_Menu");
		triggerNames.put(21, "Empty_Collection_Button");
		triggerNames.put(22, "Auto_Upload");

		partnerNames.put(2, "Facebook");
		partnerNames.put(1, "Email");
		partnerNames.put(3, "Google");
		partnerNames.put(4, "KDDI");
		partnerNames.put(5, "Vodafone");
		partnerNames.put(6, "Vivo");

		destinationNames.put(1, "Mercury");
		destinationNames.put(2, "Facebook");
		destinationNames.put(3, "YouTube");
		destinationNames.put(5, "Email");
		destinationNames.put(6, "Link");
		destinationNames.put(7, "SMS");
		destinationNames.put(8, "Whatsapp");
		destinationNames.put(10, "Pinterest");
		destinationNames.put(12, "Instagram");
		destinationNames.put(11, "KakaoTalk");
		destinationNames.put(9, "Line");
		destinationNames.put(13, "App_to_App");

		playResults.put(1, "Play_Success");
		playResults.put(2, "Wrong_Format");
		playResults.put(3, "Fetch_Failure");
		playResults.put(4, "User_Abort");
		playResults.put(5, "Decode_Error");
		playResults.put(6, "Failed_to_Play");

		// These keys follow the status cases handled in trackSendTo: 2 resumed, 3 paused, 4
		// success, 5 and 6 failures, 7 waiting.
		sendStatusNames.put(4, "Success");
		sendStatusNames.put(3, "Paused");
		sendStatusNames.put(2, "Resumed");
		sendStatusNames.put(5, "User_Abort");
		sendStatusNames.put(6, "Network_Error");
		sendStatusNames.put(0, "Not_Started");
		sendStatusNames.put(7, "Waiting");
		sendStatusNames.put(9, "Insufficient_Storage");
		sendStatusNames.put(10, "Started");

		downloadStatusNames.put(4, "Success");
		downloadStatusNames.put(3, "Paused");
		downloadStatusNames.put(5, "User_Abort");
		downloadStatusNames.put(6, "Network_Error");

		unshareStatusNames.put(4, "Success");
		unshareStatusNames.put(5, "User_Abort");
		unshareStatusNames.put(6, "Network_Error");
		unshareStatusNames.put(8, "Other_Error");

		// Upload results use their own numbering, where 1 is success, unlike the send and download
		// maps where success is 4. The map must match the code's source.
		uploadStatusNames.put(1, "Success");
		uploadStatusNames.put(2, "Network_Error");
		uploadStatusNames.put(3, "Input_Value");
		uploadStatusNames.put(4, "Server_Error");

		shareActionNames.put(1, "Cancel");
		shareActionNames.put(2, "Upload");
		shareActionNames.put(3, "Share");

		readEvents2();

	}

	/**
	 * The boxed int is looked up, and a missing key becomes "Unknown" rather than null. For
	 * example, a trigger of 99 is reported as "Unknown".
	 */
	private String lookupName(int eventValue, HashMap<Integer, String> names) {
		String retString = names.get(eventValue);
		if (retString == null) {
			retString = "Unknown";
		}
		return retString;
	}

	/**
	 * Any code without a case, such as 3 or 16, falls to the default and stays "Unknown". Codes 5
	 * and 14 both map to "Photos_Videos". createEvent's real-time branch sets origin 9, which
	 * prints here as "Camera_Roll".
	 */
	private String getOriginationName(int origination) {
		String retOrigination = "Unknown";
		switch (origination) {

		case 0:
			retOrigination = "Albums";
			break;

		case 1:
			retOrigination = "Recent";
			break;

		case 2:
			retOrigination = "First_Run";
			break;

		case 4:
			retOrigination = "Shared";
			break;

		case 5:
			retOrigination = "Photos_Videos";
			break;

		case 6:
			retOrigination = "Web";
			break;

		case 7:
			retOrigination = "Settings";
			break;

		case 9:
			retOrigination = "Camera_Roll";
			break;

		case 10:
			retOrigination = "Shared_By_Me";
			break;

		case 11:
			retOrigination = "Shared_To_Me";
			break;

		case 13:
			retOrigination = "Empty_Collection";
			break;

		case 14:
			retOrigination = "Photos_Videos";
			break;

		case 8:
			retOrigination = "Video_Player";
			break;

		case 15:
			retOrigination = "Cloud";
			break;

		case 17:
			retOrigination = "Local_Storage";
			break;

		case 19:
			retOrigination = "Push_Notification";
			break;

		case 21:
			retOrigination = "Notifications";
			break;

		case 18:
			retOrigination = "Remote_Device";
			break;

		case 20:
			retOrigination = "RealTimes";
			break;

		case 12:
			retOrigination = "Facebook";
			break;

		default:
			break;

		}

		return retOrigination;
	}

	/**
	 * Codes look like bit flags, but the switch matches exact values only. A combined value such
	 * as 3 (AAC plus MP3) returns null, which getFormatDescription turns into "unknown".
	 */
	private String getAudioCodecName(int audioCodec) {
		String codec = null;
		switch (audioCodec) {
		case -1:
			codec = "ANY";
			break;
		case 0:
			codec = "NONE";
			break;
		case 1:
			codec = "AAC";
			break;
		case 2:
			codec = "MP3";
			break;
		case 4:
			codec = "AC3";
			break;
		case 8:
			codec = "Raac";
			break;
		case 16:
			codec = "Cook";
			break;
		case 64:
			codec = "Atrc";
			break;
		case 32:
			codec = "Sipr";
			break;
		case 128:
			codec = "Ralf";
			break;
		case 256:
			codec = "161";
			break;
		case 512:
			codec = "162";
			break;
		case 16384:
			codec = "OTHER";
			break;
		}

		return codec;
	}

	/**
	 * Same exact-match rule as the audio switch: any value without a case, including combined
	 * flags, returns null.
	 */
	private String getVideoCodecName(int videoCodec) {
		String codec = null;
		switch (videoCodec) {
		case -1:
			codec = "ANY";
			break;
		case 0:
			codec = "NONE";
			break;
		case 1:
			codec = "H264";
			break;
		case 2:
			codec = "MPEG4";
			break;
		case 16:
			codec = "RV20";
			break;
		case 32:
			codec = "RV30";
			break;
		case 64:
			codec = "RV40";
			break;
		case 128:
			codec = "WMV1";
			break;
		case 256:
			codec = "WMV2";
			break;
		case 512:
			codec = "WMV3";
			break;
		case 1024:
			codec = "WVC1";
			break;
		case 2048:
			codec = "MP43";
			break;
		case 4096:
			codec = "DIV2";
			break;
		case 4:
			codec = "VP6";
			break;
		case 8:
			codec = "WebM";
			break;
		case 16384:
			codec = "OTHER";
			break;
		}

		return codec;
	}

	/**
	 * Here -1 means "OTHER", whereas in the codec switches -1 means "ANY". An unlisted format such
	 * as 7 returns null.
	 */
	private String getFileFormatName(int fileFormat) {
		String codec = null;
		switch (fileFormat) {
		case 0:
			codec = "UNKNOWN";
			break;
		case 1:
			codec = "MP4";
			break;
		case 2:
			codec = "MOV";
			break;
		case 4:
			codec = "AVI";
			break;
		case 5:
			codec = "MKV";
			break;
		case 6:
			codec = "FLV";
			break;
		case 3:
			codec = "DMF";
			break;
		case 8:
			codec = "TS";
			break;
		case 9:
			codec = "RM";
			break;
		case 10:
			codec = "WMV";
			break;
		case 11:
			codec = "MPEGPS";
			break;
		case 13:
			codec = "MPEGRAW";
			break;
		case 12:
			codec = "WEBM";
			break;
		case -1:
			codec = "OTHER";
			break;

		}

		return codec;

	}

	/**
	 * Items with device mask bit 0x200 are reported as MP4/H264/AAC instead of their own fields.
	 * For example, container 2, video 1 and audio 3 give "MOV-H264-unknown", because audio 3 has
	 * no case.
	 */
	private String getFormatDescription(MediaItem mediaItem) {

		int container;
		int videoCodec;
		int audioCodec;

		if ((mediaItem.getDeviceTypeMask() & 0x200) != 0) {
			container = 1; // MP4
			videoCodec = 1; // H264
			audioCodec = 1; // AAC
		}
		else {
			container = mediaItem.getContainerFileType();
			videoCodec = mediaItem.getVideoCodecs();
			audioCodec = mediaItem.getAudioCodecs();
		}

		String containerTxt = getFileFormatName(container);
		String videoTxt = getVideoCodecName(videoCodec);
		String audioTxt = getAudioCodecName(audioCodec);

		if (containerTxt == null) {
			containerTxt = "unknown";
		}
		if (videoTxt == null) {
			videoTxt = "unknown";
		}
		if (audioTxt == null) {
			audioTxt = "unknown";
		}

		return containerTxt + "-" + videoTxt + "-" + audioTxt;

	}

	/**
	 * The first matching check wins, so an entity that is both a photo and part of an album
	 * reports "Photo". A real-time video is labeled "RealTime" before the plain video check runs.
	 * Callers compare against "RealTime" to decide whether to add real-time fields.
	 */
	private String getMediaType(MediaEntity mediaEntity) {
		String type = "Unknown";
		if (mediaEntity.isPhoto()) {
			type = "Photo";
		}
		else if (mediaEntity.isEventGroup()) {
			type = "Event";
		}
		else if (mediaEntity.isAlbum()) {
			type = "Album";
		}
		else if (mediaEntity.isRealTimesVideo() || mediaEntity.isVideoStory()) {
			type = "RealTime";
		}
		else if (mediaEntity.isVideo()) {
			type = "Video";
		}

		return type;
	}

	/**
	 * With org.json, putting a null value removes the key, so a missing generation, selection or
	 * source id simply leaves that key out. JSONException is passed up to the caller's catch.
	 */
	private void addRealTimeInfo(MediaEntity mediaEntity, JSONObject jsonObject)
			throws JSONException {

		RTEventTrackerWrapper trackerWrapper = new RTEventTrackerWrapper(
				mediaEntity);

		String generationType = trackerWrapper.getGenerationName();
		String selectionType = trackerWrapper.getSelectionName();
		String typeName = trackerWrapper.getTypeName();
		String mediaSourceId = trackerWrapper.getGlobalPersistentId();

		jsonObject.put("RT_Generation_Type", generationType);
		jsonObject.put("RT_Selection_Type", selectionType);

		if (typeName != null) {
			jsonObject.put("RT_Base_Type", typeName);
		}

		jsonObject.put("RT_Source_id", mediaSourceId);

	}

	/**
	 * The size is cast to double before the division, so the remainder is kept in the decimals.
	 * For example, 1,536 bytes gives "1.50". Locale.US fixes '.' as the decimal separator.
	 */
	private String formatSizeKb(long size) {

		return String.format(Locale.US, "%.2f", (double) size / 1024);

	}

	/**
	 * Precedence matters. A shared-with-me item needs cloud bit 8, share bit 4 and share bit 1
	 * clear. Mask 9 with share state 4 gives "Shared_with_me", while share state 5 falls to the
	 * local branch because bit 1 is in 0x8403. Mask 8 alone gives "Cloud".
	 */
	private String getSourceName(MediaEntity mediaEntity) {
		String sourceLocation = null;
		int deviceTypeMask = mediaEntity.getDeviceTypeMask();

		if ((deviceTypeMask & 8) != 0
				&& (mediaEntity.getShareState() & 4) != 0
				&& (mediaEntity.getShareState() & 1) == 0) {
			sourceLocation = "Shared_with_me";
		}
		else if ((deviceTypeMask & 0x8403) != 0) {

			// Non-MediaItem entities keep location 0 and stay "Local_Other". The camera bit 8 is
			// tested before the download bit 2, so an item with both reports "Local_Camera".
			sourceLocation = "Local_Other";

			int fileLocation = 0;

			if (mediaEntity instanceof MediaItem) {

				fileLocation = ((MediaItem) (mediaEntity))
						.getLocalFileLocation();
			}

			if ((fileLocation & 8) != 0) {
				sourceLocation = "Local_Camera";
			}

			else if ((fileLocation & 2) != 0) {
				sourceLocation = "Local_Download";
			}

		}
		else if ((deviceTypeMask & 8) != 0) {
			sourceLocation = "Cloud";
		}
		else if ((deviceTypeMask & 0x200) != 0) {
			sourceLocation = "Facebook";
		}

		else {
			sourceLocation = "Unknown";
		}

		return sourceLocation;

	}

	private void send(String distinctId, JSONObject properties) {

	}

	/**
	 * Exceptions from reset are swallowed so the singleton is still cleared. The count is clamped
	 * to 0 so that an extra release does not leave it negative. Without the clamp, a count of -1
	 * would make the next acquire skip creating an instance, and getInstance would return null.
	 */
	public static synchronized void release() {
		referenceCount--;

		if (referenceCount <= 0) {

			EventTracker oldInstance = instance;

			if (oldInstance != null) {

				try {
					oldInstance.reset();
				}
				catch (Exception e) {
				}
			}

			referenceCount = 0;
			instance = null;

		}

	}

	/**
	 * Only the call that finds the count at 0 builds a tracker, and that tracker restores saved
	 * events. Later calls only increment the count.
	 */
	public static synchronized void acquire(Context context) {

		if (referenceCount == 0) {

			instance = new EventTracker(context.getApplicationContext());

		}

		referenceCount++;

	}

	/**
	 * deviceId is null until startSession sets it, and org.json drops a key given a null value, so
	 * device_ID is absent before then. An exception stops the remaining puts but keeps the ones
	 * already made. Partner is added only for a non-empty label.
	 */
	private void addDeviceInfo(JSONObject properties) {

		try {
			properties.put("app", "Android RTSDK5.1.3");
			properties.put("device_type", getDeviceType());
			properties.put("device_class", getDeviceClass());
			properties.put("platform", "Android V" + Build.VERSION.RELEASE);
			properties.put("device_ID", getDeviceId());
			properties.put("user_guid", getUserGuid());

			String partnerLabel = AppConfigHolder.getAppConfig().getAppLabel();

			if (partnerLabel != null && !"".equals(partnerLabel)) {
				properties.put("Partner", partnerLabel);
			}

		}
		catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * The user guid is sent again as account_ID. The revenue field is always an empty string.
	 */
	private void addRevenueInfo(JSONObject properties) {

		try {
			properties.put("accumulated_revenue_direct", "");
			properties.put("account_ID", getUserGuid());

		}

		catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * The id must match the one given to createEvent: global id + "Send_To" + distinctId. Resumed
	 * and waiting only adjust timers and return without reporting. Paused, success, abort and
	 * network error build a report and then remove the event.
	 */
	public synchronized void trackSendTo(MediaEntity mediaEntity, int status,
			String distinctId, int destinationId) {

		Event event = findEvent(mediaEntity.getGlobalPersistentID()
				+ "Send_To" + distinctId);

		if (event == null) {
			return;
		}

		switch (status) {

		case 2: // resumed

			event.startActiveTimer();
			event.stopIdleTimer();
			return;

		case 3: // paused

			// A pause while already waiting or paused returns early, so the idle timer is not
			// restarted.
			if (event.getStatus() == 7 || event.getStatus() == 3) {

				return;
			}

			event.stopActiveTimer();
			event.startIdleTimer();

			break;

		case 4: // success
			event.stopActiveTimer();

			break;

		case 5: // user abort
		case 6: // network error
			// An event in waiting state (7) never became active, so its idle timer is the one
			// still running.
			if (event.getStatus() == 7) {

				event.stopIdleTimer();
			}
			else {
				event.stopActiveTimer();
			}

			break;

		case 7: // waiting

			// Only an event whose status is 0 moves to waiting, so repeated waiting calls change
			// nothing.
			if (event.getStatus() == 0) {

				event.setStatus(7);
				event.startIdleTimer();
			}

			return;

		default:
			return;

		}

		try {

			JSONObject properties = new JSONObject();

			properties.put("Origination",
					getOriginationName(event.getOrigination()));
			properties.put("Source", getSourceName(mediaEntity));
			properties.put("Destination",
					getDestinationName(destinationId));
			properties.put("Trigger", lookupName(event.getTrigger(),
					triggerNames));
			properties.put("Status",
					lookupName(status, sendStatusNames));
			addAllInfo(properties);

			send("Send_To", properties);

		}
		catch (Exception e) {
			e.printStackTrace();

		}

		// Removal happens even if building the report threw, so a failed report does not leave the
		// event pending.
		removeEvent(event);

	}

	private String getDestinationName(int destination) {

		return "Connected__Other";
	}

	/**
	 * The id is global id + "Download" + device id. Unlike trackSendTo, each reported status is
	 * stored on the event.
	 */
	public synchronized void trackDownload(MediaEntity mediaEntity, int status) {

		Event event = findEvent(mediaEntity.getGlobalPersistentID()
				+ "Download" + mediaEntity.getDeviceID());

		if (event == null) {
			return;
		}

		switch (status) {

		case 2: // resumed

			event.startActiveTimer();
			event.stopIdleTimer();
			// The event records that it is running again. A later pause then passes the
			// waiting/paused check instead of returning early.
			event.setStatus(status);
			return;

		case 3: // paused

			if (event.getStatus() == 7 || event.getStatus() == 3) {

				return;
			}

			event.stopActiveTimer();
			event.startIdleTimer();

			break;

		case 4: // success
			event.stopActiveTimer();

			break;

		case 5: // user abort
		case 6: // network error
			if (event.getStatus() == 7) {

				event.stopIdleTimer();
			}
			else {
				event.stopActiveTimer();
			}

			break;

		case 7: // waiting

			if (event.getStatus() == 0) {

				event.setStatus(7);
				event.startIdleTimer();
			}

			return;

		default:
			return;

		}

		// The status is stored before reporting, so a kept paused event (3) ignores a repeated
		// pause.
		event.setStatus(status);

		try {

			JSONObject properties = new JSONObject();

			properties.put("Origination",
					getOriginationName(event.getOrigination()));
			properties.put("Source", getSourceName(mediaEntity));
			properties.put("Trigger", lookupName(event.getTrigger(),
					triggerNames));

			if (mediaEntity.isVideo()) {

				properties.put("Format",
						getFormatDescription((MediaItem) mediaEntity));
			}

			if (mediaEntity instanceof MediaItem) {

				properties.put("Size",
						formatSizeKb(((MediaItem) mediaEntity)
								.getFileSize()));
			}

			// Active and idle times are truncated to seconds separately before being summed. For
			// example, 1,900 ms active plus 1,900 ms idle gives 1 + 1 = 2, not 3.
			properties.put("Active_Download_Time", TimeUnit.MILLISECONDS
					.toSeconds(event.getActiveTime()));
			properties.put(
					"Total_Download_Time",
					TimeUnit.MILLISECONDS.toSeconds(event.getActiveTime())
							+ TimeUnit.MILLISECONDS.toSeconds(event
									.getIdleTime()));

			properties.put("Status",
					lookupName(status, downloadStatusNames));

			String mediaType = getMediaType(mediaEntity);

			properties.put("Type", mediaType);

			if ("RealTime".equals(mediaType)) {
				addRealTimeInfo(mediaEntity, properties);
			}

			addAllInfo(properties);

			send("Download", properties);

		}
		catch (Exception e) {

			e.printStackTrace();
			// Forcing status to 0 on failure makes the check below remove even a paused event
			// whose report could not be built.
			status = 0;

		}

		// paused downloads stay tracked until they finish
		if (status != 3 && status != 2) {

			// Case 2 returns early and never reaches this point, so in practice only a paused
			// download (3) stays in the list.
			removeEvent(event);

		}

	}

	public void onEventStarted(String id) {

	}

	private void onReset() {

	}

	private void onPrepare() {

	}

	public void onSend() {

	}

	private void onFinish() {

	}

	/**
	 * Runs the hooks in a fixed order: prepare, send, finish.
	 */
	private void notifyListeners() {

		onPrepare();
		onSend();
		onFinish();

	}

	/**
	 * The id is global id + "Unshare". No timers are involved. Any status is reported, with
	 * unlisted codes printed as "Unknown", and the event is always removed.
	 */
	public synchronized void trackUnshare(MediaEntity mediaEntity, int status) {

		Event event = findEvent(mediaEntity.getGlobalPersistentID()
				+ "Unshare");

		if (event == null) {
			return;
		}

		try {

			JSONObject properties = new JSONObject();

			properties.put("Origination",
					getOriginationName(event.getOrigination()));
			properties.put("Source", getSourceName(mediaEntity));
			properties.put("Status",
					lookupName(status, unshareStatusNames));

			String mediaType = getMediaType(mediaEntity);

			properties.put("Type", mediaType);

			if ("RealTime".equals(mediaType)) {

				addRealTimeInfo(mediaEntity, properties);
			}

			addAllInfo(properties);

			send("Unshare", properties);

		}
		catch (Exception e) {

			e.printStackTrace();

		}

		removeEvent(event);

	}

	/**
	 * Device fields come first, then revenue fields. Both read the same user guid.
	 */
	private void addAllInfo(JSONObject properties) {

		addDeviceInfo(properties);
		addRevenueInfo(properties);

	}

	/**
	 * No pending event is looked up, so this method is not synchronized. Any failure is swallowed
	 * and nothing is reported.
	 */
	public void trackRealTimePublished(MediaEntity mediaEntity) {

		try {

			JSONObject properties = new JSONObject();

			addAllInfo(properties);
			addRealTimeInfo(mediaEntity, properties);

			send("RealTime_Published", properties);

		}
		catch (Exception e) {
		}

	}

	/**
	 * Origination comes from the tracker's current origin, not from an event. RT_Base_Type is
	 * added only when hasBaseType is true. Any exception drops the whole report silently.
	 */
	public void trackRealTimesCreation(RealTimesCreator realTimesCreator) {

		try {

			JSONObject properties = new JSONObject();

			addAllInfo(properties);

			String generationType = realTimesCreator.getGenerationType().getFullName();
			String selectionType = realTimesCreator.getSelectionType().getFullName();
			String typeName = realTimesCreator.getBaseType().getFullName();

			String mediaSourceId = realTimesCreator.getSourceId();

			properties.put("RT_Generation_Type", generationType);
			properties.put("RT_Selection_Type", selectionType);
			properties.put("RT_Source_id", mediaSourceId);

			if (realTimesCreator.hasBaseType()) {
				properties.put("RT_Base_Type", typeName);
			}

			// creator stats

			properties.put("Saved",
					realTimesCreator.getSaved());
			properties.put("Saved_As",
					realTimesCreator.getSavedAs());
			properties.put("Select_Content",
					realTimesCreator.getSelectContent());
			properties.put("Remix",
					realTimesCreator.getRemix());
			properties.put("Select_Filter",
					realTimesCreator.getSelectFilter());
			properties.put("Select_Music",
					realTimesCreator.getSelectMusic());
			properties.put(
					"Select_Transition",
					realTimesCreator.getSelectTransition());
			properties.put("Video_Play",
					realTimesCreator.getVideoPlay());
			properties.put("Music",
					realTimesCreator.getMusic());
			properties.put("Video_Count",
					realTimesCreator.getVideoCount());
			properties.put("Photo_Count",
					realTimesCreator.getPhotoCount());
			properties.put("Item_Count",
					realTimesCreator.getItemCount());
			properties.put("Filter",
					realTimesCreator.getFilter());
			properties.put("Transition",
					realTimesCreator.getTransition());
			properties.put("Edit",
					realTimesCreator.getEdit());
			properties.put("Content_Length",
					realTimesCreator.getContentLength());
			properties.put("Origination",
					getOriginationName(getOrigin()));
			properties.put("Trim_Count",
					realTimesCreator.getTrimCount());
			properties.put("Copy_Scene_Count",
					realTimesCreator.getCopySceneCount());
			properties.put("Edit_Slide_Title",
					realTimesCreator.getEditSlideTitle());
			properties.put("Edit_Slide_Descrip",
					realTimesCreator.getEditSlideDescription());
			properties.put("Watermark",
					realTimesCreator.getWatermark());
			properties.put("Add_Photo",
					realTimesCreator.getAddPhoto());
			properties.put("Add_Video",
					realTimesCreator.getAddVideo());
			properties.put("Remove_Photo",
					realTimesCreator.getRemovePhoto());
			properties.put("Remove_Video",
					realTimesCreator.getRemoveVideo());

			send("RealTime_Creator", properties);

		}
		catch (Exception e) {
		}
	}

	/**
	 * Read by createEvent as the default origin for new events.
	 */
	public synchronized int getOrigin() {
		return origin;
	}

	public synchronized int getSourceType() {
		return sourceType;
	}

	public synchronized boolean isDisabled() {
		return false;
	}

	public String getDeviceId() {
		return deviceId;
	}

	private void setDeviceId(String guid) {
		deviceId = guid;
	}

	/**
	 * Read from the holder on every call, so it follows configuration changes.
	 */
	public String getUserGuid() {
		return AppConfigHolder.getAppConfig().getConfigName();
	}

	private void setUserGuid(String guid) {
	}

	private String getDeviceType() {
		return deviceType;
	}

	private void setDeviceType(String type) {
		deviceType = type;
	}

	private String getDeviceClass() {
		return deviceClass;
	}

	private void setDeviceClass(String type) {
		deviceClass = type;
	}

	public static EventTracker getInstance() {
		return instance;
	}

	/**
	 * Returns true only when a configuration exists and its tutorial flag is set. A null
	 * configuration gives false.
	 */
	private static boolean isTrackingEnabled() {
		boolean recordEvents = false;

		AppConfig config = AppConfigHolder.getAppConfig();

		if (config == null) {

			return recordEvents;

		}

		if (config.isTutorialEnabled()) {
			recordEvents = true;
		}
		else {
			recordEvents = false;
		}
		return recordEvents;
	}

	private void checkConfig() {

		isTrackingEnabled();

	}

	synchronized public boolean isRealTimeMode() {
		return realTimeMode;
	}

	/**
	 * Consumed by the next createEvent, which resets it to false.
	 */
	synchronized public void setRealTimeMode(boolean enabled) {
		realTimeMode = enabled;
	}

	/**
	 * In real-time mode the event gets origin 9 and source 18, and the flag is cleared before the
	 * duplicate check. A repeated id therefore still uses up the flag. A duplicate id returns null
	 * and leaves the existing event, with its earlier origin, in place.
	 */
	synchronized public Event createEvent(String id) {
		int origin;
		int sourceType = this.getSourceType();

		if (isDisabled()) {

			origin = 8;
		}
		else if (isRealTimeMode()) {
			setRealTimeMode(false);
			origin = 9;
			sourceType = 18;
		}
		else {
			origin = this.getOrigin();
		}

		Event event = findEvent(id);
		if (event == null) {

			event = new Event(origin, sourceType, id);
			events.add(event);

			return event;
		}
		else {

			return null;
		}

	}

	/**
	 * ArrayList.remove removes the first equal element and does nothing if there is none.
	 */
	synchronized public void removeEvent(Event event) {

		events.remove(event);
	}

	/**
	 * Linear scan that returns the first event whose id matches. createEvent refuses duplicates,
	 * so each id occurs at most once.
	 */
	synchronized public Event findEvent(String id) {

		Event event = null;
		Iterator<Event> iterator = events.iterator();
		String eventId;

		while (iterator.hasNext()) {

			event = iterator.next();
			eventId = event.getId();
			if (eventId.equals(id)) {

				return event;
			}

		}

		return null;
	}

	/**
	 * The old file is deleted first, so an empty list leaves no file behind. With 250 events,
	 * writeCount is 200 and i starts at 50, so indices 50 to 249 are written.
	 */
	synchronized public void writeEvents2() {

		int writeCount;
		int i;

		appContext.deleteFile("event_log");

		if (events.isEmpty()) {

			return;
		}

		// only the most recent events are kept

		int maxItems = 200;

		ObjectOutputStream objout = null;

		try {
			writeCount = Math.min(events.size(), maxItems);
			i = Math.max(events.size() - writeCount, 0);

			// MODE_PRIVATE keeps the file in the app's own storage, replacing any earlier content.
			objout = new ObjectOutputStream(appContext.openFileOutput(
					"event_log", Context.MODE_PRIVATE));

			// Layout is version int, count int, then the Event objects. readEvents2 rejects any
			// version other than 1.
			objout.writeInt(1);
			objout.writeInt(writeCount);

			for (; i < events.size(); i++) {
				objout.writeObject(events.get(i));
			}

			objout.flush();

			RtLog2.debug("RP-Mixpanel",
					"in writeEvents() - objects written: " + writeCount);

		}
		catch (Exception e) {

			e.printStackTrace();

		}
		finally {
			if (objout != null) {
				try {
					objout.close();

				}

				catch (IOException e) {

				}
			}
		}

	}

	/**
	 * Loads what writeEvents2 saved. A failed open returns early. An unreadable header leaves the
	 * version at -1, which then deletes the file. The file is also deleted after a successful
	 * read, so each saved batch is restored at most once.
	 */
	@SuppressWarnings("resource")
	private synchronized void readEvents2() {

		int sz, i;
		long now;
		ObjectInputStream objin;
		Event event;

		File f = appContext.getFileStreamPath("event_log");

		if (!f.exists()) {
			RtLog2.debug("RP-Mixpanel",
					"in readEvents() - no file to read from");
			return;
		}

		try {
			objin = new ObjectInputStream(
					appContext.openFileInput("event_log"));
		}
		catch (Exception e) {
			return;
		}

		int version = -1;
		try {
			version = objin.readInt();
		}
		catch (IOException e) {

		}

		// check log version
		if (version != 1) {
			closeStream(objin);
			appContext.deleteFile("event_log");
			return;
		}

		// Clearing here makes the file's contents replace the list rather than add to it.
		events.clear();

		try {
			sz = objin.readInt();

			now = System.currentTimeMillis();
			// Only events younger than 30 days are kept. The 30L literal forces long math: 30 days
			// is 2,592,000,000 ms, which is above the int maximum of 2,147,483,647. A read failure
			// partway through keeps the events read before it.
			for (i = 0; i < sz; i++) {
				event = (Event) objin.readObject();

				// drop events older than 30 days
				boolean addEvent = now - event.getTimestamp() < 30L * 24 * 60 * 60 * 1000;

				if (addEvent) {
					events.add(event);
				}

			}

		}
		catch (Exception e) {

			e.printStackTrace();

		}

		closeStream(objin);

		RtLog2.debug("RP-Mixpanel",
				"in readEvents() - found events num: " + events.size());

		appContext.deleteFile("event_log");

	}

	/**
	 * Close errors are ignored. The callers have already finished reading, so nothing depends on
	 * the close succeeding.
	 */
	private static void closeStream(ObjectInputStream in) {
		try {
			in.close();
		}
		catch (IOException e) {
		}
	}

	/**
	 * Goes through getInstance rather than this, so acquire must already have been called. The
	 * device id is set here, which is what lets later reports include device_ID.
	 */
	public void startSession() {

		EventTracker.getInstance().setUserGuid(getUserGuid());
		EventTracker.getInstance().setDeviceId(IMPUtil.getDeviceId());

		notifyListeners();

	}

	/**
	 * Reports the pending "RealTimes_Collage" event. It starts from a JSONObject built from the
	 * event's stored properties and then overwrites the keys set below. putOpt skips null values.
	 * The event is removed even if building the report fails.
	 */
	public synchronized void trackCollage(SearchFilterState searchFilterState) {

		JSONObject properties;
		Event event = null;

		event = findEvent("RealTimes_Collage");

		if (event == null) {

			return;
		}

		try {

			properties = new JSONObject(event.getProperties());

			properties.put("Origination",
					getOriginationName(event.getOrigination()));

			properties.put("Type",
					searchFilterState.getSourceName());

			properties.put("Edit",
					searchFilterState.isActive());
			properties.put("Saved_Photo",
					searchFilterState.isPaused());
			properties.put("Saved", true);
			properties.put("Photo_Count",
					searchFilterState.getStartIndex());
			properties.put("Add_Photo",
					searchFilterState.getPageSize());
			properties.put("Remove_Photo",
					searchFilterState.getTotalCount());
			properties.put("Change_Layout",
					searchFilterState.isFiltered());
			properties.put("Pan_Zoom",
					searchFilterState.isSelected());
			properties.put("Border_Size",
					searchFilterState.getOffset());
			properties.put("Border_Radius",
					searchFilterState.getCount());
			properties.put("Border_Color",
					searchFilterState.isEnabled());
			properties.put("Border_Texture",
					searchFilterState.getQuery());
			properties.put("Sticker_selector",
					searchFilterState.isSorted());
			properties.put("Sticker_added",
					searchFilterState.isGrouped());
			properties.put("Sticker_count",
					searchFilterState.getLimit());

			properties.putOpt("Sticker_group",
					searchFilterState.getTagNames());
			properties.putOpt("Sticker_id",
					searchFilterState.getItemIds());

			properties.put("Re-order",
					searchFilterState.isHidden());

			addAllInfo(properties);
			send("RealTimes_Collage", properties);

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		removeEvent(event);

	}

	/**
	 * Reports that a screen was shown, as a "Screen_View" event naming it.
	 */
	public synchronized void trackScreen(String screenName) {
		// JSON errors are swallowed, so reporting a screen never throws to the caller.
		try {
			JSONObject properties = new JSONObject();
			properties.put("Screen_Name", screenName);
			addAllInfo(properties);
			send("Screen_View", properties);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Reports at most once every 30 days. The default of 0 makes the first call always send. The
	 * timestamp is stored only after send returns without an exception, so a failed attempt is
	 * retried on the next call.
	 */
	synchronized public void trackCameraRoll(int numVideos, int numPhotos) {

		JSONObject properties;
		long lastStatsTime = 0;
		long time;

		lastStatsTime = PreferenceStore.getLong2("camera_roll_stats", 0L);
		time = System.currentTimeMillis();
		// stats are sent at most once every 30 days

		if (time - lastStatsTime <= 30L * 24 * 60 * 60 * 1000) {

			return;
		}

		try {

			properties = new JSONObject();

			properties.put("Video_Count", numVideos);
			properties.put("Photo_Count", numPhotos);
			addAllInfo(properties);

			send("Camera_Roll_Stats", properties);

			PreferenceStore.putLong("camera_roll_stats", time);

		}
		catch (Exception e) {

		}
	}

	// Notification Handler

	@Override
	public void handleNotification(String notificationName, Object sender,
			Object options) {

	}

}
