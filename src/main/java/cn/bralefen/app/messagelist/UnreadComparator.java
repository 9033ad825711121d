package cn.bralefen.app.messagelist;

import android.database.Cursor;

import java.util.Comparator;

public class UnreadComparator implements Comparator<Cursor> {

    @Override
    public int compare(Cursor cursor1, Cursor cursor2) {
        int read1 = cursor1.getInt(8);
        int read2 = cursor2.getInt(8);
        // Rows with smaller values in column 8 sort first.
        return read1 - read2;
    }
}
