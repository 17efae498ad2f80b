package app.android;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import i4.c_2;

import io.reactivex.rxjava3.core.MaybeEmitter;

import j4.b_2;

/**
 * Feeds a bitmap load into a Maybe: a delivered bitmap emits success, while an error completes
 * empty so blockingGet returns null.
 */
class BitmapTarget extends c_2<Bitmap> {
    final AndroidMediaUtils outer;
    final MaybeEmitter<Bitmap> emitter;

    BitmapTarget(AndroidMediaUtils outer, int reqWidth, int reqHeight, MaybeEmitter<Bitmap> emitter) {
        super(reqWidth, reqHeight);
        this.outer = outer;
        this.emitter = emitter;
    }

    @Override
    public void n(@NonNull Bitmap resource, b_2<? super Bitmap> transition) {
        emitter.onSuccess(resource);
    }

    @Override
    public void i(Drawable placeholder) {
    }

    @Override
    public void m(Drawable errorDrawable) {
        this.emitter.onComplete();
    }
}
