/*
 * Debug logging that, unlike VastDebugLog, always writes; a null message becomes "null".
 */
package app.ads.vast.util;

import android.util.Log;

public class AdsLogger {
    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
