/*
 * Shared base for the UI strategies: appearance settings (icon, title, LED, vibration, sound,
 * image timeouts) live in public fields with accessors. handleNotification forwards to the
 * subclass's generateNotification, which builds the tap PendingIntent and calls
 * prepareNotificationBuilder. That method ensures a "default" channel on Android O and later, then
 * applies title, body, badge, lights, vibration, sound, an optional downloaded big picture and
 * category actions. It finishes with the content and delete intents. The image download runs on
 * the calling thread, so building blocks until it ends.
 */
package io.boxcar.push.ui;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import io.boxcar.push.Boxcar;
import io.boxcar.push.BoxcarAppDelegate;
import io.boxcar.push.BoxcarUserEventService;
import io.boxcar.push.model.BXCNotification;
import io.boxcar.push.util.ResUtils;
import io.boxcar.push.util.ResourceException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public abstract class BaseUINotificationStrategy implements BXCNotificationStrategy {

    public static final String TAG = "BXCF";
    /**
     * Read timeout for the image download in ms; starting value of imgFetchTimeoutMs.
     */
    public static final int DEFAULT_IMG_FETCH_TIMEOUT_MS = 10000;

    /**
     * Connect timeout for the image download in ms; starting value of imgConnTimeoutMs.
     */
    public static final int DEFAULT_IMG_CONN_TIMEOUT_MS = 5000;
    
	/**
	 * Used when vibration is on and vibratePattern is null; in Android's format it reads wait 200
	 * ms, buzz 700, wait 200, buzz 700.
	 */
	public static final long DEFAULT_VIBRATE_PATTERN[] = { 200, 700, 200, 700 };
	/**
	 * Channel id for Android O and later; createDefaultChannel creates it only if no channel with
	 * this id exists yet.
	 */
	public final String DEFAULT_CHANNEL = "default";
    public int icon;
	/**
	 * Fallback for a named sound that has no raw resource; the constructor sets it to the system
	 * notification sound.
	 */
	public android.net.Uri defaultSound = null;
	public String title;
	public Bitmap largeIcon = null;
	public boolean showBadge = true;
	public boolean vibrate = true;
	public boolean showLights = true;
	/**
	 * Applied after the unconditional setAutoCancel(true) in prepareNotificationBuilder, so this
	 * field decides the final value there.
	 */
	public boolean autoCancel = true;
	public int ledARGB = Color.MAGENTA;
	public int ledOnMS = 300;
	public int ledOffMS = 1000;
    /**
     * Null selects DEFAULT_VIBRATE_PATTERN.
     */
    public long[] vibratePattern = null;
    public int imgConnTimeoutMs = DEFAULT_IMG_CONN_TIMEOUT_MS;
    public int imgFetchTimeoutMs = DEFAULT_IMG_FETCH_TIMEOUT_MS;


    public BaseUINotificationStrategy() {
        defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Do not override unless absolutely needed
     */
    @Override
    public void handleNotification(Context context, BXCNotification notification, BoxcarAppDelegate appDelegate) {
    	generateNotification(context, notification, appDelegate);
    }

    public abstract void generateNotification(Context context, BXCNotification notification, BoxcarAppDelegate appDelegate);

    public NotificationCompat.Builder prepareNotificationBuilder(Context context, BXCNotification notification, long timestamp,
            PendingIntent pendingInentent, BoxcarAppDelegate appDelegate) {
    	NotificationCompat.Builder builder;

    	// From Android O a builder must name a channel, so the channel is created first; older
    	// versions use the context-only constructor.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		createDefaultChannel(context);
    		builder = new NotificationCompat.Builder(context, DEFAULT_CHANNEL);
    	} else {
    		builder = new NotificationCompat.Builder(context);
    	}
    	if (isShowBadge()) {
            // The badge is passed as-is, so 0 or a negative value is still set as the number.
            builder.setNumber(notification.getBadge());
        }
        // Per-notification title wins over the configured app title (see getTitle).
        builder.setContentTitle(getTitle(notification));
        builder.setContentText(notification.getBody());
        builder.setSmallIcon(getIcon());

        if (getLargeIcon() != null) {
            builder.setLargeIcon(getLargeIcon());
        }
        builder.setWhen(timestamp);
        builder.setAutoCancel(true);

        if (isShowLights()) {
            builder.setLights(getLedARGB(), getLedOnMS(), getLedOffMS());
        } else {
            // With an on-time of 0 the LED stays off, so the colour given here has no effect.
            builder.setLights(0xFFFFFF, 0, 0);
        }

        if (isVibrateOn()) {
            builder.setVibrate(getVibratePattern() != null ? getVibratePattern() : DEFAULT_VIBRATE_PATTERN);
        }
        
        // Overrides the setAutoCancel(true) above; the autoCancel field is what the user gets.
        builder.setAutoCancel(isAutoCancel());

        // Null when the notification names no sound, which leaves the builder silent.
        Uri soundUri = getSoundUri(context, notification);
        if (soundUri != null) {
            builder.setSound(soundUri);
        }

        // Blocks on the network when an image URL is present; if the fetch fails, the builder is
        // returned without a picture style.
        tryFetchImage(context, notification, builder);

        final String category = notification.getCategory();
        if (category != null) {
            // Each ActionBuilder of the delegate's mapping adds one button, in the order the
            // mapping returns them; an unknown category (null mapping) adds none.
            NotificationCategoryMapping mapping = appDelegate.getNotificationCategoryMapping(category, context);

            if (mapping != null) {
                for (ActionBuilder actionBuilder : mapping.getActionBuilders()) {
                    NotificationCompat.Action action = actionBuilder.build(context, notification);
                    builder.addAction(action.icon, action.title, action.actionIntent);
                }
            }
        }

        builder.setContentIntent(pendingInentent);
        // Tells BoxcarUserEventService when the user swipes the notification away.
        builder.setDeleteIntent(createOnDismissedIntent(context, notification));

        return builder;
    }

    @TargetApi(26)
    private void createDefaultChannel(Context context) {
    	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	// Returns as soon as a channel with id "default" is found, so the channel named
    	// "Notifications" is created only when none exists.
    	List<NotificationChannel> channels = notificationManager.getNotificationChannels();
    	for (int c = 0; c < channels.size(); c++) {
			NotificationChannel channel = channels.get(c);
			if (channel.getId().equals(DEFAULT_CHANNEL))
				return;
    	}
		NotificationChannel activityChannel = new NotificationChannel(DEFAULT_CHANNEL, "Notifications", NotificationManager.IMPORTANCE_DEFAULT);
		notificationManager.createNotificationChannel(activityChannel);
	}

	public Uri getSoundUri(Context context, BXCNotification notification) {
        //No sound.
        if (notification.getSound() == null || notification.getSound().equals("")) return null;

        Uri uri = buildSoundUri(context, notification.getSound());

        if (uri != null) {
            return uri;
        } else {
            return getDefaultSound();
        }
    }

    public String getTitle(BXCNotification notification) {
        // Only null falls back to the configured title; an empty string from the notification is
        // still used.
        if (notification.getTitle() != null) {
            return notification.getTitle();
        }
        return title;
    }

    public void tryFetchImage(Context context, BXCNotification notification, NotificationCompat.Builder builder) {
        String urlString = notification.getImageURL();
        Bitmap bitmap = null;
        if (urlString != null) {
            try {
                URL url = new URL(urlString);
                URLConnection conn = url.openConnection();
                conn.setConnectTimeout(imgConnTimeoutMs);
                // Both timeouts apply separately: one to opening the connection, one to each read.
                conn.setReadTimeout(imgFetchTimeoutMs);

                InputStream inputStream = conn.getInputStream();
                // Returns null when the bytes are not a decodable image, in which case no style is
                // set.
                bitmap = BitmapFactory.decodeStream(inputStream);

                if (bitmap != null) {
                    NotificationCompat.BigPictureStyle bpStyle = new NotificationCompat.BigPictureStyle();
                    bpStyle.bigPicture(bitmap);
                    // Shows the body under the expanded picture.
                    bpStyle.setSummaryText(notification.getBody());

                    builder.setStyle(bpStyle);
                }

            } catch (MalformedURLException e) {
                // Every failure, down to unexpected runtime ones in the last catch, is only
                // logged, so a bad image never stops the notification from being built.
                Log.e(TAG, "Malformed image URL: " + urlString, e);
            } catch (SocketTimeoutException e) {
                Log.e(TAG, "Timeout fetching notification image: " + urlString, e);
            } catch (IOException e) {
                Log.e(TAG, "Error fetching notification image", e);
            } catch (Exception e) {
                Log.e(TAG, "Unknown error fetching notification image", e);
            }

        }
    }

    public String extractURL(Context context, BXCNotification notification) {
        // Subclasses treat a non-null result as a link to open in their web view activity.
        return Boxcar.buildUrl(context, notification);
    }

    public Uri buildSoundUri(Context context, String soundFileName) {
        Uri soundUri = null;

        // Drops the file extension, e.g. "chime.mp3" is looked up as the raw resource "chime".
        final String name = FilenameUtils.removeExtension(soundFileName);
        try {
            final int soundResId = ResUtils.getRawResIdByName(context, name);
            final StringBuffer sb = new StringBuffer();
            sb.append(ContentResolver.SCHEME_ANDROID_RESOURCE);
            sb.append("://");
            sb.append(context.getPackageName());
            sb.append("/");
            sb.append(soundResId);
            soundUri = Uri.parse(sb.toString());

            String message = "Using sound uri: " + sb;
        } catch (ResourceException e) {

            // A missing resource is logged as a warning and null is returned, which getSoundUri
            // turns into the default sound.
            Log.w(TAG, e.getMessage());
        }
        return soundUri;
    }

    public PendingIntent createOnDismissedIntent(Context context, BXCNotification notification) {
        Intent intent = new Intent("io.boxcar.push.action.notification.DISMISSED");
        intent.setClass(context, BoxcarUserEventService.class);
        intent.putExtra("notification", notification);
        // Request code comes from getNotificationIdFor; FLAG_CANCEL_CURRENT drops an earlier
        // intent with that code, so the service gets the latest notification extra.
        PendingIntent pendingIntent = PendingIntent.getService(context, getNotificationIdFor(notification), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingIntent;
    }

	public int getLedOnMS() {
		return ledOnMS;
	}
	public void setLedOnMS(int ledOnMS) {
		this.ledOnMS = ledOnMS;
	}
	public int getLedOffMS() {
		return ledOffMS;
	}
	public void setLedOffMS(int ledOffMS) {
		this.ledOffMS = ledOffMS;
	}
	public int getLedARGB() {
		return ledARGB;
	}
	public void setLedARGB(int ledARGB) {
		this.ledARGB = ledARGB;
	}
    public boolean isShowLights() {
		return showLights;
	}
    public void setShowLights(boolean showLights) {
		this.showLights = showLights;
	}
    public boolean isVibrateOn() {
		return vibrate;
	}
    public void setVibrateOn(boolean vibrate) {
		this.vibrate = vibrate;
	}
    public boolean isShowBadge() {
		return showBadge;
	}
    public void setShowBadge(boolean showBadge) {
		this.showBadge = showBadge;
	}
    public Bitmap getLargeIcon() {
		return largeIcon;
	}
    public void setLargeIcon(Bitmap largeIcon) {
		this.largeIcon = largeIcon;
	}
    /**
     * Null is ignored, so the previous default sound stays.
     */
    public void setDefaultSound(Uri defaultSound) {
    	if (defaultSound != null){
			this.defaultSound = defaultSound;
		}
    }
	public long[] getVibratePattern() {
		return vibratePattern;
	}
	public void setVibratePattern(long[] vibratePattern) {
		this.vibratePattern = vibratePattern;
	}

	public int getImgConnTimeoutMs() {
		return imgConnTimeoutMs;
	}

	public void setImgConnTimeoutMs(int imgConnTimeoutMs) {
		this.imgConnTimeoutMs = imgConnTimeoutMs;
	}

	public int getImgFetchTimeoutMs() {
		return imgFetchTimeoutMs;
	}

	public void setImgFetchTimeoutMs(int imgFetchTimeoutMs) {
		this.imgFetchTimeoutMs = imgFetchTimeoutMs;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public Uri getDefaultSound() {
		return defaultSound;
	}

	/**
	 * Builds the same android.resource URI form as buildSoundUri, but from an id the caller
	 * already holds, so no lookup by name is needed.
	 */
	public void setDefaultSound(Context context, int resId) {
		final StringBuffer sb = new StringBuffer();
		sb.append(ContentResolver.SCHEME_ANDROID_RESOURCE);
		sb.append("://");
		sb.append(context.getPackageName());
		sb.append("/");
		sb.append(resId);
		final Uri soundUri = Uri.parse(sb.toString());
		if (soundUri != null) {
			String message = "Using sound uri: " + sb;
			this.defaultSound = soundUri;
		}
	}
    public boolean isAutoCancel() {
		return autoCancel;
	}
    public void setAutoCancel(boolean autoCancel) {
		this.autoCancel = autoCancel;
	}

    /**
     * Returns an id for the notification. Different strategies may handle the
     * same notification differently based on this id.<br/>
     * A default implementation returns parsed notification id.
     */
    @Override
    public int getNotificationIdFor(BXCNotification notification) {
        // Parses the id as a decimal int, e.g. "42" gives 42; a non-numeric or null id throws
        // NumberFormatException.
        return Integer.parseInt(notification.getId());
    }
}
