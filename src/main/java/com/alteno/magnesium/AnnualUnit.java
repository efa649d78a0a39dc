package com.alteno.magnesium;

/**
 * The time unit of the annual-dose figures ("once every N weeks"). toString gives the lower-case
 * unit word ("weeks"), which is what JSON stores and what fromString reads back.
 */
public enum AnnualUnit {
    SECONDS("seconds"),
    MINUTES("minutes"),
    HOURS("hours"),
    DAYS("days"),
    WEEKS("weeks"),
    MONTHS("months"),
    YEARS("years");

    private final String mWord;

    AnnualUnit(String word) {
        mWord = word;
    }

    @Override
    public String toString() {
        return mWord;
    }

    /**
     * @param text The unit word ("years" ... "seconds") or the constant name, in any case
     * @return The matching unit, or null when nothing matches
     */
    public static AnnualUnit fromString(String text) {
        if (text != null) {
            for (AnnualUnit unit : values()) {
                if (unit.mWord.equalsIgnoreCase(text) || unit.name().equalsIgnoreCase(text)) {
                    return unit;
                }
            }
        }
        return null;
    }
}
