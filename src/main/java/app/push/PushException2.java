package app.push;

import io.boxcar.push.BXCException;

/**
 * BXCException subclass built from a message string alone.
 */
public class PushException2 extends BXCException {
    public PushException2(String discrip_sdcard) {
        super(discrip_sdcard);
    }
}
