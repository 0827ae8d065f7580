/*
 * Sends each message to the platform log and also appends it to the shared LogBuffer as one HTML
 * line. Every level helper funnels into log. The warn and error overloads without a tag use TAG.
 * The platform log gets the full stack trace, while the buffer gets only the throwable's toString,
 * HTML-escaped, behind a bold level letter and tag.
 */
package logging;

import android.text.TextUtils;
import android.util.Log;

/**
 * Logs to android.util.Log and appends each line, as HTML, to logBuffer.
 */
public final class AppLogger {
    public static final String TAG = "HTTPFileServer";
    public static final LogBuffer logBuffer = new LogBuffer();

    public static void verbose(String tag, String msg) { log(Log.VERBOSE, tag, msg, null); }
    public static void debug(String tag, String msg) { log(Log.DEBUG, tag, msg, null); }
    public static void info(String tag, String msg) { log(Log.INFO, tag, msg, null); }
    public static void warn(String msg) { log(Log.WARN, TAG, msg, null); }
    public static void warn(String msg, Throwable e) { log(Log.WARN, TAG, msg, e); }
    public static void warn(String tag, String msg) { log(Log.WARN, tag, msg, null); }
    public static void warn(String tag, String msg, Throwable e) { log(Log.WARN, tag, msg, e); }
    public static void error(String msg, Throwable e) { log(Log.ERROR, TAG, msg, e); }
    public static void error(String tag, String msg) { log(Log.ERROR, tag, msg, null); }
    public static void error(String tag, String msg, Throwable e) { log(Log.ERROR, tag, msg, e); }

    public static void log(int level, String tag, String msg, Throwable e) {
        Log.println(level, tag, e == null ? msg : msg + "\n" + Log.getStackTraceString(e));
        String text = e == null ? msg : msg + ": " + e;
        // Log.VERBOSE is 2 and Log.ERROR is 6, so level minus VERBOSE indexes the five letters:
        // WARN (5) gives index 3, the letter W. Levels outside VERBOSE to ERROR fall outside the
        // string.
        logBuffer.append("<b>" + "VDIWE".charAt(level - Log.VERBOSE) + "/" + TextUtils.htmlEncode(tag) + "</b>: "
                + TextUtils.htmlEncode(text) + "<br>");
    }
}
