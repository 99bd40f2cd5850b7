/*
 * Serves project images to views through one shared instance. Each request checks ImageCache first
 * and shows a hit at once on the caller's thread. A miss starts a background thread that downloads
 * and decodes the URL, stores the bitmap and posts it back to the main thread. The public setters
 * differ only in what they do with the bitmap, handed to retrieve as a BitmapTarget.
 * setBlurImageFromCache never downloads, so it shows something only once an earlier call has
 * cached that URL.
 */
package com.calvetec.fieldnotesv3.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvetec.fieldnotesv3.widgets.HeadingImage;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads a project's heading image and logo, from ImageCache or else from their URL (then cached),
 * and shows a blurred copy of the heading image as a screen's background.
 */
public class ProjectImageRetriever {
    private static final String TAG = "ProjectImageRetriever";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ProjectImageRetriever sInstance;

    private final Context mContext;
    /**
     * Bound to the main looper so that downloaded bitmaps reach views on the UI thread, the only
     * thread that may touch them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ProjectImageRetriever(Context context) {
        // The application context is kept, so the shared instance holds no Activity alive after
        // the screen that first asked for it closes.
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so that two threads asking at once still get one instance; the context passed
     * on later calls is ignored.
     */
    public static synchronized ProjectImageRetriever getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ProjectImageRetriever(context);
        }
        return sInstance;
    }

    public void setHeadingAndBlurImage(String url, HeadingImage headingImage, ImageView blurredBackground) {
        retrieve(url, bitmap -> {
            headingImage.setImage(bitmap);
            // The background view is optional; with null only the heading image is set.
            if (blurredBackground != null) {
                blurredBackground.setImageBitmap(blur(bitmap));
            }
        });
    }

    /**
     * Without a logo the brand name shows in its place.
     */
    public void setLogoImage(String url, ImageView logo, TextView brandName) {
        if (url == null || url.isEmpty()) {
            logo.setVisibility(View.GONE);
            brandName.setVisibility(View.VISIBLE);
            return;
        }
        // Until the image arrives the views keep their current visibility, and after a failed
        // download they never change.
        retrieve(url, bitmap -> {
            logo.setImageBitmap(bitmap);
            logo.setVisibility(View.VISIBLE);
            brandName.setVisibility(View.GONE);
        });
    }

    public void setBlurImageFromCache(String url, ImageView background) {
        // Reads only the cache, so on a miss the background stays as it was.
        Bitmap bitmap = url != null ? ImageCache.getImage(mContext, url) : null;
        if (bitmap != null) {
            background.setImageBitmap(blur(bitmap));
        }
    }

    private interface BitmapTarget {
        void show(Bitmap bitmap);
    }

    private void retrieve(String url, BitmapTarget target) {
        if (url == null || url.isEmpty()) {
            return;
        }
        Bitmap cached = ImageCache.getImage(mContext, url);
        if (cached != null) {
            // A cache hit runs the target right away on the calling thread, with no thread switch.
            target.show(cached);
            return;
        }
        // Each cache miss starts its own thread, so two requests for one URL made before it is
        // cached both download it.
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // A stream that does not decode to an image gives null; then nothing is stored or
                // shown.
                if (bitmap != null) {
                    // The last argument is whether the URL ends in .png, ignoring case, e.g. true
                    // for LOGO.PNG.
                    ImageCache.storeImage(mContext, url, bitmap, url.toLowerCase().endsWith(".png"));
                    mHandler.post(() -> target.show(bitmap));
                }
            } catch (Exception e) {
                // Any failure, from a malformed URL to a dropped connection, is only logged and
                // the target is never called.
                Log.w(TAG, "Image could not be loaded: " + url, e);
            }
        }).start();
    }

    /**
     * Scaling down to a sixteenth and back up smooths the image into a blur.
     */
    private static Bitmap blur(Bitmap bitmap) {
        // For an 800x600 image the small copy is 50x37 and is then stretched back to 800x600; a
        // side under 16 pixels would give 0, so Math.max keeps it at 1.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 16),
                Math.max(1, bitmap.getHeight() / 16), true);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }
}
