/*
 * Holds this app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.symerex.client.nfl2010;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.symerex.client.nfl2010.permission.C2D_MESSAGE";
    }
}
