package com.gallavio.signup;

import android.graphics.Bitmap;

import app.captcha.CaptchaUrlProvider;
import app.http.UrlServiceCreator;

import com.gallavio.domain.service.ImageLoadOptions;
import com.gallavio.domain.service.ImageLoader;

import io.reactivex.rxjava3.core.Maybe;

public class BitmapFetcher {

    private final UrlServiceCreator apiClient;

    private final ImageLoader imageService;

    public BitmapFetcher(UrlServiceCreator apiClient, ImageLoader imageService) {
        this.apiClient = apiClient;
        this.imageService = imageService;
    }

    /**
     * Each call builds a new CaptchaUrlProvider, so no state carries over between requests. Any
     * failure reaches the caller as the declared Throwable.
     */
    public String fetchContent(String requestUrl) throws Throwable {
        return new CaptchaUrlProvider(this.apiClient, requestUrl).fetchCaptchaUrl();
    }

    /**
     * Each call creates its own options object, so the noCache setting never leaks into other
     * loads. The picture comes at its own size (Picasso's centerInside needs a resize, which a
     * get() has none of); the captcha's ImageView centers it inside.
     */
    public Maybe<Bitmap> fetchBitmap(String url) {
        ImageLoadOptions options = new ImageLoadOptions();
        options.noCache = true;
        return this.imageService.loadBitmap(url, options);
    }
}
