/*
 * User-data keys stored on the mirrored system accounts, plus the account type they are registered
 * under. The class cannot be instantiated.
 */
package cn.bralefen.app.syncdata;

public class Constants {
	/**
	 * Sync flags are stored as the strings produced by Boolean.toString, "true" or "false",
	 * because account user data holds string values.
	 */
	public static final String IS_CONTACT_SYNCHRONIZED = "isContactSynchronized";
	public static final String IS_CALENDAR_SYNCHRONIZED = "isCalendarSynchronized";
	public static final String CARDDAV_URI = "carddavUri";
	public static final String CALDAV_URI = "caldavUri";
	public static final String DAV_URI = "Dav_Uri";
	public static final String DAV_WELL_KNOWN_URI = "davWellKnownUri";
	public static final String COREMAIL_ACCOUNT_TYPE = "cn.bralefen.app";

	private Constants() {
	}
}
