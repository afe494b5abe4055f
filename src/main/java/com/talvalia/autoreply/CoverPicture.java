/*
 * Stores a single cover picture as a JPEG in the app's private files directory, where save, load,
 * exists and clear all share one fixed file name. save reads the chosen image twice from its
 * content URI: once for its size only, then again at a power-of-two reduction so the longest side
 * ends up at or below MAX_SIDE. The reduced image is then re-encoded. load decodes that file back
 * into a Bitmap, returning null when the file is missing or cannot be decoded.
 */
package com.talvalia.autoreply;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Keeps the cover picture on disk, downscaled to a sensible size. The image
 * lives only in the app's private storage.
 */
public class CoverPicture {

    private static final String FILE = "cover.jpg";
    private static final int MAX_SIDE = 1600;

    public static boolean exists(Context ctx) {
        return new File(ctx.getFilesDir(), FILE).exists();
    }

    public static Bitmap load(Context ctx) {
        File f = new File(ctx.getFilesDir(), FILE);
        if (!f.exists()) return null;
        // Any decode failure, including running out of memory on a very large file, is caught here
        // and reported as null, the same as a missing file.
        try { return android.graphics.BitmapFactory.decodeFile(f.getAbsolutePath()); }
        catch (Throwable t) { return null; }
    }

    /** Decode the content URI, downscale, and store as cover.jpg. Returns true on success. */
    public static boolean save(Context ctx, Uri uri) {
        try {
            android.graphics.BitmapFactory.Options bopt = new android.graphics.BitmapFactory.Options();
            // With bounds-only decoding, decodeStream fills in outWidth and outHeight without
            // allocating pixels, so the full-size image is never held in memory.
            bopt.inJustDecodeBounds = true;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                android.graphics.BitmapFactory.decodeStream(in, null, bopt);
            }
            // Doubles the sample size until the longest side fits, e.g. 4000x3000 goes to 2 (2000,
            // still too big) and then 4 (1000), which decodes to about 1000x750.
            int sample = 1;
            while (Math.max(bopt.outWidth, bopt.outHeight) / sample > MAX_SIDE) sample *= 2;
            android.graphics.BitmapFactory.Options o2 = new android.graphics.BitmapFactory.Options();
            o2.inSampleSize = sample;
            Bitmap bmp;
            // The first stream has been consumed, so the URI is opened again for the real decode.
            try (InputStream in2 = ctx.getContentResolver().openInputStream(uri)) {
                bmp = android.graphics.BitmapFactory.decodeStream(in2, null, o2);
            }
            if (bmp == null) return false;
            try (FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), FILE))) {
                // An existing cover.jpg is overwritten, so at most one cover is kept.
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static void clear(Context ctx) {
        new File(ctx.getFilesDir(), FILE).delete();
    }
}
