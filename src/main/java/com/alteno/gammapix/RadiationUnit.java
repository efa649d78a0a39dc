package com.alteno.gammapix;

import java.util.Locale;

public enum RadiationUnit {
    SIEVERTS,
    RADS;


    /**
     * Only these three labels are recognised. Any other name returns null, and a null unitName
     * throws NullPointerException from the string switch.
     */
    public static RadiationUnit parse(String unitName) {
        switch (unitName) {
            case "mR/hr":
            case "mrad/hr":
                return RADS;
            case "mSv/hr":
                return SIEVERTS;
        }
        return null;
    }


    /**
     * get the default value for displaying units based on locale
     *
     * return RADS for US, Liberia, Burma
     */
    public static RadiationUnit getDefault(Locale locale) {
        // An empty or unknown country code falls through to SIEVERTS.
        switch (locale.getCountry()) {
            case "US":  // United States
            case "LR":  // Liberia
            case "MM":  // Burma
                return RADS;
        }

        return SIEVERTS;
    }
}
