/*
 * Holds the application's custom permission names as string constants, so callers can name a field
 * instead of repeating the literal permission strings.
 */
package com.larswerkman.colorpicker;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Four permission names, all sharing one common prefix and differing only in their final
     * segment.
     */
    public static final class permission {
        public static final String DELETE_MESSAGES="cn.bralefen.app.permission.DELETE_MESSAGES";
        public static final String READ_ATTACHMENT="cn.bralefen.app.permission.READ_ATTACHMENT";
        public static final String READ_MESSAGES="cn.bralefen.app.permission.READ_MESSAGES";
        public static final String REMOTE_CONTROL="cn.bralefen.app.permission.REMOTE_CONTROL";
    }
}
