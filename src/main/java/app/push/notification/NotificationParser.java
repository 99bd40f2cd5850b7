/*
 * Turns the extras Bundle of an incoming push message into a BXCNotification. The alert is
 * localized when it is a JSON object with loc-key and loc-args; otherwise the raw text is kept.
 * Badge defaults to 0, and blank optional strings become null. The "i" ID is required. Every
 * non-reserved key is copied into the extra data as a string.
 */
package app.push.notification;

import android.content.Context;
import android.os.Bundle;

import app.push.parcel.UnknownMessageFormatException;

import io.boxcar.push.model.BXCNotification;
import io.boxcar.push.util.ResUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationParser {

    /**
     * Keys that parse reads into dedicated fields. Only key membership matters, since every value
     * is null. Any Bundle key not listed here goes into the notification's extra data.
     */
    public static final Map<String, Void> RESERVED_KEYS = new HashMap<String, Void>();
    static {
        RESERVED_KEYS.put("i", null);
        RESERVED_KEYS.put("f", null);
        RESERVED_KEYS.put("u", null);
        RESERVED_KEYS.put("@img", null);
        RESERVED_KEYS.put("@title", null);
        RESERVED_KEYS.put("aps-alert", null);
        RESERVED_KEYS.put("aps-badge", null);
        RESERVED_KEYS.put("aps-sound", null);
        RESERVED_KEYS.put("aps-content-available", null);
        RESERVED_KEYS.put("aps-category", null);
    }

    /**
     * Throws UnknownMessageFormatException when "i" is absent. Every other missing or malformed
     * field falls back to a default instead of failing.
     */
    public static BXCNotification parse(Context context, Bundle extras) throws UnknownMessageFormatException {
        String alert = extras.getString("aps-alert");
        if (alert != null) {
            try {
                // It seems its a JSON string, so lets parse it
                JSONObject jsonObj = new JSONObject(alert);
                // If alert is not JSON, or lacks loc-key or loc-args, an exception is raised
                // before alert is reassigned, so the raw text survives. Example:
                // {"loc-key":"greet","loc-args":["x"]} formats the string resource named greet
                // with the argument x.
                String locKey = jsonObj.getString("loc-key");
                JSONArray bodyArrayArgsRaw = jsonObj.getJSONArray("loc-args");
                String[] bodyArrayArgs = new String[bodyArrayArgsRaw.length()];
                for (int i = 0; i < bodyArrayArgsRaw.length(); i++) {
                    bodyArrayArgs[i] = bodyArrayArgsRaw.getString(i);
                }

                // Try to load the correct resource
                int resId = ResUtils.getStringResIdByName(context, locKey);
                // Assigned only after the resource lookup and format both succeed. Any failure
                // leaves the original alert unchanged.
                alert =
                        String.format(context.getResources().getString(resId), bodyArrayArgs);
            } catch (Exception ignore) {
                // ignore it, it should be a regular message
            }
        } else {
            // A missing alert becomes an empty string, never null.
            alert = "";
        }

        // Stays 0 when the badge is absent or not an integer. For example, "3" gives 3, while
        // "abc" or a null value makes parseInt throw, so the badge stays 0.
        int badge = 0;
        try {
            String badgeStr = extras.getString("aps-badge");
            badge = Integer.parseInt(badgeStr);
        } catch (Exception ignore) {
        }

        String sound = extras.getString("aps-sound");
        // Whitespace-only values such as "  " become null. The URL, image, title and category
        // below follow the same rule.
        if (sound != null && sound.trim().length() > 0) {
            sound = sound.trim();
        } else {
            sound = null;
        }

        // Only presence is checked, so any value, even "0", sets this to true.
        boolean contentAvailable = extras.getString("aps-content-available") != null;

        String id = extras.getString("i");
        // Validate the ID
        if (id == null) {
            throw new UnknownMessageFormatException("Unknown Boxcar Push message format: ID is not present");
        }

        String format = extras.getString("f");
        // Rich push is enabled only for the exact string "1".
        boolean useRichPush = (format != null) ? (format.equals("1")) : false;

        String url = extras.getString("u");
        if (url != null && url.trim().length() > 0) {
            url = url.trim();
        } else {
            url = null;
        }

        String imageUrl = extras.getString("@img");
        if (imageUrl != null && imageUrl.trim().length() > 0) {
            imageUrl = imageUrl.trim();
        } else {
            imageUrl = null;
        }

        String title = extras.getString("@title");
        if (title != null && title.trim().length() > 0) {
            title = title.trim();
        } else {
            title = null;
        }

        String category = extras.getString("aps-category");
        if (category != null && category.trim().length() > 0) {
            category = category.trim();
        } else {
            category = null;
        }

        // Build a hash map with the extra data
        HashMap<String, String> extraData = new HashMap<String, String>();
        for (String key : extras.keySet()) {
            if (!RESERVED_KEYS.containsKey(key)) {
                // Values are stored through toString, so non-string extras keep only their string
                // form.
                extraData.put(key, extras.get(key).toString());
            }
        }

        // The timestamp is the device time at which parsing happens.
        Date now = Calendar.getInstance().getTime();

        // Create and return the notification object
        BXCNotification notification =
                new BXCNotification(id, alert, useRichPush, url, badge, sound, title, now, contentAvailable, extraData);
        // Category and image URL are not constructor arguments, so they are applied after
        // construction.
        notification.setCategory(category);
        notification.setTitle(title);
        notification.setImageURL(imageUrl);
        return notification;
    }

}
