/*
 * Exposes a permission name as a string constant nested under Manifest.permission.
 */
package com.dallaza.gamecard.unity;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String C2D_MESSAGE = "com.vellator.obslashin.permission.C2D_MESSAGE";

        public permission() {
        }
    }
}
