package app.mediametadata;

/**
 * This is the MediaMetadata implementation for music items.
 *     
 */
public class MusicMetadata extends BaseMetadata {

	/**
	 * Extra columns specific to the music:
	 * - trackAlbum
	 * - trackArtist
	 * - trackDuration
	 * - trackNumber
	 * - trackGenre
	 * - trackTitle
	 * - trackCodec
	 */
	protected final static String[] trackColumns = {
		"trackAlbum",
		"trackArtist",
		"trackDuration",
		"trackNumber",
		"trackGenre",
		"trackTitle",
		"trackCodec"
	};

	/**
	 * There is one flag per trackColumns entry, in the same order. They are appended after the
	 * base flags, just as the columns are.
	 */
	protected final static int[] trackFlags = {
        2,
        2,
		1,
        2,
        2,
        2,
        2
	};

	public MusicMetadata() {
		// The backing table becomes "music_metadata2".
		super("music");
	}

	@Override
	protected int[] getBaseColumnFlags() {
        return concatInts(super.getBaseColumnFlags(),trackFlags);
    }

    @Override
    protected String[] getColumns() {
    	return concatStrings(super.getColumns(), trackColumns);
    }
}
