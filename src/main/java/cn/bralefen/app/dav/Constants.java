/*
 * Shared constants for the DAV code: CalDAV and CardDAV home-set property names in {namespace}name
 * form, the HTTP 200 status, and iCalendar property prefixes that keep their ":" or ";" separator.
 * It also holds the log tag that CarddavAdapter writes all its log lines under.
 */
package cn.bralefen.app.dav;

public class Constants {
    public static final String CALDAV_HOME_PATH_PROPERTY_NAME = "{urn:ietf:params:xml:ns:caldav}calendar-home-set";
    public static final String CARD_DAV_HOME_PATH_PROP_NAME = "{urn:ietf:params:xml:ns:carddav}addressbook-home-set";
    public static final int HTTP_OK = 200;
    public static final String URL_PATH = "urlPath";

    public static final String DTSTART = "DTSTART;";
    public static final String DTEND = "DTEND;";
    public static final String RRULE = "RRULE:";
    public static final String UID = "UID:";
    public static final String DESCRIPTION = "DESCRIPTION:";
    public static final String PLACEHOLDER = "placeholder";
    public static final String SUMMARY = "SUMMARY:";
    public static final String END_STANDARD = "END:STANDARD\n";
    public static final String URL = "URL:";
    public static final String LOCATION = "LOCATION:";

    public static final String DAV_TAG = "Coremail_Dav";

    /**
     * The private constructor means the class is only a holder for static fields and cannot be
     * instantiated.
     */
    private Constants() {
    }
}
