/*
 * Supplies a per-installation identifier that stays stable across launches. The first call reads
 * it from private shared preferences, otherwise takes the device ANDROID_ID, or, if that is
 * unusable, makes 16 random hex characters, then stores the result. getInstallationId caches the
 * value in memory so later calls skip the preferences read.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.ByteBuffer;
import java.util.UUID;

public class InstallationId {

    public static final String PREFS_NAME = "INSTALLATION";
    public static final String KEY_UDID = "udid";

    /**
     * Stays null until the first getInstallationId call fills it.
     */
    public static String cachedId;

    /**
     * Synchronized so concurrent first callers do not each load or create an identifier; any
     * failure is rethrown unchecked.
     */
    public synchronized static String getInstallationId(Context context) {
        if (cachedId == null) {
            try {
                cachedId = loadOrCreateUdid(context);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return cachedId;
    }

    public static String loadOrCreateUdid(Context context) {
        String udid;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A stored identifier wins, so the value never changes after it is first saved.
        udid = settings.getString(KEY_UDID, null);
        if (udid == null) {
            SharedPreferences.Editor edit = settings.edit();
            udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // ANDROID_ID is replaced when it is null, shorter than 15 characters, or equal to one
            // fixed value.
            if (udid == null
                    || udid.equals("9774d56d682e549c")
                    || udid.length() < 15) {
                // The high 64 bits of a random UUID become 8 bytes and then 16 lowercase hex
                // characters.
                long mostSignificantBits = UUID.randomUUID().getMostSignificantBits();
                ByteBuffer b = ByteBuffer.allocate(8);
                b.putLong(mostSignificantBits);
                byte[] bytes = b.array();
                StringBuilder sb = new StringBuilder();
                // Hex-encode each byte, high nibble first
                for (byte aByte : bytes) {
                    // Masking with 0xF drops the sign bits that byte promotion adds: byte 0xA3
                    // gives first 10 and second 3, written as "a3".
                    int first = (aByte >>> 4) & 0xF;
                    int second = aByte & 0xF;
                    // The first pass writes the high nibble, then first takes the low nibble for
                    // the second pass.
                    for (int j = 0; j < 2; j++) {
                        if (first >= 0 && first <= 9)
                            sb.append((char) (first + '0'));
                        else
                            sb.append((char) (first - 10 + 'a'));
                        first = second;
                    }
                }
                udid = sb.toString();
            }
            // Saving the chosen value, random or ANDROID_ID, lets later launches reuse it through
            // the preferences lookup above.
            edit.putString(KEY_UDID, udid);
            edit.apply();
        }
        return udid;
    }

}
