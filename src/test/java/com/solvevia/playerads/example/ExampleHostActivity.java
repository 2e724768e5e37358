/*
 * Minimal Activity that is both the IPlayer and the event listener for one SHAdsManager. onCreate
 * stacks an ads container over a VideoView and builds the manager with the tag URL from the
 * intent. Every event is recorded in events, and those that end ads or report none restart the
 * content.
 */
package com.solvevia.playerads.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.solvevia.playerads.events.AdsEvent;
import com.solvevia.playerads.events.IPlayer;
import com.solvevia.playerads.events.OnAdsEventListener;
import com.solvevia.playerads.manager.SHAdsManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example host: a content player with an ads container over it. It hands SHAdsManager the
 * container and its player, and resumes content when the ads say so.
 */
public class ExampleHostActivity extends Activity implements IPlayer, OnAdsEventListener {
    public static final String EXTRA_AD_TAG_URL = "adTagUrl";
    public VideoView contentPlayer;
    public FrameLayout adsContainer;
    public SHAdsManager adsManager;
    /**
     * Copy-on-write, since events may be added from another thread while a test reads the list.
     */
    public final List<AdsEvent.AdsEventType> events = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        contentPlayer = new VideoView(this);
        adsContainer = new FrameLayout(this);
        root.addView(contentPlayer);
        // Added after the player, so the ads container draws on top.
        root.addView(adsContainer);
        setContentView(root);
        // Made last, after setContentView, so the container it is given is already in the layout.
        adsManager = new SHAdsManager(this, getIntent().getStringExtra(EXTRA_AD_TAG_URL), this, this);
    }

    @Override
    public void onAdsEventListener(AdsEvent adsEvent) {
        System.out.println("ads event: " + adsEvent.getType());
        events.add(adsEvent.getType());
        switch (adsEvent.getType()) {
            case contentresumerequested:
            case alladscompleted:
            case noAdsToShow:
                // Events can come from the ad request's thread.
                runOnUiThread(contentPlayer::start);
                break;
            default:
                break;
        }
    }

    @Override
    public FrameLayout getAdsContainer() {
        return adsContainer;
    }

    @Override
    public void pause() {
        contentPlayer.pause();
    }

    @Override
    public void resume() {
        // Posted to the UI thread like the restart above, whereas pause and seekTo call the player
        // directly.
        runOnUiThread(contentPlayer::start);
    }

    @Override
    public void seekTo(int ms) {
        contentPlayer.seekTo(ms);
    }

    @Override
    public int getCurentTime() {
        // Milliseconds, as IPlayer requires.
        return contentPlayer.getCurrentPosition();
    }

    @Override
    public int getDurationPlayer() {
        return contentPlayer.getDuration();
    }
}
