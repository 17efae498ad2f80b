/*
 * Parses MP4 box data from a stream to get the time in milliseconds and the byte size of each sync
 * sample in the video track. The constructor walks the boxes with a reader given the container set
 * moov, trak, mdia, minf and stbl. It records each mdhd timescale and uses the following hdlr to
 * decide whether the current track is video. For video tracks, stts, stss and stsz or stz2 fill
 * the time-to-sample, sync-sample and size tables, and computeFrameTimes then combines them. When
 * a table is missing, oversized or unreadable, computation is skipped or aborted and the getters
 * return null.
 */
package app.media4;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Mp4SampleTable {

    /**
     * Sample numbers of sync samples as read from stss; they index sampleSizes directly.
     */
    private int[] syncSampleIds;

    /**
     * Length is the sample count plus one; element 0 is never filled.
     */
    private int[] sampleSizes;

    /**
     * Pairs of [sample count, sample delta] from stts; computeFrameTimes decrements the counts in
     * place, so the table can be consumed only once.
     */
    private int[][] timeToSampleEntries;

    /**
     * Millisecond time of each sync sample, in the same order as syncSampleIds.
     */
    private long[] sampleTimes;

    private int[] frameSizes;

    /**
     * Entry counts above this are rejected before any array is allocated.
     */
    private final int MAX_ENTRIES = 1000000;

    /**
     * Number of sync samples; it is -1 until stss is parsed and after some failures.
     */
    private int frameCount = -1;

    /**
     * Timescale of the first video track, copied from the mdhd seen before its hdlr.
     */
    private int videoTimescale = -1;
    /**
     * Timescale from the latest mdhd box, whatever the track type.
     */
    private int timescale = -1;

    public Mp4SampleTable(InputStream is) {
        Set<String> containers = new HashSet<>();
        containers.add("moov");
        containers.add("trak");
        containers.add("mdia");
        containers.add("minf");
        containers.add("stbl");
        RealTimesReader reader = new RealTimesReader(is, containers);

        boolean isVideoTrack = false;
        while (reader.advance()) {
            String boxtype = reader.getName();
            if ("mdhd".equals(boxtype)) {
                int value = readMdhdTimescale(reader.getData());
                this.timescale = value;
            } else if ("hdlr".equals(boxtype)) {
                String trackType = readHandlerType(reader.getData());
                // The result stays in force until the next hdlr, so it decides whether later
                // sample tables are parsed.
                isVideoTrack = "vide".equals(trackType);
                if (isVideoTrack && videoTimescale == -1) {
                    videoTimescale = timescale;
                }
            } else if ("stts".equals(boxtype) && isVideoTrack) {
                parseTimeToSample(reader.getData());
            } else if ("stss".equals(boxtype) && isVideoTrack) {
                parseSyncSamples(reader.getData());
            } else if ("stsz".equals(boxtype) && isVideoTrack) {
                parseSampleSizes(reader.getData());
            } else if ("stz2".equals(boxtype) && isVideoTrack) {
                parseCompactSampleSizes(reader.getData());
            } else if (syncSampleIds != null && frameCount >= 0 && sampleSizes != null &&
                    videoTimescale >= 0 && timeToSampleEntries != null) {
                // Reached only for a box not handled above once every table is present, so reading
                // stops without walking the rest of the stream.
                break;
            }
        }
        // Runs even when the walk ended without every table; computeFrameTimes checks its own
        // preconditions.
        computeFrameTimes();
    }

    private void parseTimeToSample(byte[] data) {
        try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data))) {
            // Skips the 4-byte version and flags before entry_count.
            dis.skip(4);
            int entryCount = dis.readInt();

            // frameCount is reset to -1 so computeFrameTimes and the getters treat the result as
            // unusable.
            if (entryCount > MAX_ENTRIES) {
                timeToSampleEntries = null;
                frameCount = -1;
                return;
            }

            timeToSampleEntries = new int[entryCount][2];

            for (int i = 0; i < entryCount; i++) {
                timeToSampleEntries[i][0] = dis.readInt();
                timeToSampleEntries[i][1] = dis.readInt();
            }
        } catch (Exception e) {
            RtLog2.errorWithCause("RP-RealTimes",e.getMessage(), e);
            timeToSampleEntries = null;
            frameCount = -1;
        }
    }

    private String readHandlerType(byte[] stsd) {
        String trackType = null;
        if (stsd != null) {
            try {
                // The handler type is the 4 bytes at offset 8, after version/flags and
                // pre_defined; an array shorter than 12 bytes throws here and null is returned.
                trackType = new String(stsd, 8, 4);
            } catch (Exception e) {
                RtLog2.errorWithCause("RP-RealTimes",e.getMessage(), e);
            }
        }
        return trackType;
    }

    private void computeFrameTimes() {
        // A positive timescale is required, which also keeps the division below from dividing by
        // zero.
        if (syncSampleIds != null && frameCount >= 0 &&
                sampleSizes != null && videoTimescale > 0 && timeToSampleEntries != null) {
            int totalCount = sampleSizes.length;
            long[] samplePtsTable = new long[totalCount];
            int entryIndex = 0;
            for (int i = 2; i < totalCount; i++) {
                if (entryIndex >= timeToSampleEntries.length) {
                    frameCount = -1;
                    return;
                }
                // Each slot adds the current stts delta to the previous slot; with a constant
                // delta of 1000, slots 1, 2 and 3 hold 0, 1000 and 2000.
                samplePtsTable[i] = samplePtsTable[i - 1] + timeToSampleEntries[entryIndex][1];
                // The current entry's remaining count is used up one sample at a time, then the
                // next entry takes over; running out of entries aborts with frameCount -1.
                --timeToSampleEntries[entryIndex][0];
                if (timeToSampleEntries[entryIndex][0] == 0) entryIndex++;
            }

            sampleTimes = new long[frameCount];
            frameSizes = new int[frameCount];
            for (int i = 0; i < frameCount; i++) {
                // A sync sample number outside the size table discards every result computed so
                // far.
                if (syncSampleIds[i] < 0 || syncSampleIds[i] >= totalCount) {
                    sampleTimes = null;
                    frameSizes = null;
                    frameCount = -1;
                    return;
                }
                // Converts timescale units to ms by multiplying first in long arithmetic; at
                // timescale 90000, a value of 180000 becomes 2000 ms.
                sampleTimes[i] = (samplePtsTable[syncSampleIds[i]] * 1000L) / (long) videoTimescale;
                frameSizes[i] = sampleSizes[syncSampleIds[i]];
            }
        }
    }

    private void parseSampleSizes(byte[] data) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            dis.skip(4); // skip version info
            // A non-zero common size means every sample has that size and no per-sample entries
            // are read.
            int commonSampleSize = dis.readInt();
            int sampleCount = dis.readInt();

            if (sampleCount > MAX_ENTRIES) {
                sampleSizes = null;
                return;
            }
            sampleSizes = new int[sampleCount + 1];
            // the sample size table is indexed from 1
            for (int i = 1; i <= sampleCount; i++) {
                sampleSizes[i] = (commonSampleSize == 0) ? dis.readInt() : commonSampleSize;
            }
            dis.close();
        } catch (Exception e) {
            RtLog2.errorWithCause("RP-RealTimes", e.getMessage(), e);
            sampleSizes = null;
        }
    }

    private void parseCompactSampleSizes(byte[] data) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            dis.skip(4); // skip version info
            dis.skip(3); // skip reserved bytes
            int fieldSize = dis.read(); // read field_size (4|8|16)
            int sampleCount = dis.readInt();
            int totalSize = sampleCount;
            if (sampleCount > MAX_ENTRIES) {
                sampleSizes = null;
                return;
            }
            sampleSizes = new int[totalSize + 1];
            // the sample size table is indexed from 1
            for (int i = 1; i <= sampleCount; i++) {
                if (fieldSize == 4) {
                    int sample = dis.read();
                    // With 4-bit fields each byte holds two sizes, high nibble first; a byte 0x35
                    // gives sizes 3 and 5, and the inner increment moves i past the second.
                    sampleSizes[i] = (sample >> 4) & 0xf;
                    // For an odd count, the low nibble of the last byte is ignored.
                    if (i < sampleCount) sampleSizes[++i] = sample & 0xf;
                } else if (fieldSize == 8) {
                    sampleSizes[i] = dis.read();
                } else if (fieldSize == 16) {
                    sampleSizes[i] = ((int) dis.readShort()) & 0xffff;
                }
            }
            dis.close();
        } catch (Exception e) {
            RtLog2.errorWithCause("RP-RealTimes", e.getMessage(), e);
            sampleSizes = null;
        }
    }

    private void parseSyncSamples(byte[] data) {
        try (DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data))) {
            dis.skip(4); // skip version info
            frameCount = dis.readInt();
            if (frameCount > MAX_ENTRIES) {
                // The overflow path sets frameCount to 0 rather than -1, but the getters still
                // return null because they need a positive count.
                frameCount = 0;
                syncSampleIds = null;
                return;
            }
            syncSampleIds = new int[frameCount];
            for (int i = 0; i < frameCount; i++) {
                syncSampleIds[i] = dis.readInt(); // the samples are numbered starting from 1
            }
        } catch (Exception e) {
            RtLog2.errorWithCause("RP-RealTimes", e.getMessage(), e);
            // frameCount may keep its value read above, but a null syncSampleIds alone makes
            // computeFrameTimes skip its work.
            syncSampleIds = null;
        }
    }

    private int readMdhdTimescale(byte[] data) {
        int result = -1;
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // The top byte of the first word is the version; version 0 has 32-bit creation and
            // modification times (8 bytes) and version 1 has 64-bit ones (16 bytes), and the
            // timescale follows them.
            int version = dis.readInt() >>> 24;
            if (version == 0) {
                dis.skip(8);
            } else if (version == 1) {
                dis.skip(16);
            }
            result = dis.readInt();
            dis.close();
        } catch (Exception e) {
            RtLog2.errorWithCause("RP-RealTimes", e.getMessage(), e);
        }
        return result;
    }

    public int[] getFrameSizes() {
        // Returns a copy, or null when there are no sync samples or computation failed.
        return (frameCount <= 0 || frameSizes == null) ? null : Arrays.copyOf(frameSizes, frameCount);
    }

    public long[] getSampleTimes() {
        return (frameCount <= 0 || sampleTimes == null) ? null : Arrays.copyOf(sampleTimes, frameCount);
    }
}
