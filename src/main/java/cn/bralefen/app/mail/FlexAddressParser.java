package cn.bralefen.app.mail;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Flexible parser for address lists.
 *
 * Particularly useful is the parsing of malformed address lists.
 *
 * Format: [PHRASE1 &lt;] FIRST_ADDR [&gt;] [, [PHRASE2 &lt;] SECOND_ADDR [&gt;], ...]
 *
 * NO groups are supported. Will be treated like address components.
 */
public class FlexAddressParser implements Enumeration<String[]> {

    /**
     * Index constant for type of output context. see
     * {@link #parse(boolean, int, List)}.
     */
    public static final int NAME = 0;

    /**
     * Index constant for type of output context. see
     * {@link #parse(boolean, int, List)}.
     */
    public static final int ADDR = 1;

    /**
     * Index constant for type of output context. see
     * {@link #parse(boolean, int, List)}.
     */
    public static final int USER = 3;

    /**
     * Index constant for type of output context. see
     * {@link #parse(boolean, int, List)}.
     */
    public static final int FULL = 2;

    /**
     * Blanks and separators are skipped between elements. EOF is -1, so it never matches another
     * token code.
     */
    private static final int TOKEN_BLANKS = 0;

    private static final int TOKEN_SEPARATOR = 1;

    private static final int TOKEN_QUOTED_NAME = 2;

    private static final int TOKEN_TAGGED_ADDR = 3;

    private static final int TOKEN_EOF = -1;

    private static final int TOKEN_RAW_NAME = 6; // no separators, blanks, quotes or tags

    private static final int TOKEN_RAW_ADDR = 7; // TOKEN_RAW_NAME + '@'

    private boolean stopOnError = false;

    private boolean decode = false;

    private int component = FULL;

    private String addresslist;

    private int token;

    private int tokenStart;

    private int tokenEnd;

    private String errorKey;

    private boolean stripLeadingTreadToken = false;

    public FlexAddressParser() {
        reset("");
    }

    /**
     * The list must not be null, because nextToken reads its length.
     */
    public FlexAddressParser(final String addresslist) {
        reset(addresslist);
    }

    public void setStopOnError(final boolean stopOnError) {
        this.stopOnError = stopOnError;
    }

    public void setDecode(final boolean decode) {
        this.decode = decode;
    }

    public void setComponent(final int component) {
        this.component = component;
    }

    public void setStripLeadingTreadToken(final boolean stripLeadingTreadToken) {
        this.stripLeadingTreadToken = stripLeadingTreadToken;
    }

    /**
     * Parse addresses in FULL context. See {@link #parse(boolean, int, List)} for parameter details.
     */
    public List<String[]> parseForFull(final boolean decode) {
        return parse(decode, FULL);
    }

    /**
     * Parse addresses in given context. See {@link #parse(boolean, int, List)} for parameter details.
     */
    public List<String[]> parse(final boolean decode, final int component) {
        final List<String[]> targetList = new ArrayList<String[]>();
        parse(decode, component, targetList);
        return targetList;
    }

    /**
     * Parse addresses in given context.
     *
     * @param decode Decode flag stored in the parser.
     * @param component Indicates the target format context.
     * @param targetList A reference to a list of string arrays. The string arrays will be filled.
     */
    public void parse(final boolean decode, final int component, final List<? super String[]> targetList) {
        this.decode = decode;
        this.component = component;
        // Parsing restarts at index 0 of the current list, so the same text can be parsed again.
        reset();

        while (hasMoreElements()) {
            targetList.add(nextElement());
        }
    }

    /**
     * Decode an address list <em>in one piece</em>. Each address is separated with a comma.
     *
     * @param addresslist List of addresses.
     *
     * @return Decoded addressed list; never <code>null</code>.
     */
    public String decodeAddresslist(final String addresslist) {
        // The decode flag stays true after this call.
        decode = true;
        reset(addresslist);
        final StringBuilder target = new StringBuilder();
        while (hasMoreElements()) {
            if (target.length() > 0) {
                target.append(',').append(' ');
            }
            final String[] element = nextElement();
            for (int i = 0; i < element.length; i++) {
                if (i > 0) {
                    target.append(' ');
                }
                target.append(element[i]);
            }
        }
        return target.toString();
    }

    public void reset(final String newAddresslist) {
        addresslist = newAddresslist;
        reset();
    }

    public void reset() {
        token = TOKEN_BLANKS;
        tokenStart = 0;
        tokenEnd = 0;
        errorKey = null;
    }


    @Override
    public boolean hasMoreElements() {
        // After a reset the token is BLANKS, so the first call reads the first token. While a
        // content token is pending, repeated calls do not advance.
        while (token == TOKEN_BLANKS || token == TOKEN_SEPARATOR) {
            token = nextToken();
        }

        return token == TOKEN_EOF ? false : true;
    }

    /**
     * Returns the next element.
     *
     * @return {@link String}[] = { name, address }, { name } or { address }
     */
    @Override
    public String[] nextElement() {
        // Expects hasMoreElements to have returned true, which leaves the current token on the
        // first content token.
        String personal = null;

        // try to read personal
        if (token == TOKEN_QUOTED_NAME) {
            final int nameStartIndex = tokenStart;
            // Only the single quoted token forms the name. The blanks after it are skipped so that
            // a following <addr> is paired with the name.
            int nameEndIndex = tokenEnd;
            do {
                token = nextToken();
            } while (token == TOKEN_BLANKS);

            personal = addresslist.substring(nameStartIndex, nameEndIndex).trim();
        } else if (token == TOKEN_RAW_NAME) {
            final int nameStartIndex = tokenStart;
            int nameEndIndex = tokenEnd;
            // raw name words separated by blanks form one name
            do {
                token = nextToken();
                if (token == TOKEN_RAW_NAME) {
                    // The end moves only on raw words, so trailing blanks stay outside the name:
                    // Ann Lee <a@x> gives "Ann Lee".
                    nameEndIndex = tokenEnd;
                }
            } while (token == TOKEN_BLANKS || token == TOKEN_RAW_NAME);
            personal = addresslist.substring(nameStartIndex, nameEndIndex).trim();
        }

        // read address
        String address = null;
        if (token == TOKEN_TAGGED_ADDR) {
            address = addresslist.substring(tokenStart, tokenEnd).trim();
            token = nextToken();
        } else if (personal == null && token == TOKEN_RAW_ADDR) {
            address = addresslist.substring(tokenStart, tokenEnd).trim();
            token = nextToken();
        } else if (personal == null) {
            // Reached when no content token is pending, for example right after reset or at the
            // end of input without a call to hasMoreElements.
            throw new NoSuchElementException();
        }

        return getTarget(personal, address);
    }

    private String[] getTarget(String personal, String address) {
        if (stripLeadingTreadToken) {
            // The character after the opening quote is removed: "xAnn" becomes "Ann". The name
            // must be at least 3 characters long and start and end with '"'.
            if (personal != null && personal.length() >= 3 && personal.charAt(0) == '"'
                    && personal.charAt(personal.length() -1) == '"') {
                personal = '"' + personal.substring(2);
            }
        }

        if (decode) {
            personal = unquoteName(personal);
            address = unquoteAddr(address);
        }

        // The name, address and user contexts give one item: the name (or the address when
        // there is none), the address (or the name when there is none), or the address's part
        // before '@'.
        if (component == NAME) {
            return new String[] { personal != null && personal.length() > 0 ? personal : address };
        }
        if (component == ADDR || component == USER) {
            final String addr = address != null && address.length() > 0 ? address : personal;
            return new String[] { component == USER && addr.indexOf('@') >= 0 ? addr.substring(0, addr.indexOf('@')) : addr };
        }
        // With no name, the result holds only the address. Here the address is non-null, since
        // nextElement throws if it has neither a name nor an address.
        if (personal == null || personal.length() <= 0) {
            return new String[] { address };
        }
        if (address != null && address.length() > 0) {
            return new String[] { personal, address };
        }
        // A name without an address yields a one-item array.
        return new String[] { personal };
    }

    private static String unquoteName(final String fieldBody) {
        return unquote(fieldBody, '"', '"');
    }

    private static String unquoteAddr(final String fieldBody) {
        return unquote(fieldBody, '<', '>');
    }

    /**
     * Drops the opening symbol, and the closing one if the text ends with it. It then removes each
     * backslash and keeps the character after it: "A\"B" becomes A"B. A lone trailing backslash is
     * kept.
     */
    private static String unquote(String fieldBody, final char openSymbol, final char closeSymbol) {
        if (fieldBody != null && fieldBody.length() > 0 && fieldBody.charAt(0) == openSymbol) {
            if (fieldBody.length() <= 1 || fieldBody.charAt(fieldBody.length() - 1) != closeSymbol) {
                fieldBody = fieldBody.substring(1);
            } else {
                fieldBody = fieldBody.substring(1, fieldBody.length() - 1);
            }
            if (fieldBody.indexOf('\\') >= 0) {
                final StringBuilder unescaped = new StringBuilder(fieldBody.length());
                for (int i = 0; i < fieldBody.length(); i++) {
                    char c = fieldBody.charAt(i);
                    if (c == '\\' && i < fieldBody.length() - 1) {
                        c = fieldBody.charAt(++i);
                    }
                    unescaped.append(c);
                }
                fieldBody = unescaped.toString();
            }
        }
        return fieldBody;
    }

    private int nextToken() {
        // Each token starts where the previous one ended, so tokens cover the input without gaps.
        tokenStart = tokenEnd;
        if (tokenStart >= addresslist.length()) {
            return TOKEN_EOF; // mail address end
        }

        final char ch = addresslist.charAt(tokenStart);

        // scan for blanks first
        if (" \t\n\r".indexOf(ch) != -1) {
            int i = tokenStart + 1;
            for (; i < addresslist.length() && " \t\n\r".indexOf(addresslist.charAt(i)) != -1; i++) {
            }
            tokenEnd = i;
            return TOKEN_BLANKS;
        }

        // check for separator
        if (",;".indexOf(ch) != -1) {
            tokenEnd = tokenStart + 1;
            return TOKEN_SEPARATOR;
        }

        // next: check for quoted elements
        if ('"' == ch) {
            // With stopOnError off, an unclosed quote still yields a quoted name that runs to the
            // end of the input.
            if (!findTokenEnd('"') && stopOnError) {
                errorKey = "UNBALANCED_QUOTE";
                return TOKEN_EOF;
            }
            return TOKEN_QUOTED_NAME;
        }

        // next: check for tagged addressed
        if ('<' == ch) {
            if (!findTokenEnd('>') && stopOnError) {
                errorKey = "UNBALANCED_TAG";
                return TOKEN_EOF;
            }

            return TOKEN_TAGGED_ADDR;
        }

        // next: separator, blanks, ", < are break tokens
        boolean foundAt = false;
        int i = tokenStart + 1;
        // The scan collects the whole word and records whether it contains an '@'.
        for (; i < addresslist.length() && " \t\n\r,;\"<".indexOf(addresslist.charAt(i)) == -1; i++) {
            if (!foundAt && addresslist.charAt(i) == '@') {
                foundAt = true;
            }
        }
        tokenEnd = i;

        return foundAt ? TOKEN_RAW_ADDR : TOKEN_RAW_NAME;
    }

    /** Private check for strings like "..." or <...>. */
    private boolean findTokenEnd(final char delimeter) {
        // A backslash skips the next character, so an escaped delimiter does not end the token. If
        // the token is unclosed, tokenEnd becomes the input length and the method returns false.
        int i = tokenStart + 1;
        for (; i < addresslist.length(); i++) {
            final char c = addresslist.charAt(i);
            if (delimeter == c) {
                tokenEnd = i + 1;
                return true;
            }
            if ('\\' == c) {
                // skip escape sequence
                i++;
                if (i >= addresslist.length()) {
                    break;
                }
            }

        }

        assert (i == addresslist.length());
        tokenEnd = addresslist.length();
        return false;
    }

    /**
     * Returns the index of the first char after the last read token.
     * @return <code>int</code>.
     */
    public int getLastIndex() {
        return tokenEnd;
    }

    /**
     * Returns the last token value. This might not be successfully parsed.
     *
     * @return <code>String</code>.
     */
    public String getLastTokenValue() {
        // Returns null when the last token started at the end of the input.
        return tokenStart < addresslist.length() ? addresslist.substring(tokenStart, tokenEnd) : null;
    }

    public boolean isError() {
        return errorKey != null;
    }

    public String getErrorKey() {
        return errorKey;
    }

}
