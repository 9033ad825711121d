/*
 * Turns a byte count into a short string with one decimal place and a unit suffix taken from
 * string resources.
 */
package cn.bralefen.app.helper;

import android.content.Context;

import cn.bralefen.app.R;

public class SizeFormatter {
    private SizeFormatter() {
    }

    /**
     * Integer division truncates to tenths before the float division: 1536000 is above 1024000, so
     * 1536000 / 102400 = 15, and 15 / 10.0F prints "1.5" with the megabyte suffix.
     */
    public static String formatSize(Context context, long size) {
        // Use 1 decimal
        return (size > 1024000000L) ? (size / 102400000L / 10.0F) +
                context.getString(R.string.abbrev_gigabytes) :
                (size > 1024000L) ? (size / 102400L / 10.0F) +
                        context.getString(R.string.abbrev_megabytes) :
                        (size > 1024L) ? (size / 102L / 10.0F) +
                                context.getString(R.string.abbrev_kilobytes) :
                                size + context.getString(R.string.abbrev_bytes);
    }
}
