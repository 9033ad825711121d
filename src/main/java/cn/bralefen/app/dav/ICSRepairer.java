/*
 * Contract for turning raw iCalendar text into a repaired string.
 */
package cn.bralefen.app.dav;

public interface ICSRepairer {
	public String repair(String ics);
}
