package cn.bralefen.app.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This interface represents the contents of a message part.
 */
public interface Body {
    /**
     * This method returns a InputStream which may be used to fetch the contents of the body.
     * @return An InputStream containing the content of the body.
     */
    public InputStream getInputStream() throws MessagingException;

    /**
     * Streams the body content to out; it may fail with an I/O error or a MessagingException.
     */
    public void writeTo(OutputStream out) throws IOException, MessagingException;
}
