/*
 * Holds a static helper that cuts a bitmap into a round one.
 */
package com.alnolia.phone.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public final class ImageUtil {

    private ImageUtil() {
    }

    /**
     * A new bitmap: the largest centred circle of the given one, transparent around it.
     */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = Math.min(width, height);
        Bitmap round = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(round);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // An opaque disc is drawn first. SRC_IN then keeps the source pixels only where the disc
        // already is.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The offsets centre the source. A 200x100 bitmap gives size 100 and is drawn at x -50, so
        // its middle 100 columns fill the circle.
        canvas.drawBitmap(bitmap, (size - width) / 2f, (size - height) / 2f, paint);
        return round;
    }
}
