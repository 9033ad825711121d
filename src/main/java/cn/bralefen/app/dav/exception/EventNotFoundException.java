/*
 * DavException for a missing event; its message embeds the event path.
 */
package cn.bralefen.app.dav.exception;

public class EventNotFoundException extends DavException {

	
	public EventNotFoundException(String path) {
		super("Event["+path+"] not found.");
	}

}
