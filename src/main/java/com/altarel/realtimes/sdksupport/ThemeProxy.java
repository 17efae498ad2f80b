package com.altarel.realtimes.sdksupport;

import com.altarel.IMP.ui.text.TextAlignment;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

import app.media4.RtLog2;
import app.media4.SerializationUtils;

/**
 * ThemeProxy holds the settings of a selected theme: presentation texts,
 * audio, transitions, filter, remix options and pre-roll background.
 */
public class ThemeProxy implements Serializable
{
	/**
	 * Layout changes are tracked by VERSION inside the stream, so this UID stays fixed. Changing
	 * it would make every stream already written fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Presentation title
	 */
	private String mPresentationTitle;

	/**
	 * Presentation description
	 */
	private String mPresentationDescription;

	/**
	 * Audio asset type
	 */
	private AudioAssetTypeProxy mAudioAssetType;

	/**
	 * GPID for a chosen audio asset
	 */
	private String mAudioGpid;

	/**
	 * GPID for generated voice narration
	 */
	private String mVoiceNarrationGpid;

	/**
	 * GPID for audio item taken from video
	 */
	private String mAudioFromVideoGpid;

	/**
	 * GPIDs of one time purchased featured audio items in the story
	 */
	private List<String> mOneTimePurchasedFeaturedAudioGPIDs;

	/**
	 * Target duration
	 */
	private long mTargetDuration;

	/**
	 * Default transition
	 */
	private RealTimesTransitionProxy mTransitionType;

	/**
	 * Filter
	 */
	private RealTimesFilterProxy mFilterType;

	/**
	 * Random seed used for remix
	 */
	private long mRandomSeed;

	/**
	 * Will music track be changed on remix
	 */
	private boolean mIsTrackChangedOnRemix;

	/**
	 * Will scene order be shuffled on remix
	 */
	private boolean mIsSceneOrderShuffledOnRemix;

	/**
	 * Whether or not the story has a watermark/frame added as part of the theme
	 */
	private boolean mHasWatermark;

	/**
	 * Default real transition
	 */
	private RealTimesTransitionProxy mRealTransitionType;

	/**
	 * Audio start time offset
	 */
	private int mAudioStartTime;

	/**
	 * GPID of the item used as the pre-roll background
	 */
	private String mPrerollBackgroundItemGPID;

	/**
	 * Pre-roll background item start time
	 */
	private long mPrerollBackgroundItemStartTime;

	/**
	 * Pre-roll background color
	 */
	private int mPrerollBackgroundColor;

	/**
	 * Story title text alignment
	 */
	private TextAlignment titleAlignment;

	/**
	 * Story title font index
	 */
	private int titleFontIndex;

	/**
	 * Creates an instance of ThemeProxy.
	 *
	 * @param presentationTitle presentation title
	 * @param presentationDescription presentation description
	 * @param audioAssetType audio asset type
	 * @param audioGpid gpid of music track
	 * @param voiceNarrationGpid gpid of voice narration
	 * @param audioFromVideoGpid gpid of audio taken from video
	 * @param oneTimePurchasedFeaturedAudioGPIDs GPIDs of one time purchased featured
	 * audio items in the story
	 * @param targetDuration target duration
	 * @param transitionType default transition type
	 * @param filterType filter type
	 * @param randomSeed random seed used for remix
	 * @param isTrackChangedOnRemix whether the music track selection is randomized on remix
	 * @param isSceneOrderShuffledOnRemix whether the scene order is randomized on remix
	 * @param hasWatermark whether story has watermark/frame added by the theme
	 * @param realTransitionType default real transition type
	 * @param audioStartTime audio start time offset
	 * @param prerollBackgroundItemGPID GPID of the pre-roll background item
	 * @param prerollBackgroundItemStartTime pre-roll background item start time
	 * @param prerollBackgroundColor pre-roll background color
	 */
	public ThemeProxy(String presentationTitle,
					  String presentationDescription,
					  AudioAssetTypeProxy audioAssetType,
					  String audioGpid,
					  String voiceNarrationGpid,
					  String audioFromVideoGpid,
					  List<String> oneTimePurchasedFeaturedAudioGPIDs,
					  long targetDuration,
					  RealTimesTransitionProxy transitionType,
					  RealTimesFilterProxy filterType,
					  long randomSeed,
					  boolean isTrackChangedOnRemix,
					  boolean isSceneOrderShuffledOnRemix,
					  boolean hasWatermark,
					  RealTimesTransitionProxy realTransitionType,
					  int audioStartTime,
					  String prerollBackgroundItemGPID,
					  long prerollBackgroundItemStartTime,
					  int prerollBackgroundColor)
	{
		// The title alignment and font index are not constructor arguments. They stay null and 0
		// until their setters are called.
		mPrerollBackgroundItemGPID = prerollBackgroundItemGPID;
		mPrerollBackgroundItemStartTime = prerollBackgroundItemStartTime;
		mPrerollBackgroundColor = prerollBackgroundColor;
		mPresentationTitle = presentationTitle;
		mPresentationDescription = presentationDescription;
		mAudioAssetType = audioAssetType;
		mAudioGpid = audioGpid;
		mVoiceNarrationGpid = voiceNarrationGpid;
		mAudioFromVideoGpid = audioFromVideoGpid;
		mOneTimePurchasedFeaturedAudioGPIDs = oneTimePurchasedFeaturedAudioGPIDs;
		mTargetDuration = targetDuration;
		mTransitionType = transitionType;
		mFilterType = filterType;
		mRandomSeed = randomSeed;
		mIsTrackChangedOnRemix = isTrackChangedOnRemix;
		mIsSceneOrderShuffledOnRemix = isSceneOrderShuffledOnRemix;
		mHasWatermark = hasWatermark;
		mRealTransitionType = realTransitionType;
		mAudioStartTime = audioStartTime;
	}

	// Current serialization format version
	private static final int VERSION = 4;

	/**
	 * Recreates this instance from the supplied {@link ObjectInputStream}.
	 * Unknown versions are read in the current format.
	 *
	 * @param ois {@link ObjectInputStream}
	 * @throws IOException
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		// writeObject always writes this int first, before any field data.
		int version = ois.readInt();

		switch (version)
		{
			case 1:
				readVersion1(ois);
				break;
			case 2:
				readVersion2(ois);
				break;
			case 3:
				readVersion3(ois);
				break;
			// Any version number other than 1 to 3 is read in the version 4 layout. This covers
			// version 4 itself and anything unexpected.
			default:
				readVersion4(ois);
				break;
		}
	}

	/**
	 * Writes this instance to the supplied {@link ObjectOutputStream}.
	 *
	 * @param oos {@link ObjectOutputStream}
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		// Only the current layout is ever written. The readVersionN methods exist solely to load
		// older streams.
		oos.writeInt(VERSION);
		writeVersion4(oos);
	}

	/**
	 * @param titleAlignment
	 */
	public void setTitleAlignment(TextAlignment titleAlignment)
	{
		this.titleAlignment = titleAlignment;
	}

	/**
	 * Gets audio from video GPID
	 *
	 * @return GPID string
	 */
	public String getAudioFromVideoGpid()
	{
		return mAudioFromVideoGpid;
	}

	/**
	 * Gets audio GPID
	 *
	 * @return GPID string
	 */
	public String getAudioGpid()
	{
		return mAudioGpid;
	}

	/**
	 * Gets audio start time
	 *
	 * @return audio start time
	 */
	public int getAudioStartTime()
	{
		return mAudioStartTime;
	}

	/**
	 * Gets filter type
	 *
	 * @return filter type
	 */
	public RealTimesFilterProxy getFilterType()
	{
		return mFilterType;
	}

	/**
	 * Gets GPIDs of one time purchased featured audio items in the story.
	 *
	 * @return GPIDs of one time purchased featured audio items
	 */
	public List<String> getOneTimePurchasedFeaturedAudioGPIDs()
	{
		return mOneTimePurchasedFeaturedAudioGPIDs;
	}

	/**
	 * @return pre-roll background color
	 */
	public int getPrerollBackgroundColor()
	{
		return mPrerollBackgroundColor;
	}

	/**
	 * @return GPID of the pre-roll background item
	 */
	public String getPrerollBackgroundItemGPID()
	{
		return mPrerollBackgroundItemGPID;
	}

	/**
	 * @return background item start time
	 */
	public long getPrerollBackgroundItemStartTime()
	{
		return mPrerollBackgroundItemStartTime;
	}

	/**
	 * Gets presentation description
	 *
	 * @return presentation description string
	 */
	public String getPresentationDescription()
	{
		return mPresentationDescription;
	}

	/**
	 * Gets presentation title
	 *
	 * @return presentation title string
	 */
	public String getPresentationTitle()
	{
		return mPresentationTitle;
	}

	/**
	 * Gets the random seed used for remix
	 */
	public long getRandomSeed()
	{
		return mRandomSeed;
	}

	/**
	 * Gets real transition type
	 *
	 * @return {@link RealTimesTransitionProxy}
	 */
	public RealTimesTransitionProxy getRealTransitionType()
	{
		return mRealTransitionType;
	}

	/**
	 * Gets target duration
	 *
	 * @return target duration
	 */
	public long getTargetDuration()
	{
		return mTargetDuration;
	}

	public TextAlignment getTitleAlignment()
	{
		return titleAlignment;
	}

	public int getTitleFontIndex()
	{
		return titleFontIndex;
	}

	/**
	 * Gets default transition type
	 *
	 * @return {@link RealTimesTransitionProxy}
	 */
	public RealTimesTransitionProxy getTransitionType()
	{
		return mTransitionType;
	}

	/**
	 * Gets voice narration GPID
	 *
	 * @return GPID string
	 */
	public String getVoiceNarrationGpid()
	{
		return mVoiceNarrationGpid;
	}

	/**
	 * Check if the story has watermark/frame added as a part of the selected theme
	 */
	public boolean hasWatermark()
	{
		return mHasWatermark;
	}

	/**
	 * Check if story scenes order should be shuffled on remix
	 *
	 * @return If scene order should be shuffled on remix
	 */
	public boolean isSceneOrderShuffledOnRemix()
	{
		return mIsSceneOrderShuffledOnRemix;
	}

	/**
	 * Check if story music track should be changed on remix
	 *
	 * @return If music track should be changed on remix
	 */
	public boolean isTrackChangedOnRemix()
	{
		return mIsTrackChangedOnRemix;
	}

	/**
	 * Each readVersionN reads the full previous layout first and then appends its own fields. The
	 * field order must match the matching writeVersionN exactly.
	 */
	private void readVersion2(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		readVersion1(ois);
		mAudioStartTime = ois.readInt();
	}

	private void readVersion3(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		readVersion2(ois);
		// This is paired with writeNullableString in writeVersion3. A null GPID round-trips as
		// null.
		mPrerollBackgroundItemGPID = SerializationUtils.readNullableString(ois);
		mPrerollBackgroundItemStartTime = ois.readLong();
		mPrerollBackgroundColor = ois.readInt();
	}

	/**
	 * The alignment is stored as an enum constant name. An unknown name is logged and leaves the
	 * alignment at its current value, null on a fresh read. The font index is still read
	 * afterwards.
	 */
	private void readVersion4(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		readVersion3(ois);
		try {
			setTitleAlignment(Enum.valueOf(TextAlignment.class, ois.readUTF()));
		} catch (Exception e) {
			RtLog2.errorWithCause("RP-RealTimes", "Invalid story title text alignment", e);
		}
		setTitleFontIndex(ois.readInt());
	}

	/**
	 * @param titleFontIndex
	 */
	public void setTitleFontIndex(int titleFontIndex)
	{
		this.titleFontIndex = titleFontIndex;
	}

	/**
	 * Gets audio asset type
	 *
	 * @return {@link AudioAssetTypeProxy}
	 */
	public AudioAssetTypeProxy getAudioAssetType()
	{
		return mAudioAssetType;
	}

	/**
	 * Fields added after version 1 are not read here. On a version 1 stream the pre-roll fields
	 * keep their Java defaults (null and 0), and the alignment is null.
	 */
	private void readVersion1(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		mPresentationTitle = SerializationUtils.readNullableString(ois);
		mPresentationDescription = SerializationUtils.readNullableString(ois);
		mAudioAssetType = (AudioAssetTypeProxy) ois.readObject();
		mAudioGpid = SerializationUtils.readNullableString(ois);
		mVoiceNarrationGpid = SerializationUtils.readNullableString(ois);
		mAudioFromVideoGpid = SerializationUtils.readNullableString(ois);
		// The cast is unchecked, and the element types of the list are not verified.
		mOneTimePurchasedFeaturedAudioGPIDs = (List<String>)ois.readObject();
		mTargetDuration = ois.readLong();
		mTransitionType = (RealTimesTransitionProxy) ois.readObject();
		mFilterType = (RealTimesFilterProxy) ois.readObject();
		mRandomSeed = ois.readLong();
		mIsTrackChangedOnRemix = ois.readBoolean();
		mIsSceneOrderShuffledOnRemix = ois.readBoolean();
		mHasWatermark = ois.readBoolean();
		// This float is read and discarded so the fields after it stay aligned. writeVersion1
		// always writes 0 into this slot.
		ois.readFloat();
		mRealTransitionType = (RealTimesTransitionProxy) ois.readObject();

		// Version 1 streams carry no audio start offset, so it starts at zero.
		mAudioStartTime = 0;
	}

	private void writeVersion2(ObjectOutputStream oos) throws IOException
	{
		writeVersion1(oos);
		oos.writeInt(mAudioStartTime);
	}

	private void writeVersion3(ObjectOutputStream oos) throws IOException
	{
		writeVersion2(oos);
		SerializationUtils.writeNullableString(oos, mPrerollBackgroundItemGPID);
		oos.writeLong(mPrerollBackgroundItemStartTime);
		oos.writeInt(mPrerollBackgroundColor);
	}

	private void writeVersion4(ObjectOutputStream oos) throws IOException
	{
		writeVersion3(oos);
		// Renaming a TextAlignment constant would make older streams fail the Enum.valueOf lookup
		// in readVersion4.
		oos.writeUTF(getTitleAlignment() == null ? "" : getTitleAlignment().name());
		oos.writeInt(getTitleFontIndex());
	}

	private void writeVersion1(ObjectOutputStream oos) throws IOException
	{
		SerializationUtils.writeNullableString(oos, mPresentationTitle);
		SerializationUtils.writeNullableString(oos, mPresentationDescription);
		oos.writeObject(mAudioAssetType);
		SerializationUtils.writeNullableString(oos, mAudioGpid);
		SerializationUtils.writeNullableString(oos, mVoiceNarrationGpid);
		SerializationUtils.writeNullableString(oos, mAudioFromVideoGpid);
		oos.writeObject(mOneTimePurchasedFeaturedAudioGPIDs);
		oos.writeLong(mTargetDuration);
		oos.writeObject(mTransitionType);
		oos.writeObject(mFilterType);
		oos.writeLong(mRandomSeed);
		oos.writeBoolean(mIsTrackChangedOnRemix);
		oos.writeBoolean(mIsSceneOrderShuffledOnRemix);
		oos.writeBoolean(mHasWatermark);
		// This placeholder keeps the version 1 layout intact. Its value is ignored on read.
		oos.writeFloat(0);
		oos.writeObject(mRealTransitionType);
	}
}
