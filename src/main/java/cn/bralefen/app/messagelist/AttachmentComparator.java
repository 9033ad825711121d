package cn.bralefen.app.messagelist;

import android.database.Cursor;

import cn.bralefen.app.helper.Constants;

import java.util.Comparator;

public class AttachmentComparator implements Comparator<Cursor> {
    @Override
    public int compare(Cursor cursor1, Cursor cursor2) {
        boolean hasAttachment1 = cursor1.getInt(Constants.ATTACHMENT_COUNT_COLUMN) > 0;
        boolean hasAttachment2 = cursor2.getInt(Constants.ATTACHMENT_COUNT_COLUMN) > 0;
        // Rows with a positive attachment count sort before the others; two such rows tie.
        return (hasAttachment1 ? 0 : 1) - (hasAttachment2 ? 0 : 1);
    }
}
