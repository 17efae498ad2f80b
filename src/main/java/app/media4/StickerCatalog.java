/*
 * Holds sticker groups in static lists, plus a flat sticker list built lazily from them. setGroups
 * replaces the groups and drops the cache, getAllStickers rebuilds the cache on first use, and
 * findByName scans it.
 */
package app.media4;

import androidx.annotation.NonNull;

import com.altarel.realtimes.Sticker;
import com.altarel.realtimes.StickerGroup;

import java.util.ArrayList;
import java.util.List;

public class StickerCatalog {

    private static ArrayList<StickerGroup> stickerGroups = new ArrayList<>();

    /**
     * Null until getAllStickers builds it, and again after clear.
     */
    private static ArrayList<Sticker> cachedStickers;

    /**
     * Returns the first sticker whose name equals name, or null if none matches.
     */
    public static Sticker findByName(@NonNull String name) {
        for (Sticker each : getAllStickers()) {
            if (each.getName().equals(name)) {
                return each;
            }
        }
        return null;
    }

    public static void clear() {
        stickerGroups.clear();
        if (cachedStickers != null) {
            cachedStickers.clear();
            // rebuild the cache from the groups on next access
            cachedStickers = null;
        }
    }

    public static void setGroups(ArrayList<StickerGroup> groups) {
        clear();
        stickerGroups.addAll(groups);
    }

    @NonNull
    public static List<StickerGroup> getStickerGroups() {
        return stickerGroups;
    }

    @NonNull
    public static List<Sticker> getAllStickers() {
        if (cachedStickers == null) {
            // Groups are walked in order, so the flat list keeps each group's stickers in group
            // order.
            cachedStickers = new ArrayList<>(256);
            for (StickerGroup group : getStickerGroups()) {
                cachedStickers.addAll(group.getStickers());
            }
        }
        return cachedStickers;
    }
}
