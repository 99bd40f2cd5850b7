/*
 * Keeps the host name lower-cased under US locale rules, so the result never depends on the device
 * locale.
 */
package app.util;

import java.util.Locale;

public class KnownServer {
    public String lowerName;

    public KnownServer(String host, String scheme, int port) {
        lowerName = host.toLowerCase(Locale.US);
        String lowerScheme = scheme.toLowerCase(Locale.US);
    }

}
