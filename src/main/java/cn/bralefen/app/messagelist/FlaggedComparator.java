package cn.bralefen.app.messagelist;

import android.database.Cursor;

import cn.bralefen.app.helper.Constants;

import java.util.Comparator;

public class FlaggedComparator implements Comparator<Cursor> {
    @Override
    public int compare(Cursor cursor1, Cursor cursor2) {
        boolean isFlagged1 = cursor1.getInt(Constants.FLAGGED_COLUMN) == 1;
        boolean isFlagged2 = cursor2.getInt(Constants.FLAGGED_COLUMN) == 1;
        // Only a value of exactly 1 in the flagged column sorts first; all other values tie.
        return (isFlagged1 ? 0 : 1) - (isFlagged2 ? 0 : 1);
    }
}
