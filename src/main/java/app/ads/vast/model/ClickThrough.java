/*
 * Immutable holder of one click-through URL, which VastAd leaves null when the ad has none.
 */
package app.ads.vast.model;

/**
 * The VideoClicks/ClickThrough target of an ad.
 */
public class ClickThrough {
    private final String url;

    public ClickThrough(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
