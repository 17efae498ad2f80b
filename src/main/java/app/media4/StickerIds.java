package app.media4;

/**
 * Identifiers of the cloud stickers: the gpid of each sticker in the media library and the
 * address of the archive holding all sticker images.
 */
final class StickerIds {

    private StickerIds() {
    }

    /** Category 3, sticker 17 gives "rts://stickers/3/17". */
    static String getGlobalPersistentId(int categoryId, int stickerId) {
        return "rts://stickers/" + categoryId + "/" + stickerId;
    }

    static String getArchiveUrl() {
        return AppConfigHolder.getAppConfig().getBaseUrl() + "/stickers/stickers.zip";
    }
}
