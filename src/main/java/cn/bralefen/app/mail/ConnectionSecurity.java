package cn.bralefen.app.mail;

/**
 * This defines the different type of connection security we can use.
 */
public enum ConnectionSecurity {
    /**
     * Every mode except NONE comes in an optional form and a required form.
     */
    NONE,
    STARTTLS_OPTIONAL,
    STARTTLS_REQUIRED,
    SSL_TLS_OPTIONAL,
    SSL_TLS_REQUIRED,
}
