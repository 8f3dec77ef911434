/*
 * Holds nested types only and cannot be instantiated; TriBool adds an unknown value beside true
 * and false.
 */
package com.cisco.jabber.app;

/**
 * Small value types shared by several screens.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * A yes or no answer that may not be known yet.
     */
    public enum TriBool {
        UNKNOWN,
        TRUE,
        FALSE;

        /**
         * Never returns UNKNOWN.
         */
        public static TriBool fromBoolean(boolean value) {
            return value ? TRUE : FALSE;
        }

        /**
         * Both checks are false for UNKNOWN.
         */
        public boolean isTrue() {
            return this == TRUE;
        }

        public boolean isFalse() {
            return this == FALSE;
        }
    }
}
