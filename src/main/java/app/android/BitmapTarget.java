/*
 * Glide target that turns one bitmap load into a single RxJava Maybe result: a ready bitmap is
 * emitted as success, and a failed load completes the Maybe empty.
 */
package app.android;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.request.target.CustomTarget;

import io.reactivex.rxjava3.core.MaybeEmitter;

import com.bumptech.glide.request.transition.Transition;

class BitmapTarget extends CustomTarget<Bitmap> {
    final AndroidMediaUtils outer;
    final MaybeEmitter<Bitmap> emitter;

    /**
     * The size given to CustomTarget is what Glide loads for.
     */
    BitmapTarget(AndroidMediaUtils outer, int reqWidth, int reqHeight, MaybeEmitter<Bitmap> emitter) {
        super(reqWidth, reqHeight);
        this.outer = outer;
        this.emitter = emitter;
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
        emitter.onSuccess(resource);
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        // An empty completion makes blockingGet return null.
        this.emitter.onComplete();
    }
}
