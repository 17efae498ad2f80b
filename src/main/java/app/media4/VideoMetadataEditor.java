/*
 * Rewrites metadata of an MP4 file parsed with mp4parser at construction. updateMetadata stamps a
 * creation time on every movie, media and track header box, writes the title and optionally a
 * rendered cover into the Apple item list under moov/udta/meta, then saves to outputPath when
 * anything changed. The user data box is found or created once and cached, and its size at that
 * moment is kept in udtaSize; save compares it with the final size and, when moov precedes mdat,
 * shifts chunk offsets by the difference. getUserDataBox must therefore run before the udta is
 * edited.
 */
package app.media4;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.MetaBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.StaticChunkOffsetBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.coremedia.iso.boxes.apple.AppleItemListBox;
import com.googlecode.mp4parser.AbstractContainerBox;
import com.googlecode.mp4parser.boxes.apple.AppleCoverBox;
import com.googlecode.mp4parser.boxes.apple.AppleNameBox;
import com.googlecode.mp4parser.util.Path;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.Theme;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class VideoMetadataEditor {

    private UserDataBox userDataBox;

    private String filePath;
    private MetaBox metaBox;
    private IsoFile isoFile;
    /**
     * -1 means not yet measured; 0 when the udta box was created here, so its whole size counts as
     * growth.
     */
    private long udtaSize = -1;

    public VideoMetadataEditor(String absolutePath) {
        loadFile(absolutePath);
    }


    /**
     * Searches all descendants depth-first, not only direct children, and returns the first match
     * or null.
     */
    public static Box findBox(Container box, String path) {
        List<Box> res = VideoMetadataEditor.findBoxes(box, new String[]{path});
        if (res.size() > 0) {
            return res.get(0);
        }
        return null;
    }

    private MetaBox getMetaBox() {
        if (metaBox == null) {
            UserDataBox udtaBox = getUserDataBox();
            metaBox = (MetaBox) findBox(udtaBox, "meta");
            if (metaBox == null) {
                metaBox = new MetaBox();
                udtaBox.addBox(metaBox);
            }
        }
        return metaBox;
    }

    public static List<Box> findBoxes(Container container, String[] path) {
        return collectBoxes(container, path, new ArrayList<Box>());
    }

    /**
     * Pre-order walk appending to boxes; a box is added once per equal entry in path, and matched
     * containers are still searched, so nested matches follow their parents.
     */
    public static List<Box> collectBoxes(Container container, String[] path, List<Box> boxes) {
        List<Box> containerBoxes = container.getBoxes();
        Iterator<Box> it = containerBoxes.iterator();
        while (it.hasNext()) {
            Box containerBox = it.next();
            for (int i = 0; i < path.length; i++) {
                if (containerBox.getType().equals(path[i])) {
                    boxes.add(containerBox);
                }
            }
            if (containerBox instanceof Container) {
                collectBoxes((Container) containerBox, path, boxes);
            }
        }
        return boxes;
    }


    /**
     * For each track's first stco, adds bytes to every offset and puts a StaticChunkOffsetBox with
     * the new values at the end of the parent's boxes; e.g. a udta grown from 100 to 2100 bytes
     * moves each offset by 2000. Empty tables are left as they are.
     */
    private static void shiftChunkOffsets(IsoFile file, long bytes) {
        List<Box> list = Path.getPaths(file, "/moov[0]/trak/mdia[0]/minf[0]/stbl[0]/stco[0]");
        Iterator<Box> it = list.iterator();
        while (it.hasNext()) {
            Box stcoBox = it.next();
            Container parent = stcoBox.getParent();
            // Edited in a copy and installed with setBoxes, so the parent's own list is only
            // replaced, not changed in place.
            List<Box> boxes = new LinkedList<>(parent.getBoxes());
            boxes.remove(stcoBox);
            long[] nc = ((ChunkOffsetBox) stcoBox).getChunkOffsets();
            for (int i = 0; i < nc.length; i++) {
                nc[i] += bytes;
            }
            if (nc.length > 0) {
                StaticChunkOffsetBox replacement = new StaticChunkOffsetBox();
                replacement.setChunkOffsets(nc);
                boxes.add(replacement);
                parent.setBoxes(boxes);
            }
        }
    }

    /**
     * A missing file or parse error becomes a RuntimeException, so the constructor fails; filePath
     * is set only after parsing succeeds.
     */
    private void loadFile(String absolutePath) {
        RtLog2.debug("RT-Story-metadata", "Load video metadata " + absolutePath);
        File img = new File(absolutePath);
        if (!img.exists()) {
            RtLog2.error("RT-Story-metadata", "Load video metadata failed. File does not exists " + absolutePath);
            throw new RuntimeException("File " + absolutePath + " not exists");
        }
        try {
            this.isoFile = new IsoFile(img.getAbsolutePath());
            this.filePath = absolutePath;
        } catch (IOException e) {
            RtLog2.errorWithCause("RT-Story-metadata", "Load video metadata failed. Error parsing metadata", e);
            throw new RuntimeException("Error parsing data from file " + absolutePath);
        }
        RtLog2.debug("RT-Story-metadata", "Video metadata loaded");
    }

    /**
     * Rejects layouts it does not handle (several mdat or any moof) with exceptions; otherwise the
     * first of moov or mdat among top-level boxes decides: moov first means growing it moves the
     * media data, so offsets need shifting.
     */
    public static boolean needsOffsetCorrection(IsoFile isoFile) {
        List<Box> firstPath = Path.getPaths(isoFile, "mdat");
        if (firstPath.size() > 1) {
            throw new RuntimeException("There might be the weird case that a file has two mdats. One before moov and one after moov. That would need special handling therefore I just throw an exception here. ");
        }
        List<Box> secondPath = Path.getPaths(isoFile, "moof");
        if (secondPath.size() > 0) {
            throw new RuntimeException("Fragmented MP4 files need correction, too. (But I would need to look where)");
        }
        for (Box box : isoFile.getBoxes()) {
            if ("mdat".equals(box.getType())) {
                return false;
            } else if ("moov".equals(box.getType())) {
                return true;
            }
        }
        // Reached when neither box is top-level.
        throw new RuntimeException("Could not determine whether offset correction is needed or not");
    }

    /**
     * Returns null on a failed render or IOException, so the caller leaves the cover untouched.
     */
    private byte[] renderThumbnail(RealTimesGroup rtGroup) {
        Theme theme = rtGroup.getTheme();
        StoryThumbnailRenderer thumbnailRenderer = new StoryThumbnailRenderer(theme.getBackgroundUrl(), theme);
        try {
            if (thumbnailRenderer.render() == null) {
                return null;
            }
            return thumbnailRenderer.toPngBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * With no meta box, builds meta with an mdir handler and an empty ilst; with one, returns its
     * ilst only if its handler passes the mdir and size check, otherwise null so title and cover
     * are skipped.
     */
    private AppleItemListBox getItemListBox() {
        UserDataBox udtaBox = getUserDataBox();
        MetaBox meta = (MetaBox) findBox(udtaBox, "meta");
        AppleItemListBox ilst;
        if (meta == null) {
            meta = getMetaBox();
            HandlerBox hdlr = new HandlerBox();
            hdlr.setHandlerType("mdir");
            meta.addBox(hdlr);
            ilst = new AppleItemListBox();
            meta.addBox(ilst);
        } else {
            HandlerBox hdlr = (HandlerBox) findBox(meta, "hdlr");
            if ("mdir".equals(hdlr.getHandlerType()) && hdlr.getSize() == 33) {
                ilst = (AppleItemListBox) findBox(meta, "ilst");
            } else {
                ilst = null;
            }
        }
        return ilst;
    }

    /**
     * Looks only at direct children of moov and caches the hit; udtaSize is recorded on first use
     * so later edits do not change the baseline.
     */
    private UserDataBox getUserDataBox() {
        AbstractContainerBox moov = this.isoFile.getMovieBox();
        if (userDataBox == null) {
            Iterator<Box> it = moov.getBoxes().iterator();
            while (it.hasNext()) {
                Box b = it.next();
                if (b instanceof UserDataBox) {
                    userDataBox = (UserDataBox) b;
                    break;
                }
            }
        }
        if (userDataBox == null) {
            userDataBox = new UserDataBox();
            udtaSize = 0;
            moov.addBox(userDataBox);
        } else {
            if (udtaSize == -1) {
                udtaSize = userDataBox.getSize();
            }
        }
        return userDataBox;
    }

    public void updateMetadata(RealTimesGroup rtGroup, Date creationTime, String outputPath) {
        RtLog2.warn("RT-Story-metadata", "Update video metadata");
        // Called first so udtaSize holds the original udta size before any box is changed.
        AppleItemListBox itemListBox = getItemListBox();
        boolean dirty = false;

        // Holds all mvhd, mdhd and tkhd boxes at any depth, not just tracks; each one marks the
        // file dirty.
        List<Box> tracks = findBoxes(isoFile, new String[]{"mvhd", "mdhd", "tkhd"});
        for (Box track : tracks) {
            if (track instanceof MediaHeaderBox) {
                ((MediaHeaderBox) track).setCreationTime(creationTime);
            } else if (track instanceof MovieHeaderBox) {
                ((MovieHeaderBox) track).setCreationTime(creationTime);
            } else if (track instanceof TrackHeaderBox) {
                ((TrackHeaderBox) track).setCreationTime(creationTime);
            } else {
                continue;
            }
            dirty = true;
        }

        RtLog2.warn("RT-Story-metadata", "Video date updated");
        // The title is written whenever an item list exists, even if unchanged, so the file is
        // then always saved.
        if (itemListBox != null) {
            RtLog2.debug("RT-Story-metadata", "Update video metadata - title");
            dirty = true;
            // An existing title box is reused, otherwise a new one is appended to the item list.
            AppleNameBox box = (AppleNameBox) findBox(itemListBox, "©nam");
            String title = rtGroup.getTitle();
            if (box == null) {
                box = new AppleNameBox();
                itemListBox.addBox(box);
            }
            box.setDataCountry(0);
            box.setDataLanguage(0);
            box.setValue(title);
            // The cover is written only when the app config enables it and rendering succeeded.
            if (AppConfigHolder.getAppConfig().isThumbnailMetadataEnabled()) {
                RtLog2.warn("RT-Story-metadata", "Update video metadata - thumbnail");
                byte[] thumbnail = renderThumbnail(rtGroup);
                if (thumbnail != null) {
                    AppleCoverBox coverBox = (AppleCoverBox) findBox(itemListBox, "covr");
                    if (coverBox == null) {
                        coverBox = new AppleCoverBox();
                        itemListBox.addBox(coverBox);
                    }
                    coverBox.setPng(thumbnail);
                }
            }
            RtLog2.warn("RT-Story-metadata", "Update video metadata - done");
        }
        if (dirty) {
            try {
                // Save failures are logged, not thrown to the caller.
                save(outputPath, true);
                RtLog2.error("RT-Story-metadata", "Update video metadata - changes saved");
            } catch (IOException e) {
                RtLog2.errorWithCause("RT-Story-metadata", "Update video metadata - saving changes failed", e);
                e.printStackTrace();
            }
        } else {
            RtLog2.error("RT-Story-metadata", "Update video metadata - no changes to save");
        }
    }

    /**
     * Growth is measured before writing; e.g. udtaSize 0 and a new udta of 500 bytes shifts
     * offsets by 500 when moov comes first. The whole box tree is written to fileName, and
     * alsoClose closes isoFile, which this class never reopens.
     */
    public void save(String fileName, boolean alsoClose) throws IOException {
        long userDataSize = 0;
        if (userDataBox != null) {
            userDataSize = userDataBox.getSize();
        }

        if (needsOffsetCorrection(isoFile)) {
            shiftChunkOffsets(isoFile, userDataSize - udtaSize);
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName);
            FileChannel fc = fos.getChannel();
            isoFile.getBox(fc);
        } finally {
            if (alsoClose) {
                if (this.isoFile != null) {
                    this.isoFile.close();
                }
            }
            if (fos != null) {
                fos.close();
            }
        }
    }
}
