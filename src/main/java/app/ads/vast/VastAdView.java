/*
 * Plays VAST and VMAP video ads in an overlay above a content player. An ad tag response is parsed
 * into batches of ads keyed by break ("start", "end", a formatted time or an ad id). A one-second
 * checkAds loop compares the content position with those keys to choose a batch. Pre- and
 * post-rolls start through checkAndShowAd, while a mid-roll first runs a countdown banner that
 * stages the ad. The VideoView callbacks drive progress ticks, quartile tracking and
 * advanceToNextAd, which resumes content after a batch. Every step reports through fireAdsEvent,
 * and the shared index, batch and flags are cleared by resetState.
 */
package app.ads.vast;

import app.ads.vast.model.MediaFile;
import app.ads.vast.model.VastAd;
import app.ads.vast.model.VastDebugLog;
import app.ads.vast.model.VmapDocument;
import app.ads.vast.util.AdUtils;
import app.ads.vast.util.AdsLogger;
import app.ads.vast.util.AdsSettings;
import app.ads.vast.util.XmlUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.solvevia.playerads.customviews.CircularProgressBar;
import com.solvevia.playerads.events.AdsEvent;
import com.solvevia.playerads.events.IPlayer;
import com.solvevia.playerads.events.OnAdsEventListener;
import com.solvevia.playerads.natives.APIRequest;
import com.ynsuper.parservast.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VastAdView extends RelativeLayout implements OnPreparedListener, OnCompletionListener, OnErrorListener {
    public static final String logTag = "VastAdView";
    public CircularProgressBar skipProgressBar;
    public TextView skipAdText, learnMoreText, adTitleText, adCounterText;
    public VideoView videoView;
    public ProgressBar loadingProgress, playbackProgress;
    /**
     * Set true in onPrepared and false when a mid-roll is staged. The mute button and setMuted
     * change no volume until it is true, and the countdown only starts playback when it is true.
     */
    public boolean playerPrepared;
    public FrameLayout adContainer;
    /**
     * The content player that is paused, resumed and sought. parseAdsXml's timed branch and
     * requestAdsRunnable call it without a null check, so it must be set before a request runs.
     */
    public IPlayer player;
    /**
     * Seconds left before the ad can be skipped. updateProgress recomputes it on every tick from
     * the shared default minus the ad position in whole seconds.
     */
    public long skipOffset = AdsSettings.defaultSkipOffset;
    public Runnable progressRunnable;
    /**
     * Optional receiver of every event; when it is null, events only lead to tracking requests.
     */
    public OnAdsEventListener adsEventListener;
    /**
     * Keys of breaks already shown. checkAds stops polling once its size reaches the number of
     * keys in adsByTime, so callers add a key only after isTimeShown reports it absent.
     */
    public List<String> shownTimes = new ArrayList<>();
    /**
     * Maps a break key to its batch of ads. The key is "start", "end", a time from
     * AdUtils.formatTime or an ad id, chosen in parseAdsXml.
     */
    public Map<String, List<VastAd>> adsByTime = new HashMap<>();
    /**
     * The batch being played, indexed by adIndex. checkAds replaces it with the list stored in
     * adsByTime, so it can become null or the plain ArrayList built for timed ads.
     */
    public List<VastAd> currentAds = new CopyOnWriteArrayList<>();
    public LinearLayout beforeAdsLayout;
    public Runnable checkAdsRunnable;
    /**
     * The window's handler, which adContainer.post uses once the view is attached.
     */
    public Handler handler;
    /**
     * True while checkAds runs a pass, so a pass that starts during another one only reschedules
     * itself.
     */
    public boolean checkingAds = false;
    /**
     * showingBeforeAds is true while the mid-roll countdown banner runs, and onPrepared then holds
     * playback back. The four sent flags make each start and quartile event fire once per ad, and
     * advanceToNextAd clears them when moving within a batch.
     */
    public boolean showingBeforeAds, thirdQuartileSent, midpointSent, firstQuartileSent, startSent;
    /**
     * While true, checkAds only reschedules itself, so no other batch is picked over a playing ad.
     */
    public boolean adPlaying;
    /**
     * skipCountdown counts the mid-roll banner down from 5, and 5 marks the tick that stages the
     * ad. adIndex is the position of the current ad in currentAds.
     */
    public int skipCountdown = 5, adIndex;
    /**
     * skipPrefix is the lead text of the "skip in N" label. currentAdId holds the id of the staged
     * mid-roll and goes into shownTimes when the countdown ends.
     */
    public String skipPrefix, currentAdId = "";
    public String adTagUrl;
    public ImageView muteButton;
    public boolean muted = false;
    /**
     * Volume restored on unmute. setupVideoView takes it from the VideoView and uses 0.5 when that
     * reports zero or less.
     */
    public float volume;
    /**
     * When true, a skip moves adIndex past the end of the batch, so the remaining ads of that
     * batch are dropped.
     */
    public boolean hideMultiAds = false;

    /**
     * Inflates the overlay layout, binds its views and installs the click handlers and runnables.
     * It then fires creativeView with no ad, so no tracking request is made for that event.
     */
    public VastAdView(Context context) {
        super(context, null, 0);
        inflate(getContext(), R.layout.video_player_vast, this);
        loadingProgress = findViewById(R.id.prgress_loading_ads);
        muteButton = findViewById(R.id.image_mute);
        adCounterText = findViewById(R.id.text_number_of_ads);
        adTitleText = findViewById(R.id.text_ads_title);
        skipProgressBar = findViewById(R.id.progress_time_before);
        learnMoreText = findViewById(R.id.text_learn_more);
        adContainer = findViewById(R.id.view_container_ads);
        beforeAdsLayout = findViewById(R.id.linear_progress_show_ads_before);
        skipAdText = findViewById(R.id.text_skip_ads);
        playbackProgress = findViewById(R.id.progress_current_position);
        skipPrefix = getResources().getString(R.string.string_can_skip_after);
        setupListeners();
        fireAdsEvent(null, AdsEvent.AdsEventType.creativeView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler = getHandler();
    }

    /**
     * Orders files by pixel area, smallest first: it returns 1 when m1's area is at least m2's,
     * else -1. For example, 640x360 (230400) against 1280x720 (921600) gives -1, so the smaller
     * file sorts first, which selectMediaFile relies on.
     */
    public static int compareMediaFiles(MediaFile m1, MediaFile m2) {
        int m1Size = m1.width * m1.height;
        int m2Size = m2.width * m2.height;
        return m1Size >= m2Size ? 1 : -1;
    }

    /**
     * Returns the view to its idle state so a new tag can be requested. It stops the request
     * thread, cancels both polling tasks, empties all batch bookkeeping and removes the ad
     * VideoView.
     */
    public void resetState() {
        // The try block absorbs any failure of the stop call, including adThread being null.
        try {
            adThread.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestInProgress = false;
        // checkAdsRunnable was posted on adContainer and progressRunnable on this view, so each is
        // removed from the queue it was posted to.
        adContainer.removeCallbacks(checkAdsRunnable);
        removeCallbacks(progressRunnable);
        shownTimes.clear();
        adsByTime.clear();
        if (currentAds != null) {
            currentAds.clear();
        }
        adPlaying = false;
        checkingAds = false;
        adIndex = 0;
        currentAdId = "";
        // Back to 5 so the next mid-roll runs its banner animation and staging again.
        skipCountdown = 5;
        if (videoView != null) {
            try {
                adContainer.removeView(videoView);
                adContainer.removeAllViews();
                videoView = null;
            } catch (Exception ignored) {

            }
        }
        hasTimedAds = false;
        playerPrepared = false;
        showingBeforeAds = false;
        // checkAndShowAd overwrites the shared default with the last ad's skipoffset, so this
        // takes that latest value.
        skipOffset = AdsSettings.defaultSkipOffset;
        adPlaying = false;
        setControlsVisibility(GONE);
    }

    /**
     * Moves to the next ad of the batch. Past the last ad it ends the break: it rewinds the
     * content slightly, removes the VideoView, fades out and hides the overlay, and clears
     * adPlaying so checkAds can pick the next batch.
     */
    public void advanceToNextAd() {
        adIndex++;
        if (adIndex >= currentAds.size()) {
            currentAds.clear();
            adIndex = 0;
            int currentPosition = player.getCurentTime();
            int duration = player.getDurationPlayer();
            int seekMs;
            // Rewinds two seconds so the viewer regains context. At 65000 ms of 600000 the seek
            // goes to 63000. At 1500 ms the result would be negative, so it seeks to 0. At 600000
            // of 600000, 600 is not below 600, so the marker -1000 is used.
            if (currentPosition - 2000 <= 0) {
                seekMs = 0;
            } else if ((currentPosition / 1000) < (duration / 1000)) {
                seekMs = currentPosition - 2000;
            } else {
                seekMs = -1000;
            }
            // -1000 means the content already reached its end, so no seek is done
            if (seekMs != -1000) {
                player.seekTo(seekMs);
                fireAdsEvent(null, AdsEvent.AdsEventType.contentresumerequested);
            }
            if (videoView != null) {
                videoView.reset();
            }
            try {
                adContainer.removeView(videoView);
                adContainer.removeAllViews();
                videoView = null;
            } catch (Exception ignored) {
            }
            // The fade-out starts on the container before setControlsVisibility hides it.
            Animation hideAdsAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_ads);
            adContainer.startAnimation(hideAdsAnimation);
            setControlsVisibility(GONE);
            adPlaying = false;
            showingBeforeAds = false;

        } else {
            // More ads remain, so only playback stops and the per-ad flags are cleared. The next
            // checkAds tick sees adPlaying false and adIndex inside the batch, and shows the next
            // ad through checkAndShowAd.
            if (videoView != null) {
                videoView.stopPlayback();
            }
            adPlaying = false;
            startSent = false;
            thirdQuartileSent = false;
            midpointSent = false;
            firstQuartileSent = false;
            AdsLogger.log(logTag, "checkProgressAds : >= 99 : 99%   currentListVast: " + currentAds.get(0).getTitle());
        }
    }

    /**
     * Restores the saved volume unless muted. During a mid-roll countdown it only marks the player
     * prepared, because the countdown's end starts playback. Otherwise it hides the spinner,
     * starts the ad and reapplies the mute state, which now takes effect because playerPrepared is
     * true.
     */
    @Override
    public void onPrepared() {
        if (!muted) {
            videoView.setVolume(volume);
        }
        playerPrepared = true;
        if (!showingBeforeAds) {
            loadingProgress.setVisibility(GONE);
            videoView.start();
            setMuted(muted);
            VastAd ads = null;
            if (currentAds != null && currentAds.size() > 0) {
                try {
                    // If adIndex is outside the batch, ads stays null, so loaded reaches the
                    // listener without a tracking request.
                    ads = currentAds.get(adIndex);
                } catch (Exception ignored) {
                }
            }

            fireAdsEvent(ads, AdsEvent.AdsEventType.loaded);
            // Progress ticks start with playback; after a countdown checkAds starts them.
            postDelayed(progressRunnable, 1000L);
        }
    }

    @Override
    public void onCompletion() {
        // Ticks stop before advancing, so updateProgress cannot fire quartiles for the next ad
        // using the finished ad's progress.
        removeCallbacks(progressRunnable);
        if (currentAds != null) {
            // Only an ad that played to its end is complete, the last one of a batch too.
            try {
                fireAdsEvent(currentAds.get(adIndex), AdsEvent.AdsEventType.complete);
            } catch (Exception ignored) {
            }
            advanceToNextAd();
        }
    }

    /**
     * Truncated percentage of position over duration; for example, 7500 ms of 30000 ms gives 25. A
     * zero position with zero duration divides to NaN, which casts to 0.
     */
    public int getProgressPercent() {
        if (videoView != null) {
            return (int) ((videoView.getCurrentPosition() / (float) videoView.getDuration()) * 100);
        } else {
            return 0;
        }
    }

    /**
     * Stops the progress ticks, reports the current ad as skipped and advances. With hideMultiAds
     * the index is first set to the batch size, so advanceToNextAd sees it past the end and ends
     * the whole break.
     */
    public void skipAd() {
        removeCallbacks(progressRunnable);
        if (hideMultiAds) {
            adIndex = currentAds.size();
        }
        try {
            fireAdsEvent(currentAds.get(adIndex), AdsEvent.AdsEventType.skipped);
        } catch (Exception ignored) {
        }
        advanceToNextAd();
    }

    @Override
    public boolean onError(Exception e) {
        skipAd();
        fireAdsEvent(null, AdsEvent.AdsEventType.playError);
        AdsLogger.log(logTag, "onError Exception: " + e.getMessage());
        return true;
    }

    /**
     * Runs from the constructor, before anything is posted. It creates progressRunnable and
     * checkAdsRunnable, which every later post and removeCallbacks call refers to.
     */
    public final void setupListeners() {
        loadingProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_progress_ads), PorterDuff.Mode.SRC_IN);
        playbackProgress.setMax(100);
        playbackProgress.setProgress(0);
        // The circular bar spans 5 steps, matching the starting value of skipCountdown.
        skipProgressBar.setmMaxProgress(5);
        skipProgressBar.setTextColor(Color.WHITE);
        skipProgressBar.setProgress(5);
        // Opens the current ad's click-through URL with a view intent and reports clicked. Any
        // failure, such as no ad at adIndex, no click-through or no activity to handle it, is
        // caught.
        learnMoreText.setOnClickListener(v -> {
            try {
                VastAd vastAd = currentAds.get(adIndex);
                if (!TextUtils.isEmpty(vastAd.getClickThrough().getUrl())) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(vastAd.getClickThrough().getUrl()));
                    getContext().startActivity(intent);
                    fireAdsEvent(currentAds.get(adIndex), AdsEvent.AdsEventType.clicked);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        skipAdText.setOnClickListener(v -> skipAd());
        // Toggles only after preparation, as setMuted does. Unmuting restores the saved volume,
        // not full volume.
        muteButton.setOnClickListener(v -> {
            if (videoView == null || !playerPrepared)
                return;
            if (!muted) {
                muteButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_mute));
                videoView.setVolume(0f);
                fireAdsEvent(null, AdsEvent.AdsEventType.mute);
            } else {
                muteButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_unmute));
                videoView.setVolume(volume);
                fireAdsEvent(null, AdsEvent.AdsEventType.unmute);
            }
            muted = !muted;
        });
        progressRunnable = this::updateProgress;
        checkAdsRunnable = this::checkAds;
    }

    /**
     * Registers this view as the prepared, completion and error listener, so playback callbacks
     * land here. It also saves the starting volume. It must run for each new VideoView, because
     * advanceToNextAd and resetState discard the old one.
     */
    public final void setupVideoView() {
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        volume = videoView.getVolume();
        if (volume <= 0) {
            volume = 0.5f;
        }
        muteButton.setImageResource(R.drawable.icon_unmute);
    }

    public Thread adThread;
    /**
     * Set by requestAdsRunnable for the length of a request, so a second run while one is in
     * progress returns at once.
     */
    public boolean requestInProgress;

    /**
     * Builds adsByTime from a response and starts polling. The first pass reads each Ad element: a
     * Wrapper contributes its cleaned VASTAdTagURI text passed to XmlUtils.parseXml, and an InLine
     * contributes its own children. Ads with no media files are dropped. Only when this yields
     * nothing is the response read as VMAP, where each vmap:AdSource text is parsed the same way
     * and grouped by ad id.
     */
    public final void parseAdsXml(String vastXml) {
        Document document = XmlUtils.parseXml(vastXml);
        VastAd vastAd = new VastAd(document);
        List<VastAd> adList = new ArrayList<>();
        NodeList adbreakNodes = vastAd.document.getElementsByTagName("Ad");
        AdsLogger.log(VastAd.logTag, "models adbreakNodes : " + adbreakNodes.getLength());
        int adBreakCount = adbreakNodes.getLength();
        for (int i = 0; i < adBreakCount; i++) {
            Node adbreakNode = adbreakNodes.item(i);
            NodeList adNodes = adbreakNode.getChildNodes();
            String id = XmlUtils.getAttribute(adbreakNode, "id");
            String timeOffset = XmlUtils.getAttribute(adbreakNode, "timeOffset");
            AdsLogger.log(VastAd.logTag, "models id  : " + id);
            for (int j = 0; j < adNodes.getLength(); j++) {
                Node adNode = adNodes.item(j);
                String xml;
                VastAd vast;
                if (adNode.getNodeName().equalsIgnoreCase("Wrapper")) {
                    // Rewrapping the children gives the ad a standalone document rooted at Wrapper
                    // or InLine. The /InLine/... tracking paths in fireAdsEvent match that root.
                    xml = "<Wrapper>" + VastAd.nodesToString(adNode.getChildNodes()) + "</Wrapper>";
                    Document doc = XmlUtils.parseXml(xml);
                    xml = doc.getElementsByTagName("VASTAdTagURI").item(0).getTextContent().trim();
                    xml = AdUtils.cleanUrl(xml);
                    vast = new VastAd(XmlUtils.parseXml(xml));
                    if (vast.getMediaFiles() == null) continue;
                    vast.setBreakId(id);
                } else if (adNode.getNodeName().equalsIgnoreCase("InLine")) {
                    xml = "<InLine>" + VastAd.nodesToString(adNode.getChildNodes()) + "</InLine>";
                    vast = new VastAd(XmlUtils.parseXml(xml));
                    if (vast.getMediaFiles() == null) continue;
                    AdsLogger.log(VastAd.logTag, "models1: " + vast.getMediaFiles().get(0).url);
                    vast.setBreakId(id);
                } else continue;
                vast.timeOffset = timeOffset;
                adList.add(vast);
            }
        }
        // No VAST ads were found, so the same document is read as VMAP. Those ads are untimed and
        // later get a size-matched media file.
        if (adList.size() == 0) {
            hasTimedAds = false;
            VmapDocument vmapDoc = new VmapDocument(document);
            List<VastAd> vmapAds = new ArrayList<>(5);

            NodeList vmapAdBreakNodes = vmapDoc.document.getElementsByTagName("vmap:AdBreak");

            for (int i = 0, vmapNodesLength = vmapAdBreakNodes.getLength(); i < vmapNodesLength; i++) {
                Node adBreakNode = vmapAdBreakNodes.item(i);
                String timeOffset = XmlUtils.getAttribute(adBreakNode, "timeOffset");
                NodeList vastNodes = adBreakNode.getChildNodes();

                for (int j = 0, vastNodesLength = vastNodes.getLength(); j < vastNodesLength; j++) {
                    Node vastNode = vastNodes.item(j);
                    if (vastNode.getNodeName().equalsIgnoreCase("vmap:AdSource")) {
                        String vastUrl = AdUtils.cleanUrl(vastNode.getTextContent().trim());
                        VastAd vast = new VastAd(XmlUtils.parseXml(vastUrl));
                        vast.timeOffset = timeOffset;
                        vmapAds.add(vast);
                    }
                }
            }
            // Groups the parsed ads by their own id, not by the break timeOffset. For example, two
            // sources whose documents both carry id "start" end up in one list under "start". Both
            // branches end up appending the item to that key's list.
            for (VastAd item : vmapAds) {
                String key = item.getId();
                if (adsByTime.containsKey(key)) {
                    List<VastAd> keyAds = adsByTime.get(key);
                    if (keyAds == null) {
                        keyAds = new CopyOnWriteArrayList<>();
                    }
                    keyAds.add(item);
                    adsByTime.remove(key);
                    adsByTime.put(key, keyAds);
                } else {
                    List<VastAd> keyAds = new CopyOnWriteArrayList<>();
                    keyAds.add(item);
                    adsByTime.put(key, keyAds);
                }
            }
        } else {
            // Timed ads form one batch keyed by the content position. At 0 s the key is
            // formatTime(0). At 120 s it is formatTime(125), the same key checkAds builds from
            // position plus five seconds, so the batch matches on the next poll. A non-empty
            // document id replaces the key, and "00:00:00" becomes "start".
            hasTimedAds = true;
            String key;
            int seconds = player.getCurentTime() / 1000;
            if (seconds <= 0) {
                key = AdUtils.formatTime(seconds);
            } else {
                key = AdUtils.formatTime(seconds + 5);
            }
            if (TextUtils.isEmpty(vastAd.getId())) {
                if (key.equals("00:00:00")) {
                    key = "start";
                }
            } else {
                key = vastAd.getId();
            }

            if (key.equals("00:00:00")) {
                key = "start";
            }

            if (adList.size() > 0) {
                adsByTime.put(key, adList);
            } else {
                AdsLogger.log(VastAdView.logTag, "Mediafire : null" + adList.size());
            }

            AdsLogger.log(VastAdView.logTag, "getMediaFiles key " + key);
        }

        // Posting hands checkAds to the container's message queue, so its view changes happen on
        // that queue's thread even if parsing ran elsewhere.
        adContainer.post(checkAdsRunnable);
    }

    /**
     * Shows one ad immediately. It pauses content, records the ad's id as shown and creates the
     * VideoView if needed. It then reveals the overlay, loads the media URL, reads the skip offset
     * and reports buffering, loaded and contentpauserequested. Playback begins in onPrepared,
     * since showingBeforeAds is false on this path.
     */
    public final void checkAndShowAd(VastAd vastAd) {
        String mediaUrl = getMediaUrl(vastAd);
        AdsLogger.log(logTag, "checkScreenForAdsAndShow: " + mediaUrl);
        String key = vastAd.getId();
        player.pause();
        skipAdText.setVisibility(GONE);
        if (!isTimeShown(key)) {
            shownTimes.add(key);
        }
        if (videoView == null) {
            videoView = new VideoView(getContext());
            setupVideoView();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            adContainer.addView(videoView, params);
        }
        // The fade-in runs only for the first ad of a batch, so later ads in the batch replace
        // each other without it.
        if (adIndex <= 0) {
            Animation showAdsAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_ads);
            adContainer.startAnimation(showAdsAnimation);
        }
        playbackProgress.setVisibility(VISIBLE);
        loadingProgress.setVisibility(VISIBLE);
        muteButton.setVisibility(VISIBLE);
        learnMoreText.setVisibility(VISIBLE);
        adContainer.setVisibility(VISIBLE);
        videoView.setVisibility(VISIBLE);
        adTitleText.setVisibility(VISIBLE);
        adTitleText.setText(vastAd.getTitle());
        if (videoView != null) {
            try {
                videoView.stopPlayback();
            } catch (Exception ignored) {
            }
        }
        Uri uri = null;
        try {
            uri = Uri.parse(mediaUrl);
            if (uri == null) {
                throw new NullPointerException("Adverts uri is null.");
            }
        } catch (Exception ignored) {
            // An unparseable media URL skips to the next ad, after the pause request for this one.
            adPlaying = true;
            fireAdsEvent(currentAds.get(adIndex), AdsEvent.AdsEventType.contentpauserequested);
            skipAd();
            return;
        }
        videoView.setVideoURI(uri);
        fireAdsEvent(vastAd, AdsEvent.AdsEventType.adbuffering);
        try {
            // Starts from the default "00:00:06", and the loop keeps the skipoffset of the last
            // Linear element found. "00:00:15" becomes 0*3600 + 0*60 + 15 = 15. Any value that
            // fails to parse, including a null or a non hh:mm:ss form, falls back to 6.
            String timeSkipOffset = "00:00:06";
            VastDebugLog.log(VastAd.logTag, "getLinearAttributes");
            XPath xpath = XPathFactory.newInstance().newXPath();
            try {
                NodeList linearNodes = (NodeList) xpath.evaluate("//Linear", vastAd.document, XPathConstants.NODESET);
                if (linearNodes != null) {
                    int length = linearNodes.getLength();
                    for (int i = 0; i < length; i++) {
                        Node node = linearNodes.item(i);
                        timeSkipOffset = XmlUtils.getAttribute(node, "skipoffset");
                    }
                }
            } catch (Exception e) {
                VastDebugLog.log(VastAd.logTag, e.getMessage(), e);
                timeSkipOffset = null;
            }
            String[] parts = timeSkipOffset.split(":");
            // Writes the shared static default, which updateProgress and resetState read
            // afterwards.
            AdsSettings.defaultSkipOffset = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
        } catch (Exception e) {
            AdsSettings.defaultSkipOffset = 6;
        }
        skipOffset = AdsSettings.defaultSkipOffset;
        updateAdCounter();
        if (adsEventListener != null) {
            fireAdsEvent(vastAd, AdsEvent.AdsEventType.loaded);
        }
        adPlaying = true;
        // checkAds passes currentAds.get(adIndex) as vastAd, so this reports pause for the same
        // ad.
        fireAdsEvent(currentAds.get(adIndex), AdsEvent.AdsEventType.contentpauserequested);
    }

    public boolean hasTimedAds;

    /**
     * Timed ads take their first media file. A failure there yields an empty string, which makes
     * checkAds' mid-roll staging skip setting a URI.
     */
    public final String getMediaUrl(VastAd vastAd) {
        // non-timed ads should be scaled based on the size of the media view
        String mediaUrl = null;
        if (!hasTimedAds) {
            MediaFile mediaFile = selectMediaFile(getWidth(), getHeight(), vastAd.getMediaFiles());
            mediaUrl = mediaFile.url;
        } else {
            try {
                mediaUrl = vastAd.getMediaFiles().get(0).url;
            } catch (Exception e) {
                e.printStackTrace();
                mediaUrl = "";
            }
        }
        return mediaUrl;
    }

    /**
     * Membership test on shownTimes. A null list is replaced with an empty one, so the caller's
     * following add works.
     */
    public final boolean isTimeShown(String key) {
        if (shownTimes != null) {
            return shownTimes.contains(key);
        } else {
            shownTimes = new CopyOnWriteArrayList<>();
            return false;
        }
    }

    /**
     * Runs once a second until every break is shown. Within the first second it takes the "start"
     * batch and pauses content. At or past the last whole second it takes "end". Otherwise a key
     * five seconds ahead selects a mid-roll, which gets the countdown banner. When no branch
     * matches, the previous batch stays in currentAds.
     */
    public final void checkAds() {
        if (adPlaying) {
            adContainer.postDelayed(checkAdsRunnable, 1000L);
            return;
        }
        if (!checkingAds && player != null) {
            boolean finishChecking = false;
            checkingAds = true;
            int totalDuration = player.getDurationPlayer();
            int currentPosition = player.getCurentTime();
            // The five-second lead matches the key parseAdsXml builds for timed ads. For example,
            // at 115 s the key is formatTime(120).
            String key = AdUtils.formatTime(player.getCurentTime() / 1000 + 5);
            AdsLogger.log(logTag, "currentPosition):  " + currentPosition + " duration:  " + totalDuration + " | listTimeOfSetShowed" + shownTimes.size() + "   | mapListVAST:  " + adsByTime.keySet().size() + " hideMultiAds: " + hideMultiAds);
            // Pausing right away keeps content from playing under the pre-roll while it loads.
            if (currentPosition <= 1000) {
                showingBeforeAds = false;
                currentAds = adsByTime.get("start");
                if (currentAds != null && !currentAds.isEmpty()) {
                    player.pause();
                }
            } else if ((currentPosition / 1000) >= (totalDuration / 1000)) {
                showingBeforeAds = false;
                currentAds = adsByTime.get("end");
            } else if (adsByTime.containsKey(key)) {
                showingBeforeAds = true;
                currentAds = adsByTime.get(key);
            }
            if (currentAds != null && !currentAds.isEmpty()) {

                if (showingBeforeAds) {
                    if (beforeAdsLayout.getVisibility() != VISIBLE) {
                        beforeAdsLayout.setVisibility(VISIBLE);
                    }
                    skipProgressBar.setProgress(skipCountdown);
                    AdsLogger.log(logTag, "checkAdsBefore TIME_CHECK_ADS_BEFORE: " + skipCountdown);
                    // The first banner tick stages the ad. It creates the view, clears
                    // playerPrepared, resets the index and sets the URI, so the ad buffers during
                    // the countdown, and onPrepared holds it back.
                    if (skipCountdown == 5) {
                        Animation showAdsIn = AnimationUtils.loadAnimation(getContext(), R.anim.translate_left_right);
                        beforeAdsLayout.startAnimation(showAdsIn);
                        if (videoView == null) {
                            videoView = new VideoView(getContext());
                            setupVideoView();
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            adContainer.addView(videoView, params);
                        }
                        if (videoView != null) {
                            videoView.stopPlayback();
                        }
                        playerPrepared = false;
                        adIndex = 0;
                        if (currentAds != null) {
                            if (adIndex < currentAds.size()) {
                                VastAd currentAd = currentAds.get(adIndex);
                                currentAdId = currentAd.getId();
                                String mediaUrl = getMediaUrl(currentAd);
                                if (!TextUtils.isEmpty(mediaUrl)) {
                                    videoView.setVideoURI(Uri.parse(mediaUrl));
                                    fireAdsEvent(currentAd, AdsEvent.AdsEventType.adbreakready);
                                }
                            }
                        }
                    }
                    // After the tick at 0 the banner closes and the break is recorded. If the ad
                    // is prepared it starts here. Otherwise the next tick, with showingBeforeAds
                    // false, shows it through checkAndShowAd.
                    if (skipCountdown < 0) {
                        Animation hideAdsAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.translate_right_left);
                        beforeAdsLayout.startAnimation(hideAdsAnimation);
                        showingBeforeAds = false;
                        if (!isTimeShown(currentAdId)) {
                            shownTimes.add(currentAdId);
                        }
                        skipCountdown = 5;
                        beforeAdsLayout.setVisibility(GONE);
                        if (playerPrepared && videoView != null) {
                            player.pause();
                            setControlsVisibility(VISIBLE);
                            loadingProgress.setVisibility(GONE);
                            updateAdCounter();
                            adPlaying = true;
                            videoView.start();
                            postDelayed(progressRunnable, 1000L);
                        }
                        beforeAdsLayout.setVisibility(GONE);
                    } else {
                        skipCountdown--;
                    }
                } else if (adContainer.getVisibility() != VISIBLE || adIndex < currentAds.size()) {
                    try {
                        AdsLogger.log(logTag, "checkAds numberOfAds multi " + adIndex + " of " + currentAds.size());
                        checkAndShowAd(currentAds.get(adIndex));
                    } catch (Exception ignored) {
                        skipAd();
                    }
                }
            }
            checkingAds = false;
            // The batch is finished or absent. Polling ends only when the count of shown keys
            // reaches the count of keys in adsByTime; only the counts are compared, not the keys.
            // With "start" and "end" present, polling continues after the pre-roll until the
            // post-roll is recorded.
            if (currentAds == null || adIndex >= currentAds.size()) {
                if (shownTimes.size() >= adsByTime.keySet().size()) {
                    finishChecking = true;
                    adContainer.removeCallbacks(checkAdsRunnable);
                    if (currentAds != null && !currentAds.isEmpty()) {
                        try {
                            fireAdsEvent(currentAds.get(adIndex), AdsEvent.AdsEventType.alladscompleted);
                        } catch (Exception ignored) {
                        }
                    } else {
                        fireAdsEvent(null, AdsEvent.AdsEventType.alladscompleted);
                    }
                    player.resume();
                }
            }
            if (finishChecking) {
                return;
            }
        }
        // Reschedules when an ad is playing, a pass is already running, the player is unset or
        // breaks remain.
        adContainer.postDelayed(checkAdsRunnable, 1000L);
    }

    /**
     * Shows "2 of 3 Ads" for adIndex 1 in a batch of three, and hides the counter for a single ad.
     */
    public final void updateAdCounter() {
        if (currentAds.size() > 1) {
            adCounterText.setVisibility(VISIBLE);
            adCounterText.setText(String.format("%d of %d Ads", adIndex + 1, currentAds.size()));
        } else {
            adCounterText.setVisibility(GONE);
            adCounterText.setText("");
        }
    }

    /**
     * Hands the listener an event carrying the type and ad. When an ad is given, it collects
     * Tracking URLs from six XPath locations, covering InLine-rooted and full VAST documents and
     * linear and nonlinear creatives. Each URL is keyed by the enum constant whose name equals its
     * event attribute, for example event="midpoint" maps to midpoint. It then requests the first
     * URL for this type.
     */
    public final void fireAdsEvent(VastAd ads, AdsEvent.AdsEventType type) {
        AdsEvent event = new AdsEvent() {
            @Override
            public AdsEventType getType() {
                return type;
            }

            @Override
            public VastAd getAds() {
                return ads;
            }
        };
        if (adsEventListener != null) {
            adsEventListener.onAdsEventListener(event);
        }
        if (ads != null) {
            VastDebugLog.log(VastAd.logTag, "getTrackingUrls");
            Map<AdsEvent.AdsEventType, List<String>> trackingUrls = new HashMap<>();
            XPath xpath = XPathFactory.newInstance().newXPath();
            try {
                NodeList trackingNodes = (NodeList) xpath.evaluate("/InLine/Creatives/Creative/Linear/TrackingEvents/Tracking|/InLine/Creatives/Creative/NonLinearAds/TrackingEvents/Tracking|/VAST/Ad/InLine/Creatives/Creative/Linear/TrackingEvents/Tracking|/VAST/Ad/InLine/Creatives/Creative/NonLinearAds/TrackingEvents/Tracking|/VAST/Ad/Wrapper/Creatives/Creative/Linear/TrackingEvents/Tracking|/VAST/Ad/Wrapper/Creatives/Creative/NonLinearAds/TrackingEvents/Tracking",
                        ads.document, XPathConstants.NODESET);
                if (trackingNodes != null) {
                    for (int i = 0; i < trackingNodes.getLength(); i++) {
                        Node trackingNode = trackingNodes.item(i);
                        // A Tracking element without an event attribute throws here, and the outer
                        // catch then drops every URL for this call.
                        String eventName = trackingNode.getAttributes().getNamedItem("event").getNodeValue();
                        AdsEvent.AdsEventType eventType;
                        try {
                            eventType = AdsEvent.AdsEventType.valueOf(eventName);
                        } catch (IllegalArgumentException e) {
                            if (VastDebugLog.enabled) {
                                System.out.println(VastAd.logTag + " : Event:" + eventName + " is not valid. Skipping it.");
                            }
                            continue;
                        }
                        String trackingUrl = XmlUtils.getElementValue(trackingNode);
                        if (trackingUrls.containsKey(eventType)) {
                            trackingUrls.get(eventType).add(trackingUrl);
                        } else {
                            List<String> urls = new ArrayList<>();
                            urls.add(trackingUrl);
                            trackingUrls.put(eventType, urls);
                        }
                    }
                }
            } catch (Exception e) {
                VastDebugLog.log(VastAd.logTag, e.getMessage(), e);
                // A null map means no tracking request is sent for this event.
                trackingUrls = null;
            }
            if (trackingUrls != null && trackingUrls.containsKey(type)) {
                if (trackingUrls.get(type) != null && trackingUrls.get(type).size() > 0) {
                    try {
                        // Only the first URL of the type is requested, and any request failure is
                        // ignored.
                        APIRequest.postRequest(trackingUrls.get(type).get(0));
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Sets every overlay view, including the container, to one visibility. GONE is used on reset
     * and at the end of a break, and VISIBLE when a staged mid-roll starts.
     */
    public final void setControlsVisibility(int visibility) {
        loadingProgress.setVisibility(visibility);
        playbackProgress.setVisibility(visibility);
        beforeAdsLayout.setVisibility(visibility);
        muteButton.setVisibility(visibility);
        learnMoreText.setVisibility(visibility);
        skipAdText.setVisibility(visibility);
        adCounterText.setVisibility(visibility);
        adContainer.setVisibility(visibility);
        adTitleText.setVisibility(visibility);
    }

    /**
     * Sorts the files smallest first and returns the first one at least as wide and as tall as the
     * view, which is the smallest file that covers it. For a 1080x608 view with 640x360, 1280x720
     * and 1920x1080 files, it picks 1280x720. For a 2560x1440 view none covers, so the last and
     * largest is returned. An empty list yields a new MediaFile.
     */
    public final MediaFile selectMediaFile(int playerWidth, int playerHeight, List<MediaFile> mediaFiles) {
        Collections.sort(mediaFiles, VastAdView::compareMediaFiles);
        MediaFile bestMatchMediaFile = new MediaFile();
        for (MediaFile mediaFile : mediaFiles) {
            if (mediaFile.width >= playerWidth && mediaFile.height >= playerHeight) {
                return mediaFile;
            }
        }
        if (bestMatchMediaFile.url == null && mediaFiles.size() > 0) {
            try {
                bestMatchMediaFile = mediaFiles.get(mediaFiles.size() - 1);
            } catch (Exception ignored) {
            }
        }
        return bestMatchMediaFile;
    }

    @SuppressLint("SetTextI18n")
    public final void updateProgress() {
        if (videoView == null) {
            return;
        }
        int progress = getProgressPercent();
        try {
            fireAdsEvent(currentAds.get(adIndex), AdsEvent.AdsEventType.adprogress);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (progress >= 75) {
            // send third quartiles
            if (!thirdQuartileSent) {
                AdsLogger.log(logTag, "checkProgressAds : >= 75 : " + progress + "%   numberAdsShow: " + adIndex);
                fireAdsEvent(currentAds.get(adIndex), AdsEvent.AdsEventType.thirdQuartile);
                thirdQuartileSent = true;
            }
        } else if (progress >= 50) {
            if (!midpointSent) {
                AdsLogger.log(logTag, "checkProgressAds : >= 50 : " + progress + "%   numberAdsShow: " + adIndex);
                fireAdsEvent(currentAds.get(adIndex), AdsEvent.AdsEventType.midpoint);
                midpointSent = true;
            }
        } else if (progress >= 25) {
            if (!firstQuartileSent) {
                AdsLogger.log(logTag, "checkProgressAds : >= 25 : " + progress + "%   numberAdsShow: " + adIndex);
                fireAdsEvent(currentAds.get(adIndex), AdsEvent.AdsEventType.firstQuartile);
                firstQuartileSent = true;
            }
        } else if (progress >= 0) {
            if (!startSent) {
                AdsLogger.log(logTag, "checkProgressAds : >= 0 : " + progress + "%   numberAdsShow: " + adIndex);
                fireAdsEvent(currentAds.get(adIndex), AdsEvent.AdsEventType.start);
                startSent = true;
            }
        }

        playbackProgress.setProgress(progress);
        // With a default of 15 and a position of 9500 ms, 15 - 9 = 6 and the label reads the
        // prefix with 6 while disabled. At 15000 ms the offset is 0, and skipping is enabled.
        skipOffset = AdsSettings.defaultSkipOffset - (videoView.getCurrentPosition() / 1000L);
        if (skipOffset > 0) {
            // The countdown label is visible only while the ad is actually playing.
            if (videoView.isPlaying()) {
                skipAdText.setVisibility(VISIBLE);
            } else {
                skipAdText.setVisibility(GONE);
            }
            skipAdText.setText(skipPrefix + " " + skipOffset);
            skipAdText.setEnabled(false);
        } else {
            skipAdText.setText(getContext().getString(R.string.string_skipable));
            skipAdText.setEnabled(true);
        }
        // The loop ends through removeCallbacks in onCompletion, skipAd or resetState, or when
        // videoView is null on a tick.
        postDelayed(progressRunnable, 1000L);
    }

    /**
     * Fetches adTagUrl through APIRequest.getRequest and parses any non-empty response. An empty
     * tag URL or an empty response reports noAdsToShow and resumes content. requestInProgress
     * turns away a run that starts while another is in progress.
     */
    public Runnable requestAdsRunnable = new Runnable() {
        @Override
        public void run() {
            if (requestInProgress) {
                return;
            }
            requestInProgress = true;
            if (!TextUtils.isEmpty(adTagUrl)) {
                String xml = APIRequest.getRequest(adTagUrl);
                if (!TextUtils.isEmpty(xml)) {
                    AdsLogger.log(logTag, "runableRequestAds xml ");
                    parseAdsXml(xml);
                } else {
                    AdsLogger.log(logTag, "runableRequestAds xml isEmpty");
                    try {
                        fireAdsEvent(null, AdsEvent.AdsEventType.noAdsToShow);
                    } catch (Exception ignored) {
                    }
                    AdsLogger.log(logTag, "vastModel2 onResponse: null");
                    player.resume();
                }
            } else {
                player.resume();
                AdsLogger.log(logTag, "runableRequestAds xml isEmpty");
                fireAdsEvent(null, AdsEvent.AdsEventType.noAdsToShow);
                AdsLogger.log(logTag, "vastModel2 onResponse: null");
            }
            requestInProgress = false;
        }
    };

    /**
     * Without a VideoView only the flag is stored, and onPrepared applies it later through its
     * setMuted call. Before preparation only the flag changes as well. After preparation it sets
     * the icon and volume and reports mute or unmute.
     */
    public final void setMuted(boolean mutedStatus) {
        if (videoView == null) {
            muted = mutedStatus;
            return;
        }
        if(playerPrepared) {
            if (mutedStatus) {
                muteButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_mute));
                videoView.setVolume(0f);
                fireAdsEvent(null, AdsEvent.AdsEventType.mute);
            } else {
                muteButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_unmute));
                videoView.setVolume(volume);
                fireAdsEvent(null, AdsEvent.AdsEventType.unmute);
            }
        }
        muted = mutedStatus;
    }
}
