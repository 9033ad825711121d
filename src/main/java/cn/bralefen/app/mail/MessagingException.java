/*
 * Checked exception thrown by the mail store code for failures, with an optional underlying cause.
 */
package cn.bralefen.app.mail;

public class MessagingException extends Exception {
    public static final long serialVersionUID = -1;

    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
