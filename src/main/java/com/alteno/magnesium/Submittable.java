package com.alteno.magnesium;

/**
 * A part of the Magnesium data model that can be written as JSON object text. Every
 * implementation also has a String constructor that reads that text back.
 */
public interface Submittable {

    /**
     * @return The JSON object text of this part, with every key present (JSON null where unset)
     * @exception IllegalStateException If a field cannot be converted
     */
    String generate();
}
