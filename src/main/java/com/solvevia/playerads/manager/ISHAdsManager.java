/*
 * Declares the controls an app uses to drive ad playback (request, pause, resume, mute, skip and
 * release ads) and to read the current ad's type, duration, id, progress and volume.
 */
package com.solvevia.playerads.manager;

import com.solvevia.playerads.events.OnAdsEventListener;

import java.util.List;

/**
 * Setup vcc ads in your app
 */
public interface ISHAdsManager {

    void requestAds();

    void requestAds(boolean resetAds);

    void resumeAds();

    void pauseAds();

    void skipAllAds(boolean isSkipAll);

    void muteAds(boolean isMute);

    void skipAds();

    void releaseAds();

    void setUrlRequest(String urlRequest);

    boolean isPlayingAds();

    void setOnAdsEventListener(OnAdsEventListener adsEventListener);

    List<String> getMarkerShowAds();

    String getType();

    String getDurationAds();

    int getProgressAds();

    String getAdsId();

    float getVolumeAds();
}
