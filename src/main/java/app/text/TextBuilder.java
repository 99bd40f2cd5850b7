package app.text;

import app.push.registration.RegistrationEvents;

public class TextBuilder {
    public static StringBuilder startBuilder(String textFont) {
        return new StringBuilder().append(textFont);
    }

    /**
     * Prepends the current state name to stringPart and changes the builder in place; nothing is
     * returned.
     */
    public static void appendPart(RegistrationEvents modeApp, StringBuilder builder, String stringPart) {
        String stateName = modeApp.getStateName();
        builder.append(stateName).append(stringPart).toString();
    }
}
