/*
 * Gives code in this package the same four permission name constants that the other Manifest
 * classes define, addressed by field name.
 */
package de.cketti.library.changelog;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * These are compile-time constants, so their values are copied into any class that reads them,
     * and callers need recompiling after a change.
     */
    public static final class permission {
        public static final String DELETE_MESSAGES="cn.bralefen.app.permission.DELETE_MESSAGES";
        public static final String READ_ATTACHMENT="cn.bralefen.app.permission.READ_ATTACHMENT";
        public static final String READ_MESSAGES="cn.bralefen.app.permission.READ_MESSAGES";
        public static final String REMOTE_CONTROL="cn.bralefen.app.permission.REMOTE_CONTROL";
    }
}
