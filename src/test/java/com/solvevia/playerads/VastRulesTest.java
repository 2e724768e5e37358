/*
 * JUnit tests under Robolectric for the helpers the ad flow relies on, each calling one helper
 * directly with fixed input. Only the URL case needs the native library and a local AdServer.
 */
package com.solvevia.playerads;

import static org.junit.Assert.*;

import app.ads.vast.VastAdView;
import app.ads.vast.model.MediaFile;
import app.ads.vast.model.VastAd;
import app.ads.vast.util.AdUtils;
import app.ads.vast.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the jobs rest on: times, URLs, parsing, media choice and batch keys.
 */
@RunWith(RobolectricTestRunner.class)
public class VastRulesTest {
    @Test
    public void formatTimeGivesHoursMinutesSeconds() {
        assertEquals("00:00:00", AdUtils.formatTime(0));
        assertEquals("00:01:07", AdUtils.formatTime(67));
        // 3661 s is 1 h, then 61 % 60 = 1 min and 1 s.
        assertEquals("01:01:01", AdUtils.formatTime(3661));
    }

    @Test
    public void cleanUrlDropsCdataWhitespaceAndEscapes() {
        assertEquals("http://127.0.0.1/a?x=1&y=2", AdUtils.cleanUrl("\n <![CDATA[ http://127.0.0.1/a?x=1&amp;y=2 ]]>\n"));
    }

    @Test
    public void parseXmlReadsTextAndTheDocumentAtAUrl() throws Exception {
        assertEquals("VAST", XmlUtils.parseXml("<VAST><Ad id=\"1\"/></VAST>").getDocumentElement().getNodeName());
        assertNull(XmlUtils.parseXml("<VAST><Ad>"));
        // Needed before parseXml gets a URL, since the fetch is a native method.
        System.loadLibrary("APIRequest");
        try (AdServer server = new AdServer()) {
            VastAd ad = new VastAd(XmlUtils.parseXml(server.url("/ads/single.xml")));
            assertEquals("Single ad", ad.getTitle());
            // /missing answers with no body, so parsing fails and null comes back.
            assertNull(XmlUtils.parseXml(server.url("/missing")));
        }
    }

    private static MediaFile media(int width, int height) {
        MediaFile mediaFile = new MediaFile();
        // The URL names the size, so an assertion can tell which file was chosen.
        mediaFile.url = width + "x" + height;
        mediaFile.width = width;
        mediaFile.height = height;
        return mediaFile;
    }

    @Test
    public void selectMediaFileTakesTheSmallestCoveringElseTheLargest() {
        VastAdView view = new VastAdView(RuntimeEnvironment.getApplication());
        List<MediaFile> files = new ArrayList<>(List.of(media(1920, 1080), media(640, 360), media(1280, 720)));
        // For a 1280x720 view both 1280x720 and 1920x1080 cover it, and the smaller wins.
        assertEquals("1280x720", view.selectMediaFile(1280, 720, files).url);
        // No file covers 3840x2160, so the largest is taken.
        assertEquals("1920x1080", view.selectMediaFile(3840, 2160, files).url);
        assertNull(view.selectMediaFile(640, 360, new ArrayList<>()).url);
    }

    @Test
    public void adsWithoutMediaAreDroppedAndBreaksKeyByIdElseOffset() {
        VastAdView view = new VastAdView(RuntimeEnvironment.getApplication());
        view.parseAdsXml("<VAST><Ad id=\"1\"><InLine><AdTitle>No media</AdTitle></InLine></Ad></VAST>");
        // An ad with no MediaFile is left out of adsByTime.
        assertTrue(view.adsByTime.isEmpty());

        // A null document is enough, since getId and setBreakId never read it.
        VastAd ad = new VastAd(null);
        ad.timeOffset = "end";
        assertEquals("end", ad.getId());
        ad.setBreakId("7");
        assertEquals("7", ad.getId());
    }
}
