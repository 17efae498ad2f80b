/*
 * Turns a list of image uris into an H.264 MP4 using MediaCodec and MediaMuxer. encodeToFile
 * configures the encoder and then loops. Each free input buffer gets the next frame, decoded by
 * the loader and written by writeFrame as YUV into the codec's input Image. The frame is stamped
 * at its index times frameDurationMs, and once the frames run out an empty end-of-stream buffer is
 * queued. After each input step, drain passes finished output to the muxer, which starts only when
 * the encoder reports its output format. The codec, muxer and descriptor are then released in that
 * order.
 */
package app.media4;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Size;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Encodes animation frames into an H.264 MP4: each frame bitmap from the loader is scaled to the
 * animation size, converted to YUV 4:2:0 and shown for frameDurationMs.
 */
class ImageVideoEncoder {

    /**
     * How long to wait for an input or output buffer, in microseconds (10 ms); a timeout just
     * returns to the loop.
     */
    private static final long TIMEOUT_US = 10000L;

    private final ThumbnailLoader loader;
    private final int width;
    private final int height;

    ImageVideoEncoder(ThumbnailLoader loader, Size size) {
        this.loader = loader;
        // The encoder wants even dimensions.
        this.width = size.getWidth() & ~1;
        // Together with the line above, clearing bit 0 rounds odd sizes down (641 x 481 becomes
        // 640 x 480), so every 2 x 2 block has exactly one chroma sample.
        this.height = size.getHeight() & ~1;
    }

    /** fileName is a file path or a content uri, which is opened through resolver. */
    void encodeToFile(String fileName, List<Uri> frames, ContentResolver resolver, int frameDurationMs) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        // Four bits per pixel per second: 640 x 480 asks for 1,228,800 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        // Frames per second from the display time, never below 1: 40 ms gives 25, while 1500 ms
        // gives 1000 / 1500 = 0, raised to 1; the inner Math.max keeps a zero duration from
        // dividing by zero.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.max(1, 1000 / Math.max(1, frameDurationMs)));
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        ParcelFileDescriptor pfd = null;
        MediaMuxer muxer = null;
        MediaCodec codec = null;
        try {
            // Content uris cannot be opened by path, so they go through a read-write descriptor
            // that stays open until the muxer has been released.
            if (fileName.startsWith(ContentResolver.SCHEME_CONTENT)) {
                pfd = resolver.openFileDescriptor(Uri.parse(fileName), "rw");
                muxer = new MediaMuxer(pfd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } else {
                muxer = new MediaMuxer(fileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Held in an array so drain can set it; -1 until the output format arrives.
            int[] track = { -1 };
            int next = 0;
            boolean inputDone = false;
            boolean outputDone = false;
            while (!outputDone) {
                if (!inputDone) {
                    int index = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        // Presentation time in microseconds: with 40 ms frames the fourth frame
                        // (next 3) is stamped 120,000, and the end-of-stream buffer takes the slot
                        // just after the last frame.
                        long ptsUs = next * frameDurationMs * 1000L;
                        if (next < frames.size()) {
                            writeFrame(codec.getInputImage(index), loader.decode(frames.get(next)));
                            // A full YUV 4:2:0 frame: one luma byte per pixel plus two
                            // quarter-size chroma planes, 1.5 bytes per pixel.
                            codec.queueInputBuffer(index, 0, width * height * 3 / 2, ptsUs, 0);
                            next++;
                        } else {
                            codec.queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        }
                    }
                }
                // Draining after every input attempt hands output buffers back so the encoder can
                // keep taking input; the loop ends only when the end of stream comes out.
                outputDone = drain(codec, muxer, info, track);
            }
        } finally {
            if (codec != null) {
                codec.release();
            }
            try {
                if (muxer != null) {
                    muxer.release();
                }
            } catch (IllegalStateException ignored) {
                // the muxer never started: nothing was written
            }
            if (pfd != null) {
                pfd.close();
            }
        }
    }

    // Writes what the encoder has ready; true once the end of stream came out.
    private static boolean drain(MediaCodec codec, MediaMuxer muxer, MediaCodec.BufferInfo info, int[] track) {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            // Nothing ready within the timeout: return so more input can be queued.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The format carries the codec's configuration data, so the track can only be
                // added and the muxer started at this point.
                track[0] = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                // Configuration buffers are skipped because the format already holds them; samples
                // that arrive before a track exists are dropped.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track[0] >= 0) {
                    muxer.writeSampleData(track[0], data, info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // Stopping a muxer that never started would throw, so it is stopped only when
                    // a track was added.
                    if (track[0] >= 0) {
                        muxer.stop();
                    }
                    return true;
                }
            }
        }
    }

    // ARGB to YUV 4:2:0 (BT.601), honouring the image's plane strides.
    private void writeFrame(Image image, Bitmap bitmap) throws IOException {
        // A frame the loader cannot decode aborts the whole encode; the finally block in
        // encodeToFile still releases everything.
        if (bitmap == null) {
            throw new IOException("Missing animation frame");
        }
        // Scales to exactly the encoder size, ignoring the source's aspect ratio.
        Bitmap frame = Bitmap.createScaledBitmap(bitmap, width, height, true);
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        Image.Plane[] planes = image.getPlanes();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = argb[y * width + x];
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                // Integer BT.601 studio-range luma: white gives (220 * 255 + 128) >> 8 = 219, plus
                // 16 = 235.
                put(planes[0], x, y, ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is sampled once per 2 x 2 block, from its top-left pixel.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    put(planes[1], x / 2, y / 2, ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    put(planes[2], x / 2, y / 2, ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    private static void put(Image.Plane plane, int x, int y, int value) {
        // Absolute put at the row and pixel strides, so the same code fills both planar and
        // interleaved chroma layouts; values are clamped to 0..255 first.
        plane.getBuffer().put(y * plane.getRowStride() + x * plane.getPixelStride(), (byte) Math.max(0, Math.min(255, value)));
    }
}
