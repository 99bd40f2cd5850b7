/*
 * Small static helpers that build messages: start a builder from some text, then append a
 * registration state name followed by a suffix.
 */
package app.text;

import app.push.registration.RegistrationEvents;

public class TextBuilder {
    public static StringBuilder startBuilder(String text) {
        return new StringBuilder().append(text);
    }

    public static void appendPart(RegistrationEvents state, StringBuilder builder, String stringPart) {
        String stateName = state.getStateName();
        // The builder is changed in place and the string from toString is discarded, so callers
        // read the result through their own reference.
        builder.append(stateName).append(stringPart).toString();
    }
}
