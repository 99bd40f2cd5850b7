package app.util;

import java.util.Locale;

public class LowerCaseKey {
    public String lowerName;

    public LowerCaseKey(String name, String value, int mode) {
        lowerName = name.toLowerCase(Locale.US);
        String lowerValue = value.toLowerCase(Locale.US);
    }

}
