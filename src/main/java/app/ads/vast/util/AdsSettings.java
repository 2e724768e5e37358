/*
 * Holds one global, mutable ad setting in a public static field.
 */
package app.ads.vast.util;

public class AdsSettings {
    /**
     * defaultSkipOffset is in seconds. checkAndShowAd overwrites it with each ad's skipoffset.
     */
    public static int defaultSkipOffset = 6;
}
