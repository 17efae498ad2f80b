/*
 * Turns a URL into an image request for the inherited HTTP fetcher after cutting the first 15
 * characters off its text; the requested width and height are ignored.
 */
package com.altarel.IMP.imagemanager;

import androidx.annotation.NonNull;


import com.altarel.util.URL;

import java.io.IOException;

final class FileUrlLoader extends HttpImageFetcher
{
	
	@NonNull
	private URL stripPrefix(@NonNull URL url)
	{
		// drops the first 15 characters of the url
		return new URL(url.toString().substring(15));
	}
	
	@Override
	public app.media4.ImageRequest resolve(URL url, int w, int h) throws IOException
	{
		return new app.media4.ImageRequest(stripPrefix(url), 0, true);
	}
	
}
