package com.calvetec.fieldnotesv3.event;

import android.content.Intent;

/**
 * A message arrived while a screen is in the foreground: the intent opens it, the text is shown.
 */
public class ForegroundMessageEvent {
    public final Intent intent;
    public final String text;

    public ForegroundMessageEvent(Intent intent, String text) {
        this.intent = intent;
        this.text = text;
    }
}
