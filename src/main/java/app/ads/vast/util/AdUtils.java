/*
 * Stateless string helpers for ad data: URL cleanup and time formatting.
 */
package app.ads.vast.util;

import java.util.Locale;

public class AdUtils {
    /**
     * Trims the URL, drops CDATA markers and whitespace, and unescapes "&amp;".
     */
    public static String cleanUrl(String url) {
        // Needs non-null input; whitespace inside the URL is removed too.
        return url.trim().replace("<![CDATA[", "").replace("]]>", "").replaceAll("\\s", "").replace("&amp;", "&");
    }

    /**
     * Seconds as "HH:MM:SS", so 67 gives "00:01:07".
     */
    public static String formatTime(int seconds) {
        // Hours never wrap, so 90000 gives "25:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
