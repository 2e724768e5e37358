/*
 * Plain record of one media URL and its pixel size, 0 when unreadable.
 */
package app.ads.vast.model;

public class MediaFile {
    public String url;
    public int width, height;
}
