package org.eclipse.paho;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
