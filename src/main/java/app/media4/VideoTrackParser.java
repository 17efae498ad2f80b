/*
 * Extracts the time in milliseconds and the size of each sync sample from an MP4-style atom
 * stream. The constructor walks the atoms with AtomReader, descending into moov, trak, mdia, minf
 * and stbl, and reads mdhd for the timescale and hdlr for the track kind. While the current track
 * is "vide" it parses stts runs, stss sync samples and stsz or stz2 sizes. The timescale is taken
 * from the last mdhd read, so mdhd must come before hdlr in a track. Once every table is present
 * and an unrelated atom appears, the walk stops. computeSampleTimes then builds the outputs, which
 * the getters return as copies, or as null when a table is missing.
 */
package app.media4;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class VideoTrackParser {
    /**
     * Number of stss entries, so it counts sync samples, not all samples; -1 means stss has not
     * been read.
     */
    private int sampleCount = -1;
    private int timescale = -1;
    private int trackTimescale = -1;
    /**
     * Rows of [sample count, time delta]. computeSampleTimes decrements the counts in place, so
     * the runs are used up after one pass.
     */
    private int[][] timeToSampleRuns;
    private long[] sampleTimesMs;
    /**
     * Indexed from 1, with index 0 unused, to match the 1-based sample numbers that stss holds.
     */
    private int[] sampleSizes;
    private int[] outputSizes;
    private int[] syncSamples;
    /**
     * Cap of 1,000,000 entries on every table before arrays are allocated.
     */
    private final int maxEntries = 1 * 1000 * 1000;

    public VideoTrackParser(InputStream input) {
        Set<String> containers = new HashSet<String>();
        containers.add("moov");
        containers.add("trak");
        containers.add("mdia");
        containers.add("minf");
        containers.add("stbl");
        // These container types are passed as the allowed set, so AtomReader steps into their
        // bodies instead of skipping them.
        AtomReader reader = new AtomReader(input, containers);
        boolean isVideoTrack = false;

        while (reader.next()) {
            String type = reader.getType();
            if ("mdhd".equals(type)) {
                trackTimescale = readTimescale(reader.getPayload());
            } else if ("hdlr".equals(type)) {
                String handlerType = readHandlerType(reader.getPayload());
                isVideoTrack = "vide".equals(handlerType);
                if (isVideoTrack && this.timescale == -1) {
                    this.timescale = this.trackTimescale;
                }
            } else if ("stts".equals(type) && isVideoTrack) {
                parseSttsRuns(reader.getPayload());
            } else if ("stss".equals(type) && isVideoTrack) {
                parseStss(reader.getPayload());
            } else if ("stsz".equals(type) && isVideoTrack) {
                parseStsz(reader.getPayload());
            } else if ("stz2".equals(type) && isVideoTrack) {
                parseStz2(reader.getPayload());
            } else {
                // Stops reading the stream early once all tables and the timescale are known,
                // instead of walking the rest of the file.
                if (syncSamples != null && sampleCount >= 0 && sampleSizes != null && timescale >= 0 && timeToSampleRuns != null) break;
            }
        }
        computeSampleTimes();
    }


    private void parseSttsRuns(byte[] payload) {
        try(DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(payload))) {
            // Skips the 4-byte version and flags field of the full box header.
            dataIn.skip(4);
            int count = dataIn.readInt();

            if (count < 0 || count > maxEntries) {
                timeToSampleRuns = null;
                sampleCount = -1;
                return;
            }

            // Each row takes 8 bytes; a payload too short for count rows throws EOFException,
            // which is caught below and clears the runs.
            timeToSampleRuns = new int[count][2];
            for(int i = 0; i < count; i++) {
                timeToSampleRuns[i][0] = dataIn.readInt();
                timeToSampleRuns[i][1] = dataIn.readInt();
            }
        } catch (Exception e) {
            RtLog2.errorWithCause("RP-VideoCuration", e.getMessage(), e);
            timeToSampleRuns = null;
            sampleCount = -1;
        }
    }

    private String readHandlerType(byte[] handlerBuf) {
        try {
            if (handlerBuf != null) {
                // The handler type follows 4 bytes of version and flags and 4 pre-defined bytes,
                // so it starts at offset 8.
                int start = 8;
                int len = 4;

                return new String(handlerBuf, start, len);
            }
        } catch (Exception e) {
            RtLog2.errorWithCause("RP-VideoCuration", e.getMessage(), e);
        }

        return null;
    }

    private void computeSampleTimes() {
        // When any table or the timescale is missing, the method returns and leaves both outputs
        // null, so the getters return null.
        if (syncSamples == null || sampleCount < 0 || sampleSizes == null || timescale <= 0 || timeToSampleRuns == null
                || syncSamples.length < sampleCount) {
            return;
        }

        int count = sampleSizes.length;
        long[] times = new long[count];

        int runsIndex = 0;
        // Each time is the previous one plus the current run's delta. times[0] and times[1] stay
        // 0, so with runs {{3,10},{5,20}} and a count of 5 the times are 0, 0, 10, 20, 30.
        for(int i = 2; i < count; i++) {
            if (runsIndex >= timeToSampleRuns.length) {
                // If the runs end before the samples do, the method returns with no outputs.
                return;
            }
            times[i] = times[i - 1] + timeToSampleRuns[runsIndex][1];
            timeToSampleRuns[runsIndex][0]--;
            if (timeToSampleRuns[runsIndex][0] == 0) {
                runsIndex++;
            }
        }

        long[] frameTimes = new long[sampleCount];
        int[] frameSizes = new int[sampleCount];
        for(int i = 0; i < sampleCount; i++) {
            int sample = syncSamples[i];
            if (sample < 0 || sample >= count) {
                return;
            }
            // Converts media units to milliseconds in long arithmetic; time 90000 with timescale
            // 90000 gives 1000 ms.
            frameTimes[i] = times[sample] * 1000 / timescale;
            frameSizes[i] = sampleSizes[sample];
        }
        sampleTimesMs = frameTimes;
        outputSizes = frameSizes;
    }

    private void parseStsz(byte[] payload) {
        try {
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(payload));
            dataIn.skip(4);
            int size = dataIn.readInt();
            int count = dataIn.readInt();

            if (count < 0 || count > maxEntries) {
                sampleSizes = null;
                return;
            }

            // One extra slot so sample number n maps to index n.
            sampleSizes = new int[count + 1];
            for (int i = 1; i <= count; i++) {
                // a size of 0 means each sample has its own size entry
                sampleSizes[i] = (size == 0) ? dataIn.readInt() : size;
            }
            dataIn.close();
        } catch (Exception e) {
            RtLog2.errorWithCause("RP-VideoCuration", e.getMessage(), e);
            sampleSizes = null;
        }
    }

    private void parseStz2(byte[] payload) {
        try {
            DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(payload));
            dataIn.skip(4);
            dataIn.skip(3);
            // Skips 3 reserved bytes after the version and flags, then reads the 1-byte field
            // size.
            int fieldSize = dataIn.read();
            int count = dataIn.readInt();

            int entries = count;
            if (count < 0 || count > maxEntries) {
                sampleSizes = null;
                return;
            }

            sampleSizes = new int[entries + 1];
            if (fieldSize == 4) {
                // Two samples per byte, high nibble first: the byte 0x35 gives sizes 3 and 5. Any
                // field size other than 4, 8 or 16 leaves every size 0.
                for (int i = 1; i <= count; i += 2) {
                    int data = dataIn.read();
                    sampleSizes[i] = (data >> 4) & 0x0f;
                    if (i + 1 <= count) {
                        sampleSizes[i + 1] = data & 0x0f;
                    }
                }
            }
            else if (fieldSize == 8) {
                // 8-bit fixed field size
                for (int i = 1; i <= count; i++) {
                    int size = dataIn.read();
                    sampleSizes[i] = size;
                }
            }
            else if (fieldSize == 16) {
                for (int i = 1; i <= count; i++) {
                    // Masks to unsigned, so a stored 0xFFFF gives 65535 rather than -1.
                    int size = 0xffff & dataIn.readShort();
                    sampleSizes[i] = size;
                }
            }
            dataIn.close();
        } catch (Exception e) {
            RtLog2.errorWithCause("RP-VideoCuration", e.getMessage(), e);
            sampleSizes = null;
        }
    }

    private void parseStss(byte[] payload) {
        try (DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(payload))) {
            dataIn.skip(4);
            // Assigned before the range check; an out-of-range count is then replaced by 0.
            sampleCount = dataIn.readInt();

            if (sampleCount < 0 || sampleCount > maxEntries) {
                sampleCount = 0;
                syncSamples = null;
                return;
            }

            syncSamples = new int[sampleCount];

            for (int i = 0; i < sampleCount; i++) {
                syncSamples[i] = dataIn.readInt();
            }
        } catch (Exception e) {
            RtLog2.errorWithCause("RP-VideoCuration", e.getMessage(), e);
            syncSamples = null;
        }
    }

    private int readTimescale(byte[] payload) {
        try (DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(payload))) {
            // The version is the top byte of the first int. Version 0 skips two 32-bit times (8
            // bytes) and version 1 skips two 64-bit times (16 bytes); any other version reads the
            // next int directly as the timescale.
            int version = dataIn.readInt() >>> 24;
            if (version == 0) {
                dataIn.skip(8);
            } else if (version == 1) {
                dataIn.skip(16);
            }
            int timescale = dataIn.readInt();
            dataIn.close();

            return timescale;
        } catch (Exception e) {
            RtLog2.errorWithCause("RP-VideoCuration", e.getMessage(), e);
            return -1;
        }
    }

    public int[] getFrameSizes() {
        if (sampleCount <= 0 || outputSizes == null) {
            return null;
        }
        // Returns copies, so callers cannot change the parser's arrays.
        return Arrays.copyOf(outputSizes, sampleCount);
    }

    public long[] getFrameTimesMs() {
        if (sampleCount <= 0 || sampleTimesMs == null) {
            return null;
        }
        return Arrays.copyOf(sampleTimesMs, sampleCount);
    }
}
