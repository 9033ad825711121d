package cn.bralefen.app.crypto;

/**
 * The OpenPGP state of a shown message; nothing in the app reads one yet.
 */
public class PgpData {
}
