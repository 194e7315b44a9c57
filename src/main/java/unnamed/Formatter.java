/*
 * Formats a millisecond timestamp as a zero-padded date and time string in the device's default
 * time zone, as Calendar.getInstance gives it.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public class Formatter {

    // Local date and time of ms: style -1 gives "yyyy-MM-dd HH:mm", any other style adds ":ss"
    public static String formatTime(int style, long ms) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(ms));
        StringBuffer sb = new StringBuffer(19);
        sb.append(c.get(Calendar.YEAR)).append('-');
        // Calendar months count from 0, so January (0) prints as 01.
        pad(sb, c.get(Calendar.MONTH) + 1).append('-');
        pad(sb, c.get(Calendar.DAY_OF_MONTH)).append(' ');
        pad(sb, c.get(Calendar.HOUR_OF_DAY)).append(':');
        pad(sb, c.get(Calendar.MINUTE));
        if (style != -1) {
            pad(sb.append(':'), c.get(Calendar.SECOND));
        }
        return sb.toString();
    }

    private static StringBuffer pad(StringBuffer sb, int v) {
        // Gives a two-digit field: 7 becomes 07, and values of 10 or more are appended unchanged.
        if (v < 10) {
            sb.append('0');
        }
        return sb.append(v);
    }
}
