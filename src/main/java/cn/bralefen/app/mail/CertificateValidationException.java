package cn.bralefen.app.mail;

import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;

public class CertificateValidationException extends MessagingException {
    public static final long serialVersionUID = -1L;

    public CertificateValidationException(String message) {
        super(message);
    }

    public CertificateValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Checks whether this exception was caused by
     * - a {@link CertPathValidatorException} indicating an invalid certificate chain
     * - a {@link CertificateException}
     */
    public boolean needsUserAttention() {
        // Walks the whole cause chain, so a certificate failure wrapped in other exceptions still
        // counts. With no cause at all the result is false.
        Throwable cause = getCause();
        while (cause != null && !(cause instanceof CertPathValidatorException)
                && !(cause instanceof CertificateException)) {
            cause = cause.getCause();
        }

        return cause != null;
    }
}
