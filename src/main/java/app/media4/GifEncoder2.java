/*
 * Writes a GIF89a stream. startWithOptions writes the signature, each addFrame call emits one
 * frame's blocks, and finish writes the trailer; addFrame needs the stream that start sets. The
 * first frame also writes the logical screen, a global palette padded to 256 entries and
 * optionally the looping extension, while later frames carry a local palette. repeatCount and
 * frameDelay hold the width and height passed to startWithOptions, as the code uses them.
 */
package app.media4;

import java.io.IOException;
import java.io.OutputStream;

class GifEncoder2 {
    private int repeatCount;
    private int frameDelay;
    private boolean started = false;
    private OutputStream out;
    private boolean firstFrame = true;

    /**
     * NETSCAPE2.0 application extension: introducer 0x21, label 0xFF and the 11-byte identifier,
     * then a 3-byte sub-block with id 1 holding a little-endian loop count (0 means loop forever),
     * then the terminator.
     */
    private void writeLoopExtension(int loopCount) throws IOException {
        out.write(0x21);
        out.write(0xff);
        out.write(11);
        writeString("NETSCAPE2.0");
        out.write(3);
        out.write(1);
        writeShort(loopCount);
        out.write(0);
    }

    private void writeGraphicControl(int delayTime, int disposalMethod, int transparentColor) throws IOException {
        out.write(0x21);
        out.write(0xf9);
        out.write(4);
        int transpIndex;
        int defDisp;
        if (transparentColor == -1) {
            transpIndex = 0;
            defDisp = 0;
        } else {
            transpIndex = 1;
            defDisp = 2;
        }
        // A negative disposal picks the default: 2 (restore to background) when a transparent
        // index is given, otherwise 0. The packed byte keeps disposal in bits 2-4 and the
        // transparency flag in bit 0.
        int disp = disposalMethod >= 0? (disposalMethod & 7) : defDisp;
        out.write(0 | (disp << 2) | 0 | transpIndex);
        writeShort(delayTime);
        // A value of -1 is written as its low byte, 0xFF, but the transparency flag is then 0, so
        // decoders ignore it.
        out.write(transparentColor);
        out.write(0);
    }

    private void writeImageDescriptor(boolean firstFrame, int frameHeight, int pixelCount, int frameWidth) throws IOException {
        out.write(0x2c);
        writeShort(0);
        writeShort(0);
        writeShort(frameWidth);
        writeShort(frameHeight);
        if (firstFrame) {
            out.write(0);
        } else {
            // 0x80 marks a local color table and the low bits give its size field; addFrame writes
            // that table right after this descriptor.
            out.write(0x80 | pixelCount);
        }
    }

    private void writePalette(byte[] palette) throws IOException {
        out.write(palette, 0, palette.length);
        // Pads to 768 bytes, which is 256 RGB entries; a palette of 768 bytes or more gets no
        // padding.
        int n = (3 * 256) - palette.length;
        for (int i = 0; i < n; i++) {
            out.write(0);
        }
    }

    private void writeLogicalScreen(int logicalHeight, int pixelCount, int logicalWidth) throws IOException {
        writeShort(logicalWidth);
        writeShort(logicalHeight);
        // 0x80 sets the global color table flag, 0x70 a color resolution of 8 bits per primary,
        // and the low bits the table size; the background index and aspect ratio follow as 0.
        out.write(0x80 | 0x70 | pixelCount);
        out.write(0);
        out.write(0);
    }

    protected void writePixels(int colorDepth, int frameWidth, int frameHeight, byte[] pixels) throws IOException {
        LzwEncoder enc = new LzwEncoder(frameWidth, frameHeight, pixels, colorDepth);
        enc.encode(out);
    }

    protected void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            out.write((byte) s.charAt(i));
        }
    }

    /**
     * Writes one GIF frame. The first frame also writes the logical screen,
     * the palette and, if requested, the loop extension.
     */
    void addFrame(CipherParams frame, int logicalWidth, int logicalHeight, int logicalColorDepth) throws IOException {
        if (firstFrame) {
            if (repeatCount == -1) {
                // With a start width of -1, the first frame's offset and length supply the width
                // and height used from then on.
                repeatCount = frame.getOffset();
                frameDelay = frame.getLength();
            }
            writeLogicalScreen(frameDelay, frame.getTagSize(), repeatCount);
            writePalette(frame.getIv());
            if (logicalWidth >= 0) {
                writeLoopExtension(logicalWidth);
            }
        }
        writeGraphicControl(logicalColorDepth, logicalHeight, frame.getVersion());
        writeImageDescriptor(firstFrame, frameDelay, frame.getTagSize(), repeatCount);
        if (!firstFrame) {
            writePalette(frame.getIv());
        }
        writePixels(frame.getHeaderSize(), repeatCount, frameDelay, frame.getKey());
        firstFrame = false;
    }

    /**
     * Writes the GIF trailer and flushes the output.
     * The stream is not closed.
     */
    public boolean finish() {
        if (!started) return false;
        boolean ok = true;
        started = false;
        try {
            out.write(0x3b); // gif trailer
            out.flush();
        } catch (IOException e) {
            ok = false;
        }
        // Clearing out and resetting firstFrame lets the same encoder start a new image.
        out = null;
        firstFrame = true;
        return ok;
    }

    /**
     * Starts writing a GIF image to the given stream.
     *
     * @param os OutputStream to write to.
     */
    public boolean start(OutputStream os) {
        return startWithOptions(os, -1, -1);
    }

    /**
     * Starts writing a GIF image; a width of -1 takes the size from the first frame.
     */
    public boolean startWithOptions(OutputStream os, int width, int height) {
        if (os == null) return false;
        boolean ok = true;
        this.out = os;
        this.repeatCount = width;
        this.frameDelay = height;
        try {
            writeString("GIF89a");
        } catch (IOException e) {
            ok = false;
        }
        return started = ok;
    }

    protected void writeShort(int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }
}
