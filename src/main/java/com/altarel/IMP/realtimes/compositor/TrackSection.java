/*
 * Base class for one timed piece of a track. It holds a source range within the media, a target
 * range on the composition timeline, and where the media comes from. The URL constructor sorts the
 * scheme into a source type and keeps either a path or an asset name. getPath and getAssetName
 * throw when asked for a kind the section does not hold. The constructor and both target setters
 * recompute duration, so it always equals targetEnd minus targetStart. progressAt uses duration,
 * and getSpeed uses the two ranges.
 */
package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.device.VerizonDevice;
import com.altarel.IMP.device.GenericRemoteDevice;
import com.altarel.util.URL;

public abstract class TrackSection {
	public static enum SourceType {  
		undefined,  
		httpStream,
		file,
		asset
	};

	protected SourceType sourceType = SourceType.undefined;

	protected String path;
	protected String assetName;

	protected int sourceStart;
	protected int sourceEnd;
	protected int targetStart;
	protected int targetEnd;
	protected int duration;

	protected URL url;

    protected TrackSection(int sourceStart, int sourceEnd, int targetStart, int targetEnd) {
        this.sourceStart = sourceStart;
        this.sourceEnd = sourceEnd;
        this.targetStart = targetStart;
        this.targetEnd = targetEnd;
        // duration is set here. setTargetStart and setTargetEnd recompute it.
        this.duration = targetEnd - targetStart;
    }


	protected TrackSection(URL url, String assetPrefix, int sourceStart, int sourceEnd, int targetStart, int targetEnd) {
		this(sourceStart, sourceEnd, targetStart, targetEnd);

		// A null URL or an unrecognised scheme leaves sourceType undefined, with only the ranges
		// set.
		if (url != null) {		
			this.url = url;
			String protocol = url.getScheme();
			if (protocol.equalsIgnoreCase("file")) {
				sourceType = SourceType.file;
				path = url.getPath();

			}
			else if (protocol.equalsIgnoreCase("vzw")) {
				sourceType = SourceType.httpStream;

				// Device schemes are rewritten into a device URL, and its spec becomes the path,
				// so getPath treats them like any http stream.
				URL tmpUrl = VerizonDevice.toDeviceUrl(url);				
				path = tmpUrl.getSpec();
			}
			else if (protocol.equalsIgnoreCase("gendev")) {
				sourceType = SourceType.httpStream;

				URL tmpUrl = GenericRemoteDevice.encodeRemoteUrl(url);				
				path = tmpUrl.getSpec();
			}
			else if (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https")) {
				sourceType = SourceType.httpStream;

				path = url.getSpec();
			}
			else if (protocol.equalsIgnoreCase("asset")) {
				sourceType = SourceType.asset;

				// The URL host must equal the given prefix, e.g. "image" for a photo section. The
				// asset name comes from the p query parameter.
				if (!url.getHost().equals(assetPrefix)) {
					throw new RuntimeException("Invalid track section asset definition!");
				}
				assetName = url.getQueryParam("p");
			}
		}
	}

	public float progressAt(long time) {

		// Outside the target range, progress is 0 on both sides. For example, with targetStart
		// 1000 and targetEnd 3000, time 2000 gives (2000-1000)/2000 = 0.5, and time 3000 gives 1.
		if (time < targetStart) {
			return 0f;
		}

		if (time > targetEnd) {
			return 0f;
		}

		return (time - targetStart) / (float)duration;
	}

	public int getDuration() {
		return duration;
	}

	/**
	 * The source setters leave duration alone, because duration follows only the target range.
	 */
	public void setSourceEnd(int sourceEnd) {
		this.sourceEnd = sourceEnd;
	}

	public String getAssetName() 
	{ 
		if (sourceType != SourceType.asset) {
			throw new RuntimeException("TrackSection source is not asset!");								
		}

		return assetName;
	}

	public void setSourceStart(int sourceStart) {
		this.sourceStart = sourceStart;
	}

	public int getSourceEnd() {
		return sourceEnd;
	}

	public void setTargetEnd(int targetEnd) {
		this.targetEnd = targetEnd;
		this.duration = this.targetEnd - this.targetStart;
	}

	public String getPath() 
	{
		// File and stream sections both keep a path, so either kind passes. Asset and undefined
		// sections throw.
		if ((sourceType != SourceType.file) && (sourceType != SourceType.httpStream)) {
			throw new RuntimeException("TrackSection source is not file!");								
		}

		return path;
	}

	public void setTargetStart(int targetStart) {
		this.targetStart = targetStart;
		this.duration = this.targetEnd - this.targetStart;
	}

	public int getSourceStart() {
		return sourceStart;
	}

	public SourceType getSourceType() {
		return sourceType;
	}
	
	public float getSpeed() {
		// Target length over source length: target 0-4000 over source 0-2000 gives 2.0. This is
		// float division, so an empty source range gives infinity or NaN rather than an exception.
		return (float)(targetEnd - targetStart) / (float)(sourceEnd - sourceStart);
	}

	public int getTargetEnd() {
		return targetEnd;
	}

	public int getTargetStart() {
		return targetStart;
	}
	
	public URL getUrl() {
		return url;
	}
	
	@Override
	public String toString() {

		// Stream sections print only their path. Undefined ones print a fixed text.
		switch (sourceType) {
		case asset:

			return "A:" + assetName + " SourceStart: " + sourceStart + " SourceEnd: " + sourceEnd +
					" TargetStart: " + targetStart + " TargetEnd: " + targetEnd;

		case httpStream:
			return "S:" + path;
			
		case file:
			return "F:" + path + " SourceStart: " + sourceStart + " SourceEnd: " + sourceEnd +
			" TargetStart: " + targetStart + " TargetEnd: " + targetEnd;

		default:
			return "TrackSection undefined";
		}
	}
}
