/*
 * Resizes a bitmap for Picasso to a fixed width, fixed when the object is built from the screen
 * width, while keeping the aspect ratio.
 */
package jp.co.melsalor.salonapps.common;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/** 画像を画面幅 × ratio の幅に拡大縮小する (縦横比は保つ) */
public class ImageTransformer implements Transformation {

    private final int targetWidth;

    public ImageTransformer(Context context, double ratio) {
        targetWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * ratio);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        if (source.getWidth() == targetWidth || targetWidth <= 0) {
            return source;
        }
        // Example: a 400x300 source with targetWidth 800 gives height 600; the long product avoids
        // int overflow, and the height is at least 1.
        int targetHeight = Math.max(1, (int) ((long) source.getHeight() * targetWidth / source.getWidth()));
        Bitmap result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
        // createScaledBitmap may hand back the source itself, which must not be recycled.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        // The width is part of the key, so Picasso caches results separately per target width.
        return "ImageTransformer(width=" + targetWidth + ")";
    }
}
