/*
 * Robolectric tests that start ExampleHostActivity with an ad tag URL on a local AdServer and
 * drive the SHAdsManager it creates. They check the host's event list, the VastAdView widgets and
 * the requests the server recorded. Each test gets a fresh server before it runs and stops it
 * afterwards. Steps keep a fixed order: build the host, wait for the ad request's thread, then run
 * the main looper. After that, tests fire the prepared and completion listeners by hand and
 * advance the clock so that timed updates happen.
 */
package com.solvevia.playerads;

import static android.os.Looper.getMainLooper;
import static com.solvevia.playerads.events.AdsEvent.AdsEventType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import app.ads.vast.VastAdView;

import com.solvevia.playerads.events.AdsEvent;
import com.solvevia.playerads.example.ExampleHostActivity;
import com.solvevia.playerads.manager.SHAdsManager;
import com.ynsuper.parservast.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Each job of SHAdsManager, through the example host, against the stand-in ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class SHAdsManagerTest {
    private AdServer server;
    private ExampleHostActivity host;
    private SHAdsManager ads;
    private VastAdView view;

    @Before
    public void startServer() throws Exception {
        server = new AdServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity.class)
                .putExtra(ExampleHostActivity.EXTRA_AD_TAG_URL, server.url(path));
        // setup() takes the activity through create, start and resume, so the manager and its view
        // exist on return. Each call replaces host, ads and view, so a test can open a second host
        // midway.
        host = Robolectric.buildActivity(ExampleHostActivity.class, intent).setup().get();
        ads = host.adsManager;
        view = ads.vastLayout;
    }

    private void request() throws InterruptedException {
        ads.requestAds();
        // requestAds works on view.adThread; joining it and then idling the main looper runs what
        // that thread queued for the UI before any assertion.
        view.adThread.join();
        shadowOf(getMainLooper()).idle();
    }

    /** Opens the host, requests its ads and prepares the first one, 20 s long. */
    private void play(String path) throws InterruptedException {
        open(path);
        request();
        video().setDuration(20000);
        prepare();
    }

    private void tick(int seconds) {
        // Advances the main looper's clock and runs every task due in that time, such as progress
        // and countdown updates.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private ShadowVideoView video() {
        return shadowOf(view.videoView);
    }

    private void prepare() {
        // Robolectric plays no media, so the test calls the listener the view registered, with a
        // null MediaPlayer.
        video().getOnPreparedListener().onPrepared(null);
    }

    private void complete() {
        video().getOnCompletionListener().onCompletion(null);
    }

    private AdsEvent.AdsEventType lastEvent() {
        return host.events.get(host.events.size() - 1);
    }

    @Test
    public void setUpAddsOneFullSizeViewToThePlayersContainer() {
        open("/ads/preroll.xml");
        assertEquals(1, host.adsContainer.getChildCount());
        assertSame(view, host.adsContainer.getChildAt(0));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        assertFalse(host.events.contains(loadError));

        List<AdsEvent.AdsEventType> events = new ArrayList<>();
        // A manager with a null player must do nothing on requestAds: no view, no event and no
        // request to the server.
        SHAdsManager noPlayer = new SHAdsManager(host, server.url("/ads/preroll.xml"), null, e -> events.add(e.getType()));
        noPlayer.requestAds();
        assertNull(noPlayer.vastLayout);
        assertTrue(events.isEmpty());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void emptyUrlSendsLinkRequestEmptyAndEmptyAnswerSendsNoAds() throws Exception {
        open("/empty");
        ads.setUrlRequest("");
        // An empty URL is rejected before any request, with linkRequestEmpty as the only event.
        ads.requestAds();
        assertEquals(List.of(linkRequestEmpty), host.events);
        assertTrue(server.requests.isEmpty());

        ads.setUrlRequest(server.url("/empty"));
        request();
        assertEquals(List.of("GET /empty"), server.requests);
        assertEquals(noAdsToShow, lastEvent());
        // The host restarts content on noAdsToShow, which is why it plays here.
        assertTrue(host.contentPlayer.isPlaying());
    }

    @Test
    public void preRollPodPlaysEachAdThenResumesContent() throws Exception {
        open("/ads/preroll.xml");
        // Content plays first so the test can see the ad request pause it.
        host.contentPlayer.start();
        request();
        assertFalse(host.contentPlayer.isPlaying());
        assertTrue(host.events.containsAll(List.of(contentpauserequested, adbuffering, loaded)));
        assertEquals(server.url("/media/101.mp4"), video().getVideoURIString());
        assertEquals("First ad", view.adTitleText.getText().toString());
        assertEquals("1 of 2 Ads", view.adCounterText.getText().toString());

        video().setDuration(20000);
        prepare();
        assertTrue(view.videoView.isPlaying());
        view.videoView.seekTo(1000);
        tick(1);
        assertTrue(host.events.containsAll(List.of(start, adprogress)));
        assertEquals("You can skip this ad in 4", view.skipAdText.getText().toString());
        assertFalse(view.skipAdText.isEnabled());
        // On a 20 s ad, 5, 10 and 15 s are 25, 50 and 75 percent, which must fire firstQuartile,
        // midpoint and thirdQuartile; each tick lets the progress check run.
        for (int ms : new int[]{5000, 10000, 15000}) {
            view.videoView.seekTo(ms);
            tick(1);
        }
        assertTrue(host.events.containsAll(List.of(firstQuartile, midpoint, thirdQuartile)));
        assertEquals("Skip Ad", view.skipAdText.getText().toString());
        assertTrue(view.skipAdText.isEnabled());

        complete();
        assertEquals(complete, lastEvent());
        tick(1);
        // The second ad appears only after that tick.
        assertEquals("2 of 2 Ads", view.adCounterText.getText().toString());
        assertEquals(server.url("/media/102.webm"), video().getVideoURIString());

        prepare();
        complete();
        // After the last ad, contentresumerequested comes at once and alladscompleted only after a
        // tick; a pre-roll leaves content at 0.
        assertEquals(contentresumerequested, lastEvent());
        assertFalse(ads.isPlayingAds());
        tick(1);
        assertEquals(alladscompleted, lastEvent());
        assertEquals(0, host.contentPlayer.getCurrentPosition());
        assertTrue(host.contentPlayer.isPlaying());
        assertTrue(server.requests.containsAll(List.of("POST /track/complete?ad=101", "POST /track/complete?ad=102")));
    }

    @Test
    public void trackingRequestsTheFirstUrlOfEachFiredEvent() throws Exception {
        play("/ads/preroll.xml");
        tick(1);
        // Skips the first ad after its start. The exact list shows that each fired event sends one
        // request and that nothing else goes to /track/.
        ads.skipAds();
        List<String> tracked = new ArrayList<>();
        for (String request : server.requests) {
            if (request.contains("/track/")) tracked.add(request);
        }
        assertEquals(List.of("POST /track/start?ad=101", "POST /track/skipped?ad=101"), tracked);
    }

    @Test
    public void wrapperIsFollowedToItsInLineAd() throws Exception {
        open("/ads/wrapper.xml");
        request();
        // The wrapper leads the manager to request single.xml, whose ad then plays.
        assertTrue(server.requests.contains("GET /ads/single.xml"));
        assertEquals("Single ad", view.adTitleText.getText().toString());
        assertEquals(server.url("/media/201-1080.mp4"), video().getVideoURIString());
        prepare();
        assertTrue(view.videoView.isPlaying());
    }

    @Test
    public void vmapPlaysTheStartBreakThenTheEndBreak() throws Exception {
        open("/ads/vmap.xml");
        // The content length is set before the request, and seeking to that length later triggers
        // the end break.
        shadowOf(host.contentPlayer).setDuration(60000);
        request();
        // Sorted so the test does not rely on the markers' order.
        assertEquals(List.of("end", "start"), ads.getMarkerShowAds().stream().sorted().toList());
        // The smallest file that covers the view.
        assertEquals(server.url("/media/201-720.mp4"), video().getVideoURIString());
        prepare();
        complete();
        assertEquals(contentresumerequested, lastEvent());
        tick(1);
        // Once the start break ends and a tick passes, the view has released its VideoView.
        assertNull(view.videoView);

        host.contentPlayer.seekTo(60000);
        tick(1);
        assertEquals("First ad", view.adTitleText.getText().toString());
        prepare();
        complete();
        tick(1);
        assertEquals(alladscompleted, lastEvent());
    }

    @Test
    public void midRollCountsDownThenStartsThePreparedAd() throws Exception {
        open("/ads/single.xml");
        // With the same single.xml, the wrapper test plays at once. Here a content position and
        // length are set first, and the ad becomes a mid-roll at 00:01:07 shown after a countdown.
        shadowOf(host.contentPlayer).setDuration(120000);
        host.contentPlayer.seekTo(62400);
        request();
        assertEquals(List.of("00:01:07"), ads.getMarkerShowAds());
        assertEquals(View.VISIBLE, view.beforeAdsLayout.getVisibility());
        assertEquals(adbreakready, lastEvent());
        assertEquals(4, view.skipCountdown);

        // Preparing during the countdown does not start the ad. The countdown goes from 4, one per
        // second, so after 5 s it is -1 but the video is still paused; one more second starts it.
        prepare();
        tick(5);
        assertEquals(-1, view.skipCountdown);
        assertFalse(view.videoView.isPlaying());
        tick(1);
        assertTrue(view.videoView.isPlaying());
        assertTrue(ads.isPlayingAds());
        assertEquals(View.GONE, view.beforeAdsLayout.getVisibility());

        complete();
        assertEquals(60400, host.contentPlayer.getCurrentPosition());
        assertEquals(contentresumerequested, lastEvent());
    }

    @Test
    public void skipMovesToTheNextAdAndSkipAllEndsThePod() throws Exception {
        play("/ads/preroll.xml");
        // At 5 s the skip button is enabled, and clicking it sends skipped, never complete.
        view.videoView.seekTo(5000);
        tick(1);
        assertTrue(view.skipAdText.isEnabled());
        view.skipAdText.performClick();
        assertTrue(host.events.contains(skipped));
        assertFalse(host.events.contains(complete));
        tick(1);
        assertEquals("2 of 2 Ads", view.adCounterText.getText().toString());

        // With skipAllAds(true), skipAds ends the whole pod instead of moving on to another ad.
        ads.skipAllAds(true);
        ads.skipAds();
        assertEquals(contentresumerequested, lastEvent());
        assertFalse(ads.isPlayingAds());
        tick(1);
        assertEquals(alladscompleted, lastEvent());
    }

    @Test
    public void muteSilencesTheAdAndSwapsTheIcon() throws Exception {
        play("/ads/preroll.xml");
        // Both routes toggle mute, the manager call and the button, and each is checked by event,
        // volume and icon resource.
        ads.muteAds(true);
        assertEquals(mute, lastEvent());
        assertEquals(0f, ads.getVolumeAds(), 0f);
        assertEquals(R.drawable.icon_mute, shadowOf(view.muteButton.getDrawable()).getCreatedFromResId());

        view.muteButton.performClick();
        assertEquals(unmute, lastEvent());
        assertEquals(1f, ads.getVolumeAds(), 0f);
        assertEquals(R.drawable.icon_unmute, shadowOf(view.muteButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pauseAndResumeTheAd() throws Exception {
        play("/ads/preroll.xml");
        ads.pauseAds();
        assertEquals(pause, lastEvent());
        assertFalse(view.videoView.isPlaying());
        ads.resumeAds();
        assertEquals(resume, lastEvent());
        assertTrue(view.videoView.isPlaying());

        // The content reaches its end during a mid-roll's countdown, which leaves no ad list.
        open("/ads/single.xml");
        shadowOf(host.contentPlayer).setDuration(120000);
        host.contentPlayer.seekTo(62400);
        request();
        host.contentPlayer.seekTo(120000);
        tick(1);
        ads.pauseAds();
        // pauseAds must cope with having no ad list and leave the video stopped.
        assertFalse(view.videoView.isPlaying());
    }

    @Test
    public void learnMoreOpensTheClickThroughUrl() throws Exception {
        play("/ads/preroll.xml");
        view.learnMoreText.performClick();
        // Robolectric records started activities instead of launching them, so the intent can be
        // read back.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(server.url("/landing/101"), intent.getDataString());
        assertEquals(clicked, lastEvent());
    }

    @Test
    public void playbackErrorSkipsToTheNextAd() throws Exception {
        play("/ads/preroll.xml");
        // Error code 1 with extra 0: the manager reports skipped, then playError, and moves on
        // after a tick.
        video().getOnErrorListener().onError(null, 1, 0);
        assertEquals(List.of(skipped, playError), host.events.subList(host.events.size() - 2, host.events.size()));
        tick(1);
        assertEquals("2 of 2 Ads", view.adCounterText.getText().toString());
    }

    @Test
    public void gettersDescribeThePlayingAdOrNone() throws Exception {
        open("/ads/preroll.xml");
        // Before any request, the getters give empty values, progress 0 and full volume.
        assertEquals(List.of(), ads.getMarkerShowAds());
        assertEquals("", ads.getType());
        assertEquals("", ads.getDurationAds());
        assertEquals(0, ads.getProgressAds());
        assertEquals("", ads.getAdsId());
        assertEquals(1f, ads.getVolumeAds(), 0f);
        assertFalse(ads.isPlayingAds());

        request();
        video().setDuration(20000);
        view.videoView.seekTo(10000);
        assertEquals(List.of("start"), ads.getMarkerShowAds());
        assertEquals("video/mp4", ads.getType());
        assertEquals("00:00:20", ads.getDurationAds());
        // 10 s of a 20 s video gives progress 50.
        assertEquals(50, ads.getProgressAds());
        assertEquals("101", ads.getAdsId());
        assertTrue(ads.isPlayingAds());
    }

    @Test
    public void releaseResetsTheViewAndANewListenerTakesEventsAtOnce() throws Exception {
        play("/ads/preroll.xml");
        List<AdsEvent.AdsEventType> events = new ArrayList<>();
        // A listener set later receives events from then on, in place of the host.
        ads.setOnAdsEventListener(e -> events.add(e.getType()));
        ads.pauseAds();
        assertEquals(List.of(pause), events);
        assertNotEquals(pause, lastEvent());

        // releaseAds hides the ad views and clears the markers.
        ads.releaseAds();
        assertFalse(ads.isPlayingAds());
        assertEquals(View.GONE, view.adContainer.getVisibility());
        assertEquals(View.GONE, view.skipAdText.getVisibility());
        assertEquals(List.of(), ads.getMarkerShowAds());
    }
}
