package com.altarel.transcoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import app.media4.RtLog2;

/**
 * Represents the object responsible for establishing and writing to a muxer of type {@link com.altarel.transcoder.HelixVideoTranscoder.Format}.
 * The method {@link com.altarel.transcoder.MediaOutputWriter#writeSample(int, java.nio.ByteBuffer, android.media.MediaCodec.BufferInfo)} will consume the byte buffer that will eventually
 * be write to the mp4 container.
 */
public abstract class MediaOutputWriter {


   protected final int trackIndex = -1;

   protected final int statusNone = 0;
   protected final int statusPending = 1;

    protected HelixVideoTranscoder.Format format;
    protected String outputPath;
    protected String inputPath;
    protected Context context;


    /**
     * Only stores the arguments; the subclass opens the output.
     */
    public MediaOutputWriter(String input, String output, HelixVideoTranscoder.Format format, Context context) throws TranscodingException{
        outputPath = output;
        inputPath = input;
        this.format = format;
        this.context = context;

    }

    /**
     * @param input is the path of the original input to transcode to a new mp4.
     * @param output is the path of the new mp4 that should be a result of the transcoding process.
     * @param format of the media container.
     * @param context application context.
     * @return an initialized {@link com.altarel.transcoder.MediaMuxerOutput} for
     * {@link com.altarel.transcoder.HelixVideoTranscoder.Format#FORMAT_MP4_NON_PROGRESSIVE}, otherwise null.
     * @throws Exception
     */
    public static MediaOutputWriter create(String input, String output, HelixVideoTranscoder.Format format, Context context) throws Exception{

        MediaOutputWriter ret = null;


        if(format == HelixVideoTranscoder.Format.FORMAT_MP4_NON_PROGRESSIVE){
            RtLog2.debug("RP-Transcode","format = FORMAT_MP4_NON_PROGRESSIVE create AndroidMediaMuxer ");

            ret = MediaMuxerOutput.create(input, output, format, context);

        }
        else{

            RtLog2.debug("RP-Transcode","format don't support return null ");
        }


        return ret;

    }

    /**
     * The muxer implementation delegates directly, so calls must follow MediaMuxer's order:
     * addTrack for each track, then start, writeSample, stop and release.
     */
    abstract void start() throws Exception;
    abstract void stop() throws Exception;

    /**
     * index must be a value returned by addTrack.
     */
    abstract void writeSample(int index, ByteBuffer packet, MediaCodec.BufferInfo pktInfo) throws Exception;


    abstract void release() throws Exception;

    abstract int addTrack(MediaFormat trackInfo);
}
