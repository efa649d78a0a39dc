package com.alteno.magnesium;

/**
 * How a result is presented to the user. Twin of the library outcomes RADIATION_DETECTED (ALARM),
 * NO_RADIATION_DETECTED (CLEAR), MARGINAL_DETECTION (UNCLEAR) and BAD_MOMENTS.
 * <p>
 * toString gives the text stored in JSON and in the result_presented column ("Clear", "Unclear",
 * "Alarm", "BadMoments"); fromString reads it back.
 */
public enum ResultPresented {
    CLEAR("Clear"),
    UNCLEAR("Unclear"),
    ALARM("Alarm"),
    BAD_MOMENTS("BadMoments");

    private final String mText;

    ResultPresented(String text) {
        mText = text;
    }

    @Override
    public String toString() {
        return mText;
    }

    /**
     * Accepts the text toString writes or the constant name, in any case ("Alarm", "ALARM",
     * "BAD_MOMENTS").
     *
     * @param text The stored text, may be null
     * @return The matching value, or null when nothing matches
     */
    public static ResultPresented fromString(String text) {
        if (text != null) {
            for (ResultPresented value : values()) {
                if (value.mText.equalsIgnoreCase(text) || value.name().equalsIgnoreCase(text)) {
                    return value;
                }
            }
        }
        return null;
    }
}
