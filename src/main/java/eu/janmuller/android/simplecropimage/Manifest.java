/*
 * Publishes the four custom permission names as string constants for code in this package,
 * matching the other Manifest classes.
 */
package eu.janmuller.android.simplecropimage;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    /**
     * Each field name repeats the last segment of its permission string, so one can be found from
     * the other.
     */
    public static final class permission {
        public static final String DELETE_MESSAGES="cn.bralefen.app.permission.DELETE_MESSAGES";
        public static final String READ_ATTACHMENT="cn.bralefen.app.permission.READ_ATTACHMENT";
        public static final String READ_MESSAGES="cn.bralefen.app.permission.READ_MESSAGES";
        public static final String REMOTE_CONTROL="cn.bralefen.app.permission.REMOTE_CONTROL";
    }
}
