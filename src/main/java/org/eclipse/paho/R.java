package org.eclipse.paho;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 *
 * This class was automatically generated from the
 * resource data.  It should not be modified by hand.
 */
public final class R {
	public static final class style {
		public static int AppBaseTheme=0x7f080000;

		public static int AppTheme=0x7f080001;

	}
	public static final class string {
		public static int app_name=0x7f070005;

	}
	public static final class drawable {
		public static int ic_launcher=0x7f0200fb;

	}
}
