/*
 * Static bitmap helpers. Every file read goes through the private decodeFile, which turns
 * OutOfMemoryError into null. openBitmapByScale first reads only the image size to pick a
 * power-of-two sample size, and checkAndRotateImage decodes and then turns by the EXIF
 * orientation. fixBitmap, toRoundedCornerBitmap and getDrawableBounds work on bitmaps already in
 * memory. Several methods recycle the bitmap they are given, so callers must stop using it once a
 * new one comes back.
 */
package com.selrovik.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;

/**
 * Decoding, scaling, rotating and rounding of bitmaps. The decoders return null, not an error,
 * for a file that is missing or not an image, or when memory runs out.
 */
public class BitmapUtil {
    private static final String tag = Log.getTag(BitmapUtil.class);

    private BitmapUtil() {
    }

    public static Bitmap openBitmap(File file) {
        return decodeFile(file.getAbsolutePath(), null);
    }

    /**
     * Decodes the file shrunk by the largest power of two that still leaves it at least width x
     * height: a 1600x1200 photo asked at 300x300 is decoded at 400x300. A width or height of 0 or
     * less decodes at full size.
     */
    public static Bitmap openBitmapByScale(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This decode only reads the bounds: no pixels are allocated and only outWidth and
        // outHeight are filled. If the file cannot be read they are not positive, and the check
        // below then keeps full size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sampleSize = 1;
        if (width > 0 && height > 0 && options.outWidth > 0 && options.outHeight > 0) {
            // For 1600x1200 at 300x300: 800x600 still fits, so 2; 400x300 still fits, so 4;
            // 200x150 does not, so the loop stops at 4.
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
        }
        // New options, so inJustDecodeBounds is off for the real decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Decodes the file upright, turning it by the rotation its EXIF orientation asks for. options
     * may be null.
     */
    public static Bitmap checkAndRotateImage(String path, BitmapFactory.Options options) {
        Bitmap bitmap = decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        int degrees = 0;
        try {
            // A file with no orientation tag counts as normal and keeps degrees at 0; mirrored
            // orientations also leave the bitmap unturned.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException e) {
            // If the EXIF block cannot be read, the decoded bitmap is kept unturned instead of the
            // call failing.
            Log.w(tag, "cannot read EXIF of " + path, e);
        }
        if (degrees == 0) {
            return bitmap;
        }
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The source is recycled only when createBitmap returned a separate bitmap.
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            return rotated;
        } catch (OutOfMemoryError e) {
            Log.w(tag, "rotate " + path, e);
            // If the turned copy does not fit in memory, the unturned bitmap is returned, still
            // intact.
            return bitmap;
        }
    }

    /**
     * Shrinks the bitmap to fit within maxWidth x maxHeight, keeping its shape, and recycles the
     * original. A bitmap that already fits is returned as it is.
     */
    public static Bitmap fixBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // The smaller of the two ratios wins: a 2000x1000 bitmap into 1000x1000 gives min(0.5,
        // 1.0) = 0.5, so 1000x500.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        // Math.max keeps each side at 1 pixel or more, because a very thin bitmap could round to
        // 0.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * A copy with corners rounded by a tenth of its shorter side, transparent outside them. With
     * recycleSource the given bitmap is recycled. Null gives null.
     */
    public static Bitmap toRoundedCornerBitmap(Bitmap bitmap, boolean recycleSource) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // A 300x200 bitmap gets a radius of 20.
        float radius = Math.min(width, height) / 10f;
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        // SRC_IN keeps the bitmap's pixels only where the rounded rectangle was drawn, which
        // leaves the corners transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        if (recycleSource) {
            bitmap.recycle();
        }
        return output;
    }

    /**
     * Where to draw the bitmap on a width x height area: as large as fits with its shape kept,
     * centred. A 200x100 bitmap on 400x400 gives (0, 100, 400, 300).
     */
    public static Rect getDrawableBounds(Bitmap bitmap, int width, int height) {
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int drawWidth = Math.round(bitmap.getWidth() * scale);
        int drawHeight = Math.round(bitmap.getHeight() * scale);
        // Integer halving: when the leftover space is odd, the extra pixel goes to the right or
        // the bottom.
        int left = (width - drawWidth) / 2;
        int top = (height - drawHeight) / 2;
        return new Rect(left, top, left + drawWidth, top + drawHeight);
    }

    private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            Log.w(tag, "decode " + path, e);
            return null;
        }
    }
}
