/*
 * Static debug logging behind one global switch, off by default; both overloads write at debug
 * level, and String.valueOf turns a null message into "null".
 */
package app.ads.vast.model;

import android.util.Log;

/**
 * Parser debug output, written only while enabled is true.
 */
public class VastDebugLog {
    public static boolean enabled = false;

    public static void log(String tag, String msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void log(String tag, String msg, Throwable throwable) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg), throwable);
        }
    }
}
