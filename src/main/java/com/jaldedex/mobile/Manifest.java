/*
 * Exposes a permission name string as a constant, nested under a permission class.
 */
package com.jaldedex.mobile;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.jaldedex.mobile.permission.C2D_MESSAGE";
    }
}
