/*
 * Unchecked DAV failure, built from a message or a wrapped exception.
 */
package cn.bralefen.app.dav.exception;

public class DavException extends RuntimeException {

	public DavException(String msg) {
		super(msg);
	}

	public DavException(Exception e) {
		super(e);
	}
}
