/*
 * Sorts messages by numeric UID, highest first; a pair whose UIDs are missing or not numeric
 * compares as equal.
 */
package cn.bralefen.app.controller;

import cn.bralefen.app.mail.Message;

import java.util.Comparator;

public class UidReverseComparator implements Comparator<Message>
{
    @Override
    public int compare(Message o1, Message o2)
    {
        // Returning 0 here leaves null or unparsable entries unordered rather than throwing.
        if (o1 == null || o2 == null) return 0;
        if (o1.getUid() == null || o2.getUid() == null) return 0;
        int s1, s2;
        try
        {
            s1 = Integer.parseInt(o1.getUid());
            s2 = Integer.parseInt(o2.getUid());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
        // Inverted comparison gives descending order, e.g. UIDs 5 and 12 return 1, so message 12
        // sorts first.
        return (s1 < s2 ? 1 : (s1 > s2 ? -1 : 0));
    }
}
