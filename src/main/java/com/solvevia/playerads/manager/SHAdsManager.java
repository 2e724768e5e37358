/*
 * Wraps a VastAdView placed in the player's ad container and forwards control calls to it. The
 * constructor first loads the native APIRequest library. If that fails, it reports loadError and
 * returns with every field null, so the view-backed methods do nothing or return defaults.
 * Otherwise it takes the container from the player, stores the URL and listener, and adds a
 * full-size view. requestAds hands the URL to the view and starts a background thread on the
 * view's request runnable; the getters read the view's current ad list at its index.
 */
package com.solvevia.playerads.manager;

import app.ads.vast.VastAdView;
import app.ads.vast.model.VastAd;

import android.content.Context;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.solvevia.playerads.events.AdsEvent;
import com.solvevia.playerads.events.IPlayer;
import com.solvevia.playerads.events.OnAdsEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SHAdsManager implements ISHAdsManager {
    /**
     * Taken from the player in the constructor; while it is null no view is created.
     */
    public FrameLayout adsGroupContainer;
    /**
     * Null until initAdsView succeeds, which is why each method checks it before use.
     */
    public VastAdView vastLayout;
    /**
     * Kept here as well as on the view, so a listener set before the view exists still reaches it.
     */
    public OnAdsEventListener onAdsEventListener;
    public String urlRequest;
    public Context context;
    public IPlayer iPlayer;

    /**
     * Delegates with an empty URL, so requestAds reports linkRequestEmpty until setUrlRequest
     * supplies one.
     */
    public SHAdsManager(Context context, IPlayer iPlayer, OnAdsEventListener listener) {
        this(context, "", iPlayer, listener);
    }

    public SHAdsManager(Context context, String urlRequest, IPlayer iPlayer, OnAdsEventListener listener) {
        try {
            // A missing native library throws UnsatisfiedLinkError, an Error rather than an
            // Exception, so both are caught; the listener then gets loadError and construction
            // stops before any field is set.
            System.loadLibrary("APIRequest");
        } catch (Exception | UnsatisfiedLinkError e) {
            if (listener != null) {
                listener.onAdsEventListener(new AdsEvent() {
                    @Override
                    public AdsEventType getType() {
                        return AdsEventType.loadError;
                    }

                    @Override
                    public VastAd getAds() {
                        return null;
                    }
                });
            }
            return;
        }
        // A null player leaves the container null, and initAdsView then creates no view.
        if (iPlayer != null) {
            adsGroupContainer = iPlayer.getAdsContainer();
        }
        this.iPlayer = iPlayer;
        this.context = context;
        this.urlRequest = urlRequest;
        // Stored before the view exists; initAdsView copies it onto the new view.
        setOnAdsEventListener(listener);
        initAdsView();
    }

    /**
     * Creates the view only once, hands it the player, makes it fill the container, attaches it
     * and passes on any listener.
     */
    private void initAdsView() {
        if (adsGroupContainer == null) return;
        if (vastLayout == null) {
            vastLayout = new VastAdView(context);
            vastLayout.player = iPlayer;
            vastLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            adsGroupContainer.addView(vastLayout);
            if (onAdsEventListener != null) {
                vastLayout.adsEventListener = onAdsEventListener;
            }
        }
    }

    @Override
    public void setUrlRequest(String urlRequest) {
        this.urlRequest = urlRequest;
    }

    @Override
    public void requestAds() {
        requestAds(true);
    }

    @Override
    public void requestAds(boolean resetAds) {
        // TextUtils.isEmpty treats null and an empty string alike, so either sends
        // linkRequestEmpty instead of starting a request.
        if (TextUtils.isEmpty(urlRequest)) {
            if (this.onAdsEventListener != null) {
                AdsEvent adsEvent = new AdsEvent() {
                    @Override
                    public AdsEventType getType() {
                        return AdsEventType.linkRequestEmpty;
                    }

                    @Override
                    public VastAd getAds() {
                        return null;
                    }
                };
                onAdsEventListener.onAdsEventListener(adsEvent);
            }
            return;
        }
        if (this.vastLayout != null) {
            vastLayout.adTagUrl = urlRequest;
            // requestAds() always passes true, so only direct callers of this overload skip the
            // reset.
            if (resetAds)
                vastLayout.resetState();
            vastLayout.player.pause();
            // Pending check and progress callbacks are cancelled before the new request. Any
            // exception while removing them is ignored so the request still starts.
            try {
                vastLayout.handler.removeCallbacks(vastLayout.checkAdsRunnable);
                vastLayout.removeCallbacks(vastLayout.progressRunnable);
            } catch (Exception ignored) {
            }
            // Each call starts a new named thread and replaces the adThread reference without
            // joining the old one.
            vastLayout.adThread = new Thread(vastLayout.requestAdsRunnable, "ThreadRequestAds");
            vastLayout.adThread.start();
        }
    }

    @Override
    public void resumeAds() {
        if (vastLayout != null && vastLayout.videoView != null) {
            // As in the getters, an ad list that is gone or an index outside it sends no event.
            try {
                vastLayout.fireAdsEvent(vastLayout.currentAds.get(vastLayout.adIndex), AdsEvent.AdsEventType.resume);
            } catch (Exception ignored) {
            }
            // Playback resumes even when the resume event could not be sent.
            vastLayout.videoView.start();
        }
    }

    @Override
    public void pauseAds() {
        if (vastLayout != null && vastLayout.videoView != null) {
            // As in the getters, an ad list that is gone or an index outside it sends no event.
            try {
                vastLayout.fireAdsEvent(vastLayout.currentAds.get(vastLayout.adIndex), AdsEvent.AdsEventType.pause);
            } catch (Exception ignored) {
            }
            // Playback pauses even when the pause event could not be sent.
            vastLayout.videoView.pause();
        }
    }

    @Override
    public void skipAllAds(boolean skip) {
        if (vastLayout != null) {
            // Only stores the flag on the view; skipping happens wherever the view reads it.
            vastLayout.hideMultiAds = skip;
        }
    }

    @Override
    public void skipAds() {
        if (vastLayout != null) {
            vastLayout.skipAd();
        }
    }

    @Override
    public void releaseAds() {
        if (vastLayout != null) {
            // The view stays attached to the container after the reset, so a later requestAds can
            // reuse it.
            vastLayout.resetState();
        }
    }

    @Override
    public List<String> getMarkerShowAds() {
        if (vastLayout != null) {
            // The map's keys are copied into a new list, so callers cannot change the map through
            // it; with no map or no view, a new empty list is returned.
            return vastLayout.adsByTime == null ? new CopyOnWriteArrayList<>() : new ArrayList<>(vastLayout.adsByTime.keySet());
        }
        return new CopyOnWriteArrayList<>();
    }

    @Override
    public String getType() {
        if (vastLayout != null) {
            // The size check and the try both guard the lookup, so an empty list or an
            // out-of-range adIndex gives an empty string.
            if (vastLayout.currentAds != null && vastLayout.currentAds.size() > 0) {
                try {
                    return vastLayout.currentAds.get(vastLayout.adIndex).getType();
                } catch (Exception ignored) {
                }
            }
        }
        return "";
    }

    @Override
    public String getDurationAds() {
        if (vastLayout != null) {
            // Same guards as getType: an empty list or a bad index gives an empty string.
            if (vastLayout.currentAds != null && vastLayout.currentAds.size() > 0) {
                try {
                    return vastLayout.currentAds.get(vastLayout.adIndex).getDuration();
                } catch (Exception ignored) {
                }
            }
        }
        return "";
    }

    @Override
    public int getProgressAds() {
        if (vastLayout != null) {
            // The percentage is computed by the view; without a view it is 0.
            return vastLayout.getProgressPercent();
        }
        return 0;
    }

    @Override
    public String getAdsId() {
        if (vastLayout != null) {
            if (vastLayout.currentAds != null && vastLayout.currentAds.size() > 0) {
                try {
                    return vastLayout.currentAds.get(vastLayout.adIndex).id;
                } catch (Exception ignored) {
                }
            }
        }
        return "";
    }

    @Override
    public float getVolumeAds() {
        if (vastLayout != null) {
            // With no view the volume is 0.0, but a view without a video player reports full
            // volume 1.0.
            return vastLayout.videoView != null ? vastLayout.videoView.getVolume() : 1.0F;
        }
        return 0.0F;
    }

    @Override
    public boolean isPlayingAds() {
        // False whenever the view was never created, for example after the native library failed
        // to load.
        return vastLayout != null && vastLayout.adPlaying;
    }

    public OnAdsEventListener getOnAdsEventListener() {
        return onAdsEventListener;
    }

    @Override
    public void setOnAdsEventListener(OnAdsEventListener onAdsEventListener) {
        // The field is also set when no view exists yet, so initAdsView can pass it on later.
        if (vastLayout != null) {
            vastLayout.adsEventListener = onAdsEventListener;
        }
        this.onAdsEventListener = onAdsEventListener;
    }

    @Override
    public void muteAds(boolean mute) {
        if (vastLayout != null) {
            // Without a view the mute request is dropped and is not remembered for later.
            vastLayout.setMuted(mute);
        }
    }
}
