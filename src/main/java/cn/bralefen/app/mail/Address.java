/*
 * Holds one mail address with an optional display name, which is trimmed and dropped when blank,
 * and renders the pair in header form for display.
 */
package cn.bralefen.app.mail;

/**
 * A mail address with an optional personal name.
 */
public class Address {
    private final String mAddress;
    private final String mPersonal;

    public Address(String address) {
        this(address, null);
    }

    public Address(String address, String personal) {
        mAddress = address;
        // A null or whitespace-only name becomes null, so toString falls back to the bare address;
        // a name of "  Bob " is stored as "Bob".
        mPersonal = (personal == null || personal.trim().length() == 0) ? null : personal.trim();
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPersonal() {
        return mPersonal;
    }

    /**
     * "name <email>", or the bare email without a name; a name holding characters that are
     * special in an address header is quoted.
     */
    @Override
    public String toString() {
        if (mPersonal == null) {
            return mAddress;
        }
        String personal = mPersonal;
        // A name with any header-special character is wrapped in double quotes, and backslashes
        // and quotes inside it are escaped first; Smith, Jo is quoted because of its comma.
        if (personal.matches(".*[()<>@,;:\\\\\".\\[\\]].*")) {
            personal = "\"" + personal.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return personal + " <" + mAddress + ">";
    }
}
