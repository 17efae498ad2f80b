/*
 * Drains encoded video from the encoder into the muxer and places queued non-video samples from
 * pendingInput behind each written video sample. drainEncoder2 is called with false while
 * transcoding. In that case it returns after at most one data buffer, or as soon as no output is
 * ready. It is called with true at the end, when it signals end of input, loops until the encoder
 * reports end of stream, and then writes every entry still queued. The static
 * HelixVideoTranscoder.endTime carries the last written video time from one call to the next, and
 * seekStartUs holds the first written video time so that earlier queued samples are dropped.
 */
package com.altarel.transcoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;

import com.altarel.transcoder.HelixVideoTranscoder.BufferEntry;
import com.altarel.transcoder.HelixVideoTranscoder.Format;
import com.altarel.transcoder.HelixVideoTranscoder.Profile;
import com.altarel.transcoder.HelixVideoTranscoder.TranscodingListener;

import app.media4.RtLog2;

/**
 * This class will handle and stop pulling data from the encoders and pushing its data into the mp4 files. The method {@link com.altarel.transcoder.EncoderDrainer#drainEncoder2(boolean)} will loop internally until there is
 * nothing left to dequeue. Index values which are less than zero would be considered meta data denoting the current state of the encoder.
 */
public class EncoderDrainer extends TranscoderBase {

    /**
     * Private, so instances are made only through create.
     */
    private EncoderDrainer(File input, File output, Format format, Profile profile, TranscodingListener progressListener, Context context) {
        super(input, output, format, profile, progressListener, context);

    }

    public static EncoderDrainer create(File input, File output, Format format, Profile profile, TranscodingListener progressListener, Context context) {
        return new EncoderDrainer(input, output, format, profile, progressListener, context);

    }


    /**
     * Returns a bit set: RESULT_VIDEO_EXTRACTED when any output buffer was handled, and
     * RESULT_NO_MORE_VIDEO once the encoder flags end of stream.
     */
    @Override
    protected int drainEncoder2(boolean isEndOfStream) throws Exception {

        RtLog2.debug("RP-Transcode","drainEncoder(" + isEndOfStream + ")");
        int result = 0;

        long audioPresentationTime = -1;
        int packetCount = 0;

        if (isEndOfStream) {
            RtLog2.debug("RP-Transcode","sending EOS to encoder");
            // After this signal the encoder eventually emits a buffer flagged
            // BUFFER_FLAG_END_OF_STREAM, which is what ends the loop below on the final call.
            encoder.signalEndOfInputStream();
        }

        while (true) {
            // The timeout is in microseconds, so each poll waits at most 10 ms.
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000L);


            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!isEndOfStream) {
                    // On a non-final call the method returns so the caller can feed more input,
                    // instead of blocking here.
                    break; // out of while
                } else {
                    RtLog2.debug("RP-Transcode","no output available, spinning to await EOS");
                }
            } else if (shouldSkipFrame(encoderStatus)) {
                onCodecReady(encoder);
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = encoder.getOutputFormat();

                RtLog2.debug("RP-Transcode","encoder output format changed: " + newFormat);

                MediaFormat audioFormat = null;

                // A value of -1 means the source has no audio track, so startMuxer receives a null
                // audio format.
                if (audioTrack != -1) {
                    audioFormat = extractor.getTrackFormat(audioTrack);
                }
                startMuxer(newFormat, audioFormat);


            } else if (encoderStatus < 0) {
                // Other negative statuses, such as the deprecated output-buffers-changed notice,
                // are logged and the loop polls again.
                RtLog2.warn("RP-Transcode","unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                // let's ignore it

            } else { // encoderStatus >= 0
                ByteBuffer encoderOutputBuffer = getOutputBuffer(encoder, encoderStatus);

                if (encoderOutputBuffer == null) {


                    throw new Exception("encoderOutputBuffer " + encoderStatus + " was null");
                }

                // write encoded data to muxer(need to adjust presentationTimeUs
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {


                    RtLog2.debug("RP-Transcode","ignoring BUFFER_FLAG_CODEC_CONFIG");
                    // Codec-config data already arrives through the output format, so setting the
                    // size to zero skips the write. The buffer is still released and still counted
                    // as extracted.
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size != 0) {

                    // Keeps the encoder's original timestamp, because presentationTimeUs may be
                    // rewritten below. This original value feeds seekStartUs and the window for
                    // non-video samples.
                    long videoPresentationTime = bufferInfo.presentationTimeUs;
                    long pts = bufferInfo.presentationTimeUs;
                    if (HelixVideoTranscoder.endTime != -1) {

                        RtLog2.verbose("RP-Transcode","VIDEO sample at: " + pts + ", mLastVideoPts " + HelixVideoTranscoder.endTime);


                        // Example: with endTime 500000 and duration 33333, an end-of-stream buffer
                        // stamped 500000 is rewritten to 533333 so that it follows the previous
                        // sample. A non-final out-of-order buffer is only logged and is written
                        // unchanged.
                        if (pts <= HelixVideoTranscoder.endTime) {
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {

                                bufferInfo.presentationTimeUs = (HelixVideoTranscoder.endTime + HelixVideoTranscoder.duration);
                                RtLog2.verbose("RP-Transcode","VIDEO sample at: " + pts + " modified pts " + bufferInfo.presentationTimeUs);

                            }

                            RtLog2.warn("RP-Transcode","Wrong VIDEO pts sequenct at: " + pts + " mLastVideoPts " + HelixVideoTranscoder.endTime);
                        }
                    }

                    // Writing output sample
                    RtLog2.verbose("RP-Transcode","Writing VIDEO sample at: " + pts);

                    muxer.writeSample(videoMuxerTrack, encoderOutputBuffer, bufferInfo);

                    RtLog2.verbose("RP-Transcode","sent " + bufferInfo.size + " bytes to muxer");


                    if (endOfInput == false) {

                        // Only the first video sample written sets seekStartUs. Later calls leave
                        // it fixed.
                        endOfInput = true;

                        seekStartUs = videoPresentationTime;


                    }

                    // Stores the possibly adjusted time, which is the reference for the ordering
                    // check on the next buffer.
                    HelixVideoTranscoder.endTime = bufferInfo.presentationTimeUs;

                    BufferEntry vrtrEntry;


                    // Entries are peeked before they are polled, so an entry past the window stays
                    // queued for the next video sample.
                    while ((vrtrEntry = pendingInput.peek()) != null) {
                        audioPresentationTime = vrtrEntry.info.presentationTimeUs; // write in sequence....

                        RtLog2.verbose("RP-Transcode","Writing NON video in peek audioPresentationTime : " + audioPresentationTime);

                        // Entries stamped earlier than the first written video sample go to
                        // pendingOutput without being written.
                        if (endOfInput && audioPresentationTime < seekStartUs) {
                            // samples before the first video sample are not written
                            pendingInput.poll();
                            pendingOutput.add(vrtrEntry);
                            continue;
                        }

                        // Example: with duration 33333 and video at 100000, an entry at 120000 is
                        // written. An entry at 140000 stops the loop and stays queued.
                        if (audioPresentationTime < HelixVideoTranscoder.duration + videoPresentationTime) {

                            RtLog2.verbose("RP-Transcode","in AndroidSrufaceVideo Writing NON video sample from track " + vrtrEntry.index + "at: "
                                    + videoPresentationTime + " <= " + vrtrEntry.info.presentationTimeUs + " < "
                                    + (HelixVideoTranscoder.duration + videoPresentationTime));
                            muxer.writeSample(audioMuxerTrack,
                                    vrtrEntry.buffer,
                                    vrtrEntry.info);
                            pendingInput.poll();
                            pendingOutput.add(vrtrEntry);
                        } else {
                            break;
                        }

                    }


                }// end if ( bufferInfo.size != 0 )


                // Set for every non-negative index, including buffers whose size was zeroed above.
                result |= HelixVideoTranscoder.RESULT_VIDEO_EXTRACTED;

                //This method releases ByteBuffer obtained from the previous call to #getOutputBuffers or #getOutputBuffer(int). The optional parameter
                // render is valid only for surface encoding, which won't be the case here.

                encoder.releaseOutputBuffer(encoderStatus, false);


                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // End of stream stops the loop even on a non-final call, where it is only
                    // logged as unexpected.
                    result |= HelixVideoTranscoder.RESULT_NO_MORE_VIDEO;

                    if (!isEndOfStream) {
                        // not expected
                        RtLog2.warn("RP-Transcode","reached end of stream unexpectedly");


                    } else {
                        RtLog2.debug("RP-Transcode","end of stream reached");
                    }
                    break; // out of while
                }

                // A non-final call handles exactly one data buffer. Format-change and skipped
                // statuses keep looping.
                if (!isEndOfStream) {
                    break; // out of while
                }


            }


        }

        //  we need to drain the pendingInput

        if (isEndOfStream) {
            BufferEntry entry;
            // The final flush writes each remaining entry to the audio track with no window check,
            // after the last video sample.
            while ((entry = pendingInput.poll()) != null) {
                RtLog2.verbose("RP-Transcode","Writing Audio video sample at the end... from track " + entry.index + "at: " + entry.info.presentationTimeUs);

                muxer.writeSample(audioMuxerTrack,
                        entry.buffer,
                        entry.info);
                pendingOutput.add(entry);
                packetCount++;

            }

            // Logs only when more than one entry was flushed.
            if (packetCount > 1) {
                RtLog2.info("RP-Transcode","Did write out " + packetCount + " non audio packets at the end of the stream!");
            }
        }

        return result;
    }


}
