/*
 * Holds the app's C2D_MESSAGE permission name as a constant for code to use.
 */
package com.dalsaria.melt;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.dalsaria.melt.permission.C2D_MESSAGE";
    }
}
