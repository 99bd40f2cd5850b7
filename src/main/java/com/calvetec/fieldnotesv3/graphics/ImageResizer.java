package com.calvetec.fieldnotesv3.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Scales images to the size a preview needs.
 */
public class ImageResizer {
    private final int mReqWidth;
    private final int mReqHeight;

    public ImageResizer(int reqWidth, int reqHeight) {
        mReqWidth = reqWidth;
        mReqHeight = reqHeight;
    }

    /**
     * Decodes the image at the URI (else at the file path) subsampled by a power of two, so that
     * it is still at least the requested size.
     */
    public static Bitmap decodeSampledBitmapFromResource(Context context, Uri uri, String filePath,
                                                         int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, filePath, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
                && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return decode(context, uri, filePath, options);
    }

    private static Bitmap decode(Context context, Uri uri, String filePath, BitmapFactory.Options options)
            throws IOException {
        if (uri == null) {
            return BitmapFactory.decodeFile(filePath, options);
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * Scales the bitmap to the requested width; with keepAspectRatio the height follows the
     * width, else the bitmap fills the requested size.
     */
    public Bitmap resizeBitmap(Bitmap bitmap, boolean keepAspectRatio) {
        int height = keepAspectRatio
                ? Math.max(1, bitmap.getHeight() * mReqWidth / Math.max(1, bitmap.getWidth()))
                : mReqHeight;
        return Bitmap.createScaledBitmap(bitmap, mReqWidth, height, true);
    }

    /**
     * Writes the resized bitmap to the path as a JPEG; returns it, or null when it could not be
     * written.
     */
    public Bitmap resizeBitmapAndSaveToFile(Bitmap bitmap, String path) {
        Bitmap resized = resizeBitmap(bitmap, true);
        try (FileOutputStream out = new FileOutputStream(path)) {
            resized.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return null;
        }
        return resized;
    }
}
