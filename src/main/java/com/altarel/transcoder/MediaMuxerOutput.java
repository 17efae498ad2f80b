/*
 * Adapts Android's MediaMuxer to the MediaOutputWriter operations. It accepts only
 * FORMAT_MP4_NON_PROGRESSIVE and writes an MPEG-4 file at the output path. Each method forwards
 * directly to the muxer, so MediaMuxer's call order applies: addTrack for every track, then start,
 * writeSample, stop and release.
 */
package com.altarel.transcoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

import com.altarel.transcoder.HelixVideoTranscoder.Format;
import com.altarel.transcoder.HelixVideoTranscoder.State;

import app.media4.RtLog2;

public class MediaMuxerOutput extends MediaOutputWriter {

	private MediaMuxer muxer;


	private MediaMuxerOutput(String input, String output, Format format, Context context)
			throws TranscodingException {
		super(input, output, format, context);
		RtLog2.debug("RP-Transcode", "new AndroidMediaMuxer");
		try {
			// Any other format, and an IOException from creating the muxer, both surface as
			// STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE.
			if (format == Format.FORMAT_MP4_NON_PROGRESSIVE) {
				muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

			} else {
				throw new TranscodingException(
						State.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE,
						"this devices does not support this output format");

			}

		} catch (IOException e) {

			throw new TranscodingException(
					State.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE,
					"this devices does not support this output format");

		}

	}


	public static MediaOutputWriter create(String input, String output,
			Format format, Context context) throws TranscodingException {

		MediaOutputWriter ret;

		ret = new MediaMuxerOutput(input, output, format, context);
		return ret;

	}

	@Override
	int addTrack(MediaFormat format) {
		// The index returned here is the trackIndex that writeSample must later pass.
		return muxer.addTrack(format);
	}



	@Override
	void writeSample(int trackIndex, ByteBuffer buf, MediaCodec.BufferInfo bufferInfo) {
		muxer.writeSampleData(trackIndex,buf,bufferInfo);
	}


	@Override
	void release() throws Exception {

		muxer.release();
	}



	@Override
	void start() {

		muxer.start();
	}

	@Override
	void stop() throws Exception {

		muxer.stop();
	}
}
