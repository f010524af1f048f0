/*
 * Holds one permission name string under a nested permission class.
 */
package com.talvono.teamasap;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.talvono.teamasap.permission.C2D_MESSAGE";
    }
}
