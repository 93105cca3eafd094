/*
 * Holds the package's custom permission name as a string constant.
 */
package com.callevex.and.monkey.monkeygames;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.callevex.and.monkey.monkeygames.permission.C2D_MESSAGE";
    }
}
