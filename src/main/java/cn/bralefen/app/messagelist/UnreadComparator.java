package cn.bralefen.app.messagelist;

import android.database.Cursor;

import cn.bralefen.app.helper.Constants;

import java.util.Comparator;

public class UnreadComparator implements Comparator<Cursor> {

    @Override
    public int compare(Cursor cursor1, Cursor cursor2) {
        int read1 = cursor1.getInt(Constants.READ_COLUMN);
        int read2 = cursor2.getInt(Constants.READ_COLUMN);
        // Rows with smaller values in the read column sort first.
        return read1 - read2;
    }
}
