/*
 * Holds one player session started by an outside caller: it checks the launch intent, copies its
 * option bundle into a map, records the story's identity, collects stories, photos and videos
 * saved during the session and packs them into the result intent sent back. handleStoryIntent or
 * handleLaunchIntent must run first, since file naming, saved-story entries and result intents
 * read the options, story type, generation type and callback they store. Saved videos are copied
 * out of the asset cache, given a JSON metadata file and, if asked, a rendered thumbnail, and
 * saved files are offered to the media scanner.
 */
package app.media4;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Base64;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.IMP.ui.application.StoryEditorActivity;
import com.altarel.realtimes.PhotoCollageViewer;
import com.altarel.realtimes.StoryGenerationType;
import com.altarel.realtimes.StoryType;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoryPlayerSession {

	private static StoryPlayerSession instance = null;
	private Map<String, Object> options;
	private String storyId;
	private StoryType storyType;
	private StoryGenerationType generationType;
	private PhotoCollageViewer.CollageDisplayContext collageDisplayContext;
	private IMPUtil.ParentPartnerId parentPartnerId;
	private ResultCallback resultCallback;

	/**
	 * Baseline set by setModifiedGroup; its theme is compared when the result intent is built.
	 */
	private RealTimesGroup modifiedGroup;
	/**
	 * These lists stay null until something is saved, so result intents leave out empty
	 * categories.
	 */
	private ArrayList<StoryProxy> savedStories;
	private ArrayList<MediaItemProxy> savedPhotos;
	private ArrayList<MediaItemProxy> savedVideos;
	private ArrayList<StoryProxy> albumStories;

	private StoryPlayerSession() {
	}

	/**
	 * Writes the title and fixed description fields as JSON into the story media directory, named
	 * after the asset file name.
	 */
	private void saveVideoMetadata(MediaItem mediaItem) {
		File jsonFile = buildMetadataFile("option_story_media_directory", ".json", mediaItem);
		FileWriter jsonWriter = null;
		boolean saved = false;
		try {
			jsonWriter = new FileWriter(jsonFile);
			jsonWriter.write(buildMetadataJson(mediaItem));
			saved = true;
		} catch (IOException ex) {
			RtLog2.error("RP-Application", "IOException while trying to save savedVideo metadata " + ex);
		} catch (JSONException ex) {
			RtLog2.error("RP-Application", "JSONException while trying to save savedVideo metadata " + ex);
		} finally {
			if (jsonWriter != null) {
				try {
					jsonWriter.close();
				} catch (IOException ex) {
					RtLog2.error("RP-Application", "IOException while trying to close savedVideo metadata " + ex);
					// A failed close may leave partial content, so it also counts as a failure.
					saved = false;
				}
			}
			// Only an incomplete metadata file is removed.
			if (!saved) {
				jsonFile.delete();
			}
		}
	}

	private boolean isStoryModified(RealTimesGroup group) {
		// The group counts as modified when its theme differs from the stored copy.
		return modifiedGroup != null && !modifiedGroup.getTheme().isSameAs(group.getTheme());
	}

	public static synchronized StoryPlayerSession getInstance() {
		if (null == instance) {
			instance = new StoryPlayerSession();
		}
		return instance;
	}

	/**
	 * Appends the story ID, UTF-8 encoded as URL-safe Base64 without line breaks, to the dated
	 * name. For ID "ab" and index 4 this gives <dir>/rt_<year>_<month>_<day>_4_YWI=.mp4; with no
	 * story ID the underscore part is left out.
	 */
	private File newOutputFile(String dirOption, String extension) {
		
		StringBuilder sb = new StringBuilder(generateFileName(dirOption, extension));
		if (storyId != null) {
			String idEncoded = Base64.encodeToString(storyId.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP | Base64.URL_SAFE);
			sb.append('_').append(idEncoded);
		}
		sb.append(extension);
		return new File(sb.toString());
	}
	
	/**
	 * The directory option must hold a File, since it is cast; the name follows whatever file the
	 * asset URL points to at call time.
	 */
	private File buildMetadataFile(String dirOption, String extension, MediaItem podcast) {
		String nameWithoutExtension = podcast.getAssetUrl().getFileName();
		File storyDir = (File) getOption(dirOption);
		StringBuilder sb = new StringBuilder(storyDir.getAbsolutePath() + "/").append(nameWithoutExtension).append(extension);
		return new File(sb.toString());
	}

	/**
	 * Drops the shared session so the next getInstance starts with no options, story or saved
	 * lists.
	 */
	public static synchronized void reset() {
		instance = null;
	}

	/**
	 * Returns an absolute path without extension: "rt_" and today's date as year_month_day_, then
	 * the index IMPUtil.nextFileIndex gives for that prefix, extension and directory.
	 */
	private String generateFileName(String option, String extension) {
		File dir = (File) getOption(option);
		String prefix = "rt_" + DateFormat.format("yyyy_MM_dd_", new Date());
		String suffix = String.valueOf(IMPUtil.nextFileIndex(prefix, extension, dir));
		return new File(dir, prefix +suffix).getAbsolutePath();
	}
	

	/**
	 * Runs only when option_generate_thumbnail holds true; a missing option skips it, and a
	 * non-Boolean one fails the cast, which is swallowed.
	 */
	private void generateThumbnail(MediaItem mediaItem, RealTimesGroup group) {
		boolean checkIfCacheExists = false;
		try {
			Object option = getOption("option_generate_thumbnail");;
			if (option != null) {
				checkIfCacheExists = (Boolean)option;
			}
		} catch (Exception nullException) { }
		Theme theme = group.getTheme();
		if (checkIfCacheExists && (theme != null)) {
			try {
				// The theme background is preferred; the item's artwork is the fallback source.
				URL thumbnailUrl = theme.getBackgroundUrl();
				if (thumbnailUrl == null) {
					thumbnailUrl = mediaItem.getArtworkURL();
				}
				if (thumbnailUrl != null) {
					StoryThumbnailRenderer renderer = new StoryThumbnailRenderer(thumbnailUrl, theme);

					if (renderer.render() != null) {
						File thumbnailFile = buildMetadataFile("option_story_media_directory", ".jpg", mediaItem);
						URL thumbnailFileUrl = renderer.saveToFile(thumbnailFile);

						if (thumbnailFileUrl != null) {
							// The old artwork is deleted only when it is a local file, and only
							// after the new thumbnail was written.
							URL artworkUrl = mediaItem.getArtworkURL();
							if (artworkUrl != null && artworkUrl.isFile()) {
								File artworkFile = new File(artworkUrl.getPath());
								artworkFile.delete();
							}

							mediaItem.setArtworkURL(thumbnailFileUrl);
						}
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Newest first at index 0. storyType and generationType must already be set by
	 * handleStoryIntent, since their ordinals are read.
	 */
	private void addSavedStory(RealTimesGroup group) {
		if (null == savedStories) {
			savedStories = new ArrayList<>();
		}
		savedStories.add(0, group.toStoryProxy(storyId, storyType.ordinal(), generationType.ordinal()));
	}

	/**
	 * A NullPointerException from the existence or .nomedia checks is ignored, and no scan is
	 * requested then.
	 */
	private void scanMediaFile(MediaItemProxy savedMediaItem) {
		URL contentUrl = new URL(savedMediaItem.getAssetUri().toString());

		File file = contentUrl.toFile();
		try {
			if (file.exists() && shouldScanFile(file)) {
				notifyMediaScanner(file);
			}
		} catch (NullPointerException ignored) {
		}
	}

	public static void notifyMediaScanner(File file) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(file);
		intent.setData(uri);
		ApplicationState.getInstance().sendBroadcast(intent);
	}

	/**
	 * Copies the cached export into a new dated .mp4 in the saved-videos directory. The cached
	 * asset is deleted and the item repointed at the new file only after the copy succeeds; on
	 * failure both stay as they were.
	 */
	private boolean exportSavedVideo(MediaItem mediaItem, String exportFilename) {
		File clipFile = newOutputFile("option_saved_videos_directory", ".mp4");
		AssetCacheManager cacheMgr = AssetCacheManager.getInstance();
		File cacheFile = cacheMgr.findAsset(exportFilename);
		boolean fileCopied = IMPUtil.copyFile(cacheFile.getAbsolutePath(), clipFile.getAbsolutePath());

		if (!fileCopied) {
			return false;
		}

		cacheMgr.deleteAsset(exportFilename);
		mediaItem.setFileName(clipFile.getName());
		mediaItem.setAssetUrl(URL.fromFile(clipFile));
		return true;
	}

	/**
	 * Always sets resultCode to RESULT_OK; story details are added only for a non-null group, and
	 * each list only once it exists.
	 */
	private Intent buildResultIntent(RealTimesGroup group) {
		Intent resultIntent = new Intent("com.altarel.RealPlayerCloud.EXT_INVOCATION_END");
		if (group != null) {
			resultIntent.putExtra("LastPlayedStory", group.toStoryProxy(storyId, storyType.ordinal(), generationType.ordinal()));
			resultIntent.putExtra("StoryModifiedWithinRTPlayer", isStoryModified(group));
		}
		resultIntent.putExtra("resultCode", Activity.RESULT_OK);
		if (savedStories != null) {
			resultIntent.putExtra("SavedStories", savedStories);
		}
		if (albumStories != null) {
			resultIntent.putExtra("AlbumStories", albumStories);
		}
		if (savedVideos != null) {
			resultIntent.putExtra("SavedVideos", savedVideos);
		}
		return resultIntent;
	}

	private String buildMetadataJson(MediaItem mediaItem) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("Title", mediaItem.getTitle());
		jsonObject.put("Description", "RealTimes Story");
		jsonObject.put("Comment", "Produced by RealNetworks");
		jsonObject.put("Composer", "realtimes_android");
		return jsonObject.toString();
	}

	/**
	 * Metadata waits for a successful copy because its file name comes from the asset URL that
	 * exportSavedVideo just replaced; the thumbnail is tried either way.
	 */
	private void saveVideoAndThumbnail(MediaItem mediaItem, String exportFilename, RealTimesGroup story) {

		boolean fileCopied = exportSavedVideo(mediaItem, exportFilename);

		if (fileCopied) {
			saveVideoMetadata(mediaItem);
		}

		generateThumbnail(mediaItem, story);
	}

	/**
	 * A .nomedia file in the same folder tells the media scanner to skip that folder.
	 */
	private boolean shouldScanFile(File file) {
		File parent = file.getParentFile();
		File nomedia = new File(parent, ".nomedia");
		return !nomedia.exists();
	}


	/**
	 * Gives "partner;subscriber"; an absent subscriber option shows as the text "null", and the
	 * partner ID must have been set first.
	 */
	public String getSubscriberInfo() {
		String partnerIdString = getParentPartnerIdString();
		String subscriberIdString = getStringOption("option_subscriber_id");
		return partnerIdString + ";" + subscriberIdString;
	}

	public PhotoCollageViewer.CollageDisplayContext getCollageDisplayContext() {
		return collageDisplayContext;
	}

	/**
	 * Keeps a new RealTimesGroup built from the argument rather than the caller's instance.
	 */
	public void setModifiedGroup(RealTimesGroup group) {
		modifiedGroup = new RealTimesGroup(group);
	}

	public StoryGenerationType getGenerationType() {
		return generationType;
	}

	public String getStoryId() {
		return storyId;
	}

	public StoryType getStoryType() {
		return storyType;
	}

	/**
	 * Reports code 0, which equals Activity.RESULT_CANCELED, through the callback stored by
	 * handleIntent.
	 */
	public void finishWithResult() {
		Intent result = new Intent();
		result.putExtra("resultCode", 0);
		resultCallback.sendResultToCallerAndFinish(0, result);
	}

	/**
	 * Unlike buildResultIntent, the caller picks the code and only saved photos are attached.
	 */
	public Intent buildPhotosResultIntent(int resultCode) {
		Intent resultIntent = new Intent("com.altarel.RealPlayerCloud.EXT_INVOCATION_END");
		resultIntent.putExtra("resultCode", resultCode);
		if (savedPhotos != null) {
			resultIntent.putExtra("SavedPhotos", savedPhotos);
		}
		return resultIntent;
	}

	public interface ResultCallback {
		void sendResultToCallerAndFinish(int resultCode, Intent data);
	}

	/**
	 * Returns null on success, or 2 when the URI's scheme is not realtimes or its scheme-specific
	 * part is not //play/from_sdk, 3 when SDK_VERSION is listed in ErrorMessages.allowedKeys, 5
	 * when optionsBundle is missing. An early return stores no options or callback.
	 */
	public Integer handleIntent(Intent intent, ResultCallback callback) {
		Uri uri = intent.getData();
		if (!uri.getScheme().equals("realtimes") || !uri.getSchemeSpecificPart().equals("//play/from_sdk")) {
			return 2;
		}

		String sdkVersion = intent.getStringExtra("SDK_VERSION");
		if (ErrorMessages.allowedKeys.contains(sdkVersion)) {
			return 3;
		}

		Bundle bundle = intent.getBundleExtra("optionsBundle");
		if(bundle == null) {
			return 5;
		}

		bundle.getParcelableArrayList("option_collage_sticker_groups");

		collageDisplayContext = (PhotoCollageViewer.CollageDisplayContext) bundle.getSerializable("option_collage_display_context");
		if (collageDisplayContext == null) {
			collageDisplayContext = PhotoCollageViewer.CollageDisplayContext.COLLAGE;
		}

		AppConfig appConfig = AppConfigHolder.getAppConfig();

		Boolean option_story_auto_play_mode = (Boolean)bundle.get("option_story_auto_play_mode");
		// Auto play stays enabled unless the bundle explicitly holds false.
		appConfig.setEnabled(option_story_auto_play_mode == null ? true : option_story_auto_play_mode);

		String optionEncodedWatermarkText = bundle.getString("option_encoded_watermark_asset_name");
		if(optionEncodedWatermarkText != null) {
			appConfig.setWatermarkText(optionEncodedWatermarkText);
		}

		int logoWatermark = bundle.getInt("option_player_watermark_drawable_id", 0);
		// A non-zero drawable ID is handed to appConfig and switches the watermark on; 0 means
		// none was given.
		if(logoWatermark != 0) {
			appConfig.setOutputQuality(logoWatermark);
			appConfig.setWatermarkEnabled(true);
		}

		// The map is rebuilt from every bundle key, replacing any earlier options.
		Map<String, Object> opts = new HashMap<>();
		for(String key : bundle.keySet()) {
			opts.put(key, bundle.get(key));
		}

		options = opts;

		resultCallback = callback;
		return null;
	}

	/**
	 * Null before any intent has been handled or when the key is absent.
	 */
	public Object getOption(String key) {
		if (options != null) {
			return options.get(key);
		}
		return null;
	}

	/**
	 * A successful copy is recorded on the calling thread before the wrapped callback is posted to
	 * the UI thread; failed copies are not recorded, and a null callback is allowed.
	 */
	public ShareController.GroupCopyCallback wrapCallback(final ShareController.GroupCopyCallback callback) {
		return new ShareController.GroupCopyCallback() {
			@Override
			public void onCopied(final RealTimesGroup originalGroup, final RealTimesGroup copiedGroup, final Exception e) {
				if (copiedGroup != null && e == null) {
					addSavedStory(copiedGroup);
				}
				if (callback != null) {
					ApplicationState.getInstance().runOnUiThread(new Runnable() {
						public void run() {
							callback.onCopied(originalGroup, copiedGroup, e);
						}
					});
				}
			}
		};
	}

	/**
	 * Newest first; the scan uses the proxy's asset URI.
	 */
	public void addSavedPhoto(MediaItem savedMediaItem) {
		if (savedPhotos == null) {
			savedPhotos = new ArrayList<>();
		}
		MediaItemProxy entry = savedMediaItem.toMediaItemProxy();
		savedPhotos.add(0, entry);
		scanMediaFile(entry);
	}

	/**
	 * Export runs first so the proxy put in the list carries the copied clip's URL; without an
	 * export name the item is listed as it is.
	 */
	public void addSavedVideo(MediaItem savedMediaItem, String exportFilename, RealTimesGroup story) {
		if (exportFilename != null) {
			saveVideoAndThumbnail(savedMediaItem, exportFilename, story);
		}

		if (savedVideos == null) {
			savedVideos = new ArrayList<>();
		}

		MediaItemProxy entry  = savedMediaItem.toMediaItemProxy();
		savedVideos.add(0, entry);
		scanMediaFile(entry);
	}

	public void finishPlayer(RealTimesGroup group, StoryEditorActivity storyEditorActivity) {
		RtLog2.debug("RP-RealTimes", "Dismissing player");
		Intent resultIntent = buildResultIntent(group);
		// buildResultIntent always puts RESULT_OK, so that is the code passed on.
		int resultCode = resultIntent.getIntExtra("resultCode", 8);
		storyEditorActivity.sendResultToCallerAndFinish(resultCode, resultIntent);
	}

	public void setParentPartnerId(IMPUtil.ParentPartnerId parentPartnerId) {
		this.parentPartnerId = parentPartnerId;
	}

	/**
	 * Unlike handleStoryIntent, keeps whatever story ID and types were stored earlier.
	 */
	public Integer handleLaunchIntent(Intent intent, ResultCallback callback) {
		return handleIntent(intent, callback);
	}

	public String getParentPartnerIdString() {
		return this.parentPartnerId.toString();
	}

	public String getStringOption(String key) {
		Object option = getOption(key);
		if (option != null) {
			return (String)option;
		}
		return null;
	}

	/**
	 * Returns 7 without storing anything when the Story extra is missing or either ordinal is
	 * outside its enum; otherwise the story fields are set before handleIntent runs and stay set
	 * even if it returns an error code.
	 */
	public Integer handleStoryIntent(Intent intent, ResultCallback callback) {
		StoryProxy inputStory = (StoryProxy)intent.getSerializableExtra("Story");
		if (inputStory == null) {
			return 7;
		}

		StoryType[] storyTypes = StoryType.values();
		StoryGenerationType[] generationTypes = StoryGenerationType.values();
		int storyTypeIndex = inputStory.getStoryType();
		int generationTypeIndex = inputStory.getGenerationType();
		if (storyTypeIndex < 0 || storyTypeIndex >= storyTypes.length
				|| generationTypeIndex < 0 || generationTypeIndex >= generationTypes.length) {
			return 7;
		}

		storyId = inputStory.getIdentifier();
		storyType = storyTypes[storyTypeIndex];
		generationType = generationTypes[generationTypeIndex];
		return handleIntent(intent,callback);
	}
}
