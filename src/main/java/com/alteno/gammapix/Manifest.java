/*
 * Holds the app's custom Android permission names as string constants in a nested permission
 * class, so other code can refer to them without repeating the literals.
 */
package com.alteno.gammapix;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.AlteNo.GammaPixSim.permission.C2D_MESSAGE";
        public static final String CONTENT_PROVIDER = "com.AlteNo.GammaPixSim.permission.CONTENT_PROVIDER";
        public static final String EXPORTED_READINGS = "com.AlteNo.GammaPixSim.permission.EXPORTED_READINGS";
        public static final String RECORDS = "com.AlteNo.GammaPixSim.permission.RECORDS";
    }
}
