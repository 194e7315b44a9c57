package unnamed;

import java.util.Vector;

/**
 * Static string utilities, and (as an instance) the CSS tokenizer used by CssRuleTree and
 * CssStyle.
 */
public class StringUtil {

    // Static utilities

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean notEmpty(String s) {
        return s != null && s.length() != 0;
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String concat(String a, String b) {
        // A null part is appended as the text "null".
        return new StringBuffer().append(a).append(b).toString();
    }

    public static String concat(String a, String b, String c) {
        return new StringBuffer().append(a).append(b).append(c).toString();
    }

    // Splits s at every occurrence of the literal separator; empty fields are kept.
    public static String[] split(String s, String sep) {
        if (s == null) {
            return new String[0];
        }
        Vector parts = new Vector();
        int from = 0;
        int at;
        // An empty separator splits nothing. Example: split("a,,b", ",") gives {"a", "", "b"}.
        while (sep.length() > 0 && (at = s.indexOf(sep, from)) != -1) {
            parts.addElement(s.substring(from, at));
            from = at + sep.length();
        }
        parts.addElement(s.substring(from));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        if (a == null || b == null) {
            // Two nulls are equal; one null is not.
            return a == b;
        }
        return a.equalsIgnoreCase(b);
    }

    public static boolean endsWithIgnoreCase(String s, String suffix) {
        if (s == null || suffix == null) {
            return false;
        }
        int start = s.length() - suffix.length();
        // Without this guard, a suffix longer than s would give a negative offset.
        return start >= 0 && s.regionMatches(true, start, suffix, 0, suffix.length());
    }

    public static int parseInt(String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            // Surrounding blanks are allowed, so " 42 " gives 42.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // The character index of token as a whole item of a comma/space separated list, searching
    // from index `from`, ignoring case; -1 when absent.
    public static int findToken(String list, String token, int from) {
        if (list == null || token == null) {
            return -1;
        }
        int n = list.length();
        int len = token.length();
        // A negative from starts at 0.
        int i = from < 0 ? 0 : from;
        while (i < n) {
            while (i < n && isListSeparator(list.charAt(i))) {
                i++;
            }
            int end = i;
            while (end < n && !isListSeparator(list.charAt(end))) {
                end++;
            }
            // Example: findToken("gzip, deflate", "DEFLATE", 0) gives 6. An empty token never
            // matches, because end > i is required.
            if (end > i && end - i == len && list.regionMatches(true, i, token, 0, len)) {
                return i;
            }
            i = end;
        }
        return -1;
    }

    private static boolean isListSeparator(char c) {
        // Every control character and the space count as separators.
        return c == ',' || c <= ' ';
    }

    // Equal to String.hashCode(): CssStyle's property and keyword tables are keyed by it.
    public static int hash(String s) {
        return s == null ? 0 : s.hashCode();
    }

    // CSS tokenizer

    // Current token: a negative type code or the character itself; -1 at the end.
    public int token;
    // Text of the token, never null.
    public String value = "";
    // Numeric value x 1000 for numbers (-7), percentages (-8) and dimensions (-9).
    public int number;
    // Base URL for url() values; may be null.
    public String baseUrl;

    private final String css;
    private int pos;

    public StringUtil(String baseUrl, String css) {
        this.baseUrl = baseUrl;
        this.css = css == null ? "" : css;
        // The first token is read at once, so token is valid right after construction.
        nextToken(false);
    }

    // Reads the next token. With reportWhitespace, skipped blanks or comments before more input
    // come back as -14.
    public int nextToken(boolean reportWhitespace) {
        value = "";
        number = 0;
        int n = css.length();
        // pos past the end marks input that is used up
        if (pos > n) {
            return token = -1;
        }
        int start = pos;
        // skip blanks and comments
        while (pos < n) {
            char c = css.charAt(pos);
            if (c <= ' ') {
                pos++;
            } else if (c == '/' && pos + 1 < n && css.charAt(pos + 1) == '*') {
                int close = css.indexOf("*/", pos + 2);
                // An unclosed comment swallows the rest of the input.
                pos = close == -1 ? n : close + 2;
            } else {
                break;
            }
        }
        if (pos >= n) {
            // Moving past n makes every later call return -1 without scanning again.
            pos = n + 1;
            return token = -1;
        }
        // Only the blanks come back here; pos is already past them, so the next call returns the
        // token after them. Blanks before the end give -1, not -14.
        if (reportWhitespace && pos > start) {
            return token = -14;
        }
        char c = css.charAt(pos);
        char next = pos + 1 < n ? css.charAt(pos + 1) : 0;

        // Tested before numbers and names. -20 is "-->", -19 is "<!--", and -17 and -18 are "~="
        // and "|=".
        if (c == '-' && next == '-' && pos + 2 < n && css.charAt(pos + 2) == '>') {
            pos += 3;
            return token = -20;
        }
        if (c == '<' && css.startsWith("<!--", pos)) {
            pos += 4;
            return token = -19;
        }
        if ((c == '~' || c == '|') && next == '=') {
            pos += 2;
            return token = c == '~' ? -17 : -18;
        }
        // numbers: [-]digits[.digits] or [-].digits
        int p = c == '-' ? pos + 1 : pos;
        // A leading '-' belongs to the number, so "-5px" is one token with number -5000, and ".5"
        // gives 500.
        if (p < n && (isDigit(css.charAt(p))
                || (css.charAt(p) == '.' && p + 1 < n && isDigit(css.charAt(p + 1))))) {
            return readNumber();
        }
        if (isNameStart(c) || (c == '-' && pos + 1 < n && isNameStart(next))) {
            String name = readName();
            // A name directly followed by '(' is a function (-16), and "url(" reads its whole
            // argument as -10. A blank before '(' leaves a plain name.
            if (pos < n && css.charAt(pos) == '(') {
                pos++;
                if (name.equalsIgnoreCase("url")) {
                    return readUrl();
                }
                value = name;
                return token = -16;
            }
            value = name;
            return token = -2;
        }
        if (c == '@' && pos + 1 < n && (isNameStart(next)
                || (next == '-' && pos + 2 < n && isNameStart(css.charAt(pos + 2))))) {
            pos++;
            value = readName();
            return token = -3;
        }
        // A digit may follow '#', so "#123" is a -6 token too.
        if (c == '#' && pos + 1 < n && isNameChar(next)) {
            pos++;
            value = readName();
            return token = -6;
        }
        if (c == '"' || c == '\'') {
            pos++;
            value = readString(c);
            return token = -4;
        }
        // Any other character is consumed and returned as its own code.
        pos++;
        return token = c;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    private static boolean isNameStart(char c) {
        return isLetter(c) || c == '_' || c > 127 || c == '\\';
    }

    private static boolean isNameChar(char c) {
        return isNameStart(c) || isDigit(c) || c == '-';
    }

    // Reads name characters from pos, decoding escapes.
    private String readName() {
        StringBuffer sb = new StringBuffer();
        int n = css.length();
        while (pos < n) {
            char c = css.charAt(pos);
            if (c == '\\') {
                pos++;
                readEscape(sb);
            } else if (isNameChar(c)) {
                sb.append(c);
                pos++;
            } else {
                break;
            }
        }
        return sb.toString();
    }

    // Decodes the escape after a backslash: up to 6 hex digits and one following blank, or the
    // next character as it is.
    private void readEscape(StringBuffer sb) {
        int n = css.length();
        if (pos >= n) {
            return;
        }
        int code = 0;
        int digits = 0;
        while (pos < n && digits < 6 && Character.digit(css.charAt(pos), 16) >= 0) {
            code = code * 16 + Character.digit(css.charAt(pos), 16);
            pos++;
            digits++;
        }
        if (digits > 0) {
            sb.append((char) code);
            // One blank after hex digits ends the escape and is consumed: "\41 b" reads as "Ab".
            if (pos < n && css.charAt(pos) <= ' ') {
                pos++;
            }
        } else {
            // A non-hex character is taken literally: "\;" gives ";".
            sb.append(css.charAt(pos++));
        }
    }

    // Reads a string after its opening quote up to the matching quote, a newline or the end.
    private String readString(char quote) {
        StringBuffer sb = new StringBuffer();
        int n = css.length();
        while (pos < n) {
            char c = css.charAt(pos);
            if (c == quote) {
                pos++;
                break;
            }
            if (c == '\n' || c == '\r') {
                // A newline ends an unclosed string without being consumed.
                break;
            }
            pos++;
            if (c == '\\') {
                if (pos < n && (css.charAt(pos) == '\n' || css.charAt(pos) == '\r')) {
                    // an escaped newline continues the string
                    pos++;
                } else {
                    readEscape(sb);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // Reads the argument of url( up to the closing ')', which is consumed.
    private int readUrl() {
        int n = css.length();
        while (pos < n && css.charAt(pos) <= ' ') {
            pos++;
        }
        String url;
        if (pos < n && (css.charAt(pos) == '"' || css.charAt(pos) == '\'')) {
            url = readString(css.charAt(pos++));
            // In a quoted url, anything between the closing quote and ')' is dropped.
            while (pos < n && css.charAt(pos) != ')') {
                pos++;
            }
        } else {
            StringBuffer sb = new StringBuffer();
            while (pos < n && css.charAt(pos) != ')') {
                char c = css.charAt(pos++);
                if (c == '\\') {
                    readEscape(sb);
                } else {
                    sb.append(c);
                }
            }
            url = sb.toString();
        }
        // Without a closing ')' the argument runs to the end of the input.
        if (pos < n) {
            pos++;
        }
        value = url.trim();
        return token = -10;
    }

    // Reads a number with its optional '%' or unit.
    private int readNumber() {
        int n = css.length();
        boolean negative = false;
        if (css.charAt(pos) == '-') {
            negative = true;
            pos++;
        }
        long whole = 0;
        while (pos < n && isDigit(css.charAt(pos))) {
            // Digits past this point are skipped, not accumulated, so whole cannot overflow; v is
            // clamped below.
            if (whole < Integer.MAX_VALUE) {
                whole = whole * 10 + (css.charAt(pos) - '0');
            }
            pos++;
        }
        long fraction = 0;
        // "5." is not a fraction; the '.' is left for the next token.
        if (pos + 1 < n && css.charAt(pos) == '.' && isDigit(css.charAt(pos + 1))) {
            pos++;
            // Only three fraction digits count, because scale reaches 0 after the third. Example:
            // "1.2345" gives 1234.
            int scale = 100;
            while (pos < n && isDigit(css.charAt(pos))) {
                fraction += (css.charAt(pos) - '0') * scale;
                scale /= 10;
                pos++;
            }
        }
        long v = whole * 1000 + fraction;
        if (v > Integer.MAX_VALUE) {
            v = Integer.MAX_VALUE;
        }
        // Negative values end at -Integer.MAX_VALUE.
        number = (int) (negative ? -v : v);
        if (pos < n && css.charAt(pos) == '%') {
            pos++;
            value = "%";
            return token = -8;
        }
        // Example: "12px" gives -9 with number 12000 and value "px".
        if (pos < n && isNameStart(css.charAt(pos))) {
            value = readName();
            return token = -9;
        }
        return token = -7;
    }
}
