/*
 * Gives this package its own copy of the four permission name constants also defined by the other
 * Manifest classes.
 */
package org.eclipse.paho;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * As constant expressions, these strings are inlined into callers at compile time rather than
     * read at run time.
     */
    public static final class permission {
        public static final String DELETE_MESSAGES="cn.bralefen.app.permission.DELETE_MESSAGES";
        public static final String READ_ATTACHMENT="cn.bralefen.app.permission.READ_ATTACHMENT";
        public static final String READ_MESSAGES="cn.bralefen.app.permission.READ_MESSAGES";
        public static final String REMOTE_CONTROL="cn.bralefen.app.permission.REMOTE_CONTROL";
    }
}
