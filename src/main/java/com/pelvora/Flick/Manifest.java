/*
 * Holds one permission name as a string constant, nested in a permission class.
 */
package com.pelvora.Flick;

public final class Manifest {
    public static final class permission {
        public static final String READWRITE_SERVICE="com.pelvora.Flick.READWRITE_SERVICE";
    }
}
