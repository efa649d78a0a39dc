package com.alteno.magnesium;

/**
 * The kind of reading. The id is what the records table stores in its reading_type column
 * (default 0) and what the alarms use as their PendingIntent request code, so ids must never
 * change once records exist.
 * <p>
 * Ids: 0 unknown (also the column default), 1 and 8 automatic (wake and take), 3, 5 and 6
 * manual readings, 4 initialization. 2 was a remote-triggered reading and 7 is unused; both decode
 * as UNKNOWN.
 */
public enum ReadingType {
    UNKNOWN(0),
    INITIALIZATION(4),
    SINGLE_STAGE_SECS(3),
    THREE_STAGE(5),
    RAPID_FIRE(6),
    WAKE_AND_TAKE(1),
    WAKE_AND_TAKE_RAPID_FIRE(8);

    private final int mId;

    ReadingType(int id) {
        mId = id;
    }

    /**
     * @return The stored id of this type
     */
    public int toID() {
        return mId;
    }

    /**
     * @param id A stored id
     * @return The type with that id, or UNKNOWN for any other id. Never null.
     */
    public static ReadingType fromID(int id) {
        for (ReadingType type : values()) {
            if (type.mId == id) {
                return type;
            }
        }
        return UNKNOWN;
    }

    /**
     * Accepts the constant name that toString writes (any case) or the decimal id as the
     * reading_type column holds it, e.g. "THREE_STAGE" or "5".
     *
     * @param text The name or id, may be null
     * @return The matching type, or UNKNOWN when nothing matches. Never null.
     */
    public static ReadingType fromString(String text) {
        if (text != null) {
            String trimmed = text.trim();
            for (ReadingType type : values()) {
                if (type.name().equalsIgnoreCase(trimmed)) {
                    return type;
                }
            }
            try {
                return fromID(Integer.parseInt(trimmed));
            }
            catch (NumberFormatException e) {
            }
        }
        return UNKNOWN;
    }
}
