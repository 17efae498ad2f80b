/*
 * Encodes video drawn onto a surface into H.264 and PCM audio into AAC, and muxes both into one
 * MPEG-4 file. The constructor waits for any earlier instance's release, then starts both encoders
 * and opens the muxer. Callers then draw into getInputSurface, feed audio through
 * fillAudioEncoder, and pull output with drainEncoder. The muxer starts only after both encoders
 * have reported their output format, and samples that arrive earlier wait. release waits for both
 * final drains, then stops everything. A static flag makes new constructors wait until release
 * finishes.
 */
package com.altarel.IMP.realtimes.engine;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import app.media4.RtLog2;

public class AVEncoderCore {

    private static final String	SHORT_TAG	=	"RP-RT-Engine";

    public enum EncoderType {
        video, audio
    };

	// encoder / muxer state
	private MediaCodec videoEncoder;
	private MediaCodec audioEncoder;
	private MediaMuxer muxer;
	private Surface inputSurface;
	private MediaCodec.BufferInfo videoBufferInfo;
	private MediaCodec.BufferInfo audioBufferInfo;
	private ByteBuffer[] videoOutputBuffers;
	private ByteBuffer[] audioOutputBuffers;
	/**
	 * This is in microseconds, so each dequeueInputBuffer in fillAudioEncoder waits up to 10 ms.
	 */
	private final int timeoutUs = 10000;
	/**
	 * Set only when a drainEncoder call with endOfStream reaches that encoder's end-of-stream
	 * buffer. release waits for both flags.
	 */
	private boolean videoDrained;
	private boolean audioDrained;
	private volatile boolean muxerStarted;
	private int videoTrackIndex = -1;
	private int audioTrackIndex = -1;
	/**
	 * Static, so every instance shares it. It is true while any release runs, and constructors
	 * wait on it.
	 */
	protected static volatile boolean releasing;

	/**
	 * The last presentation time written for each track. The final drain uses it to keep
	 * timestamps from going backwards.
	 */
	private long videoLastTimestamp;
	private long audioLastTimestamp;
	
	private boolean released;
	private volatile int addedTrackCount;
	/**
	 * One video track and one audio track. The muxer starts when addedTrackCount reaches this
	 * value.
	 */
	private int expectedTrackCount = 2; 

	public AVEncoderCore(int width, int height, int videoBPS, int videoFPS, int audioBPS, int audioBPF,
			int audioChannels, File outputFile) throws IOException {

		long now = System.currentTimeMillis();
		// Polls every 50 ms and throws a RuntimeException after about 5 s. An interrupt is ignored
		// and the loop goes on.
		while(releasing) {
			// Wait for previous release to complete
			RtLog2.warn(SHORT_TAG, "AV EncCore Delaying async preparation until previous release completes...");
			try {
				Thread.sleep(50);
				if(Math.abs(System.currentTimeMillis() - now) > 5000) {
					RtLog2.error(SHORT_TAG, "AV EncCore Error while preparing encoder: previous release wait timeout");
					throw new RuntimeException("Error while preparing encoder: previous release wait timeout");
				}
			} catch(InterruptedException ex) { 
			}
		}
		
		addedTrackCount = 0;
		videoBufferInfo = new MediaCodec.BufferInfo();
		audioBufferInfo = new MediaCodec.BufferInfo();
		released = false;

		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);

		// COLOR_FormatSurface means frames come from the input surface, not from buffers. That
		// surface must be created after configure and before start, which is the order used below.
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_BIT_RATE, videoBPS);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, videoFPS);
		// Asks for a key frame every five seconds.
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
		RtLog2.debug(SHORT_TAG, "AV EncCore Video format: " + format);

		videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
		videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		inputSurface = videoEncoder.createInputSurface();
		videoEncoder.start();

		// audioBPF is passed as the sample-rate argument of createAudioFormat.
		format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, audioBPF, audioChannels);
		// Mono uses the AAC-ELD profile, and any other channel count uses AAC-LC.
		if (audioChannels == 1) {
			format.setInteger(MediaFormat.KEY_AAC_PROFILE,
					MediaCodecInfo.CodecProfileLevel.AACObjectELD);
		}
		else {
			format.setInteger(MediaFormat.KEY_AAC_PROFILE, 
					MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		}
		format.setInteger(MediaFormat.KEY_BIT_RATE, audioBPS);
		// Sizes the input buffers for audio chunks of up to 16 KiB.
		format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);

		try {
			audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
			audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			audioEncoder.start();

			muxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException | RuntimeException e) {
			releaseInputSurface();
			releaseCodecs();
			throw e;
		}
		videoTrackIndex = -1;
		audioTrackIndex = -1;
		muxerStarted = false;
	}

	public Surface getInputSurface() {
		return inputSurface;
	}

	/**
	 * Without endOfStream, this returns as soon as the encoder has nothing ready. With
	 * endOfStream, it polls until the end-of-stream buffer arrives. Any throwable inside is logged
	 * and not rethrown.
	 */
	public void drainEncoder(EncoderType encoderType, boolean endOfStream) {
		try {
            MediaCodec encoder = null;
            ByteBuffer[] outputBuffers = null;
            MediaCodec.BufferInfo bufferInfo = null;
            int trackIndex = -1;
            // These are local copies of one encoder's state. trackIndex and lastTimestamp are
            // written back to the matching fields whenever they change.
            long lastTimestamp = 0;

            if (encoderType == EncoderType.video) {
                encoder = videoEncoder;
                bufferInfo = videoBufferInfo;
                trackIndex = videoTrackIndex;
                lastTimestamp = videoLastTimestamp;
            }
            else {
                encoder = audioEncoder;
                bufferInfo = audioBufferInfo;
                trackIndex = audioTrackIndex;
                lastTimestamp = audioLastTimestamp;

            }

            if (endOfStream) {
                RtLog2.info(SHORT_TAG, "Final DrainEncoder for " + encoderType + " encoder");
            }

            if (endOfStream && encoderType == EncoderType.video) {
                // Audio end of stream is signalled differently, by the isLast flag on the last
                // buffer queued in fillAudioEncoder.
                encoder.signalEndOfInputStream();
            }

            while (true) {            
                int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, 10000);

                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // During a final drain a timeout just repeats the poll. The loop then ends
                    // only at the end-of-stream buffer, on the muxer wait timeout, or on an
                    // exception.
                    if (!endOfStream) {
                		break;      // out of while
                    }
                }
                else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = encoder.getOutputBuffers();
                    if (encoderType == EncoderType.video) {
                    	videoOutputBuffers = outputBuffers;
                    }
                    else {
                    	audioOutputBuffers = outputBuffers;
                    }
                }
                else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // A format change during the final drain is only logged and is not added to
                    // the muxer.
                    if (endOfStream) {
                        RtLog2.warn(SHORT_TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                    }
                    else {
                        if (muxerStarted) {
                            // No track can be added once the muxer has started. This exception is
                            // caught below, logged, and ends the drain.
                            throw new RuntimeException("format changed twice");
                        }

                        MediaFormat newFormat = encoder.getOutputFormat();
                        RtLog2.debug(SHORT_TAG, "encoder output format changed: " + newFormat);

                        // addTrack is only allowed before muxer.start. The two encoders' threads report
                        // their formats at the same time: one at a time, so neither count is lost.
                        synchronized (this) {
                        trackIndex = muxer.addTrack(newFormat);
                        if (encoderType == EncoderType.video) {
	                		videoTrackIndex = trackIndex;
	                	}
	                	else {
	                		audioTrackIndex = trackIndex;
	                	}

                        addedTrackCount++;
                        // Example: video reports first and the count becomes 1, so the muxer
                        // waits. Audio reports next, the count becomes 2, and the muxer starts.
                        if(addedTrackCount == expectedTrackCount) {
	                        // all tracks are added, start the muxer
	                        RtLog2.info(SHORT_TAG, "Starting media muxer");
	                        muxer.start();
	                        muxerStarted = true;
                        }
                        }
                    }
                }
                else if (encoderStatus < 0) {
                    RtLog2.warn(SHORT_TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                    // let's ignore it
                }
                else {
                    ByteBuffer encodedData = encoder.getOutputBuffer(encoderStatus);
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                                                       " was null");
                    }

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        // The codec config data was pulled out and fed to the muxer when we got
                        // the INFO_OUTPUT_FORMAT_CHANGED.  Ignore it.
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size != 0) {
                    	long now = 0;
                    	// The start time is taken only when the wait below will actually run.
                    	if(!muxerStarted && !released) {
                        	now = System.currentTimeMillis();
                    	}
                        // Data that arrives before the muxer starts waits here, polling every 50
                        // ms. The loop also ends once released is set. After about 5 s the buffer
                        // is handed back unwritten and the drain returns.
                        while(!muxerStarted && !released){
                               	RtLog2.warn(SHORT_TAG, "waiting for muxer to start... VideoIdx=" + videoTrackIndex + " AudioIdx=" + audioTrackIndex);
                               	try {
                               		Thread.sleep(50);
                               		if(Math.abs(System.currentTimeMillis() - now) > 5000) {
                               			RtLog2.error(SHORT_TAG, "Error while waiting for muxer to start!");
                               			encoder.releaseOutputBuffer(encoderStatus, false);
                               			return;
                               		}
                           		} catch(InterruptedException ex) { 
                          		}
                        }
                        
                        // Only in the final drain, a sample older than the last one written is
                        // moved up to that time. For example, 990000 µs arriving after 1000000 µs
                        // is written at 1000000.
                        if((endOfStream) && (bufferInfo.presentationTimeUs < lastTimestamp)) {
                               	RtLog2.warn(SHORT_TAG, "AV EncCore Fixing sample timestamp! New timestamp=" + lastTimestamp);
                               	bufferInfo.presentationTimeUs = lastTimestamp;
                        }

                        muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                        
                        lastTimestamp = bufferInfo.presentationTimeUs;
                        if (encoderType == EncoderType.video) {
	                		videoLastTimestamp = lastTimestamp;
	                	}
	                	else {
	                		audioLastTimestamp = lastTimestamp;
	                	}
                    }

                    // The buffer goes back to the codec whether or not its data was written.
                    encoder.releaseOutputBuffer(encoderStatus, false);

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // Outside a final drain, end of stream only stops this call, and the
                        // drained flag stays unset.
                        if (!endOfStream) {
	                        RtLog2.warn(SHORT_TAG, "AV EncCore reached end of stream unexpectedly");
	                        break;      // out of while
                        }
                        else {
	                        RtLog2.info(SHORT_TAG, "AV EncCore end of " + encoderType + " stream reached");
	                        if (encoderType == EncoderType.video) {
		                		videoDrained = true;		                	
		                		return;
		                	}
		                	else {
		                		audioDrained = true;		                	
		                		return;
		                	}
                        }
                    }
                }
            };
        }
        catch (Throwable tr) {
            // Errors, including the RuntimeExceptions thrown above, end the drain with only a log
            // line.
            RtLog2.error(SHORT_TAG, "Error in drainEncoder: " + tr.getMessage());
        }

        return;
	}

	/**
	 * Queues one chunk of PCM audio with its presentation time in microseconds. isLast marks it as
	 * the end of the audio stream.
	 */
	public void fillAudioEncoder(byte [] input, long timestamp, boolean isLast) {
		try {
			int inputBufIndex = audioEncoder.dequeueInputBuffer(timeoutUs);
			long now = System.currentTimeMillis();
			// When no input buffer is free, it drains pending output to free one and retries. If
			// none comes within about 1 s, it throws.
			while (inputBufIndex < 0) {
				drainEncoder(EncoderType.audio, false);
				inputBufIndex = audioEncoder.dequeueInputBuffer(timeoutUs);
				if(inputBufIndex < 0 && Math.abs(System.currentTimeMillis()-now) > 1000) {
					RtLog2.error(SHORT_TAG, "AV EncCore Cannot get audio input buffer!");
					throw new RuntimeException("Cannot get audio input buffer!");
				}
			}
			if (inputBufIndex >= 0) {
				ByteBuffer inputBuf = audioEncoder.getInputBuffer(inputBufIndex);
				// The chunk must fit in the buffer's remaining space, or put throws. The catch
				// below logs that.
				inputBuf.put(input);
				audioEncoder.queueInputBuffer(inputBufIndex, 0, input.length,
						timestamp, (isLast) ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
				// Until the audio track is added, each fill also drains, so the format change
				// reaches the muxer early and the muxer can start.
				if(audioTrackIndex < 0) {
					drainEncoder(EncoderType.audio, false);
				}
			} else {
				RtLog2.error(SHORT_TAG, "AV EncCore Cannot get audio input buffer!");
				throw new RuntimeException("Cannot get audio input buffer!");
			}
		} catch(Throwable ex) {
			// Any failure is logged and printed, and the chunk is not queued or is only partly
			// handled.
			RtLog2.error(SHORT_TAG, "AV EncCore fillAudioEncoder exception");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns a new array of the same length in which each 16-bit little-endian sample is
	 * multiplied by amplitudeScale. For example, 10000 at 0.5 becomes 5000.
	 */
	protected byte[] scalePcm(byte [] inputBuf, float amplitudeScale) {

		// scale the amplitude

		// Pulse-code modulation consists of reading the amplitude of a signal at regular (uniform) intervals,
		// and to quantize each sample to a digital value. 
		// We assume it to be 16 bits; an odd trailing byte fails on the missing high byte
		short [] shortArray = new short[(inputBuf.length + 1) / 2];

		// little-endian samples
		for (int i = 0; i < shortArray.length; i += 1) {
			// Masking with 0xFF stops sign extension. Bytes 0x10 then 0x27 give 0x2710, which is
			// 10000.
			int value = (0xFF & ((short)inputBuf[2*i+1])) << 8;
			value |= (0xFF & ((short)inputBuf[2*i]));

			shortArray[i] = (short)value;
		}

		for (int i = 0; i < shortArray.length; i++) {
			// The cast truncates the float product toward zero, e.g. 1001 at 0.5 gives 500.
			shortArray[i] = (short)(shortArray[i] * amplitudeScale);
		}

		// This is a fresh array, so the caller's buffer is left unchanged.
		inputBuf = new byte[inputBuf.length];
		int index = 0;
		for (int i = 0; i < shortArray.length; i++) {
			// Low byte first, to keep the little-endian order that was read.
			inputBuf[index++] = (byte)(shortArray[i]);
			inputBuf[index++] = (byte)(shortArray[i] >> 8);
		}

		return inputBuf;
	}

	public void releaseInputSurface() {
		// The field is nulled after release, so later calls do nothing.
		if (inputSurface != null) {
			inputSurface.release();
			inputSurface = null;
		}
	}

	/**
	 * Sets the static releasing flag so new instances wait. It then blocks, for up to about 5 s,
	 * until both drained flags are set, polling every 5 ms. Encoders are stopped before the muxer.
	 * released is set only if every step succeeds, and releasing is always cleared.
	 */
	public void release() {
		releasing = true;

		try {
			long now = System.currentTimeMillis();
			// If the 5 s wait runs out, release goes on even though the encoders are not drained.
			while (!(audioDrained && videoDrained) && Math.abs(System.currentTimeMillis() - now) <= 5000) {
				RtLog2.debug(SHORT_TAG, "Waiting for encoders to finish. Audio drained=" + audioDrained + " Video drained=" + videoDrained);
				try {
					Thread.sleep(5 /* 5 ms */);
				}
				catch (InterruptedException e) {
				}
			}

			if (videoEncoder != null) {
				try {
					// A failed flush is only logged, so stop and release still run.
					videoEncoder.flush();
				}
				catch (Throwable tr) {
					RtLog2.error(SHORT_TAG, "Error flushing video encoder=" + tr.getMessage());
				}		
				// If stop throws, the outer catch logs it, and releaseCodecs in finally still
				// frees what remains.
				videoEncoder.stop();
				videoEncoder.release();
				videoEncoder = null;
			}

			if (audioEncoder != null) {
				try {
					audioEncoder.flush();
				}
				catch (Throwable tr) {
					RtLog2.error(SHORT_TAG, "Error flushing audio encoder=" + tr.getMessage());
				}		
				audioEncoder.stop();
				audioEncoder.release();
				audioEncoder = null;
			}

			if (muxer != null) {
				// stop throws if the muxer never started, e.g. when only one track reported its
				// format. The catch logs that, and finally releases the muxer.
				muxer.stop();
				muxer.release();
				muxer = null;
			}
			released = true;
		}
		catch (Throwable t) {
			RtLog2.errorWithCause(SHORT_TAG, "Error occured releasing AVEncoderCore ", t);
		}
		finally {
			// Runs on every path. It frees whatever the steps above left held and clears the
			// static flag so waiting constructors can continue.
			releaseCodecs();
			releasing = false;
		}

	}

	/** Releases whichever of the encoders and the muxer are still held, without stopping them. */
	private void releaseCodecs() {
		if (videoEncoder != null) {
			videoEncoder.release();
			videoEncoder = null;
		}
		if (audioEncoder != null) {
			audioEncoder.release();
			audioEncoder = null;
		}
		if (muxer != null) {
			muxer.release();
			muxer = null;
		}
	}

}
