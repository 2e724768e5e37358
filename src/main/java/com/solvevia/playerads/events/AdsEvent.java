/*
 * Describes one ad notification as an event kind paired with the VAST ad it concerns; the enum
 * lists the playback milestones, user actions, errors and request outcomes a listener can receive.
 */
package com.solvevia.playerads.events;

import app.ads.vast.model.VastAd;

public interface AdsEvent {
    AdsEventType getType();

    /**
     * The manager's own loadError and linkRequestEmpty events return null here.
     */
    VastAd getAds();

    enum AdsEventType {
        creativeView,
        start,
        midpoint,
        firstQuartile,
        thirdQuartile,
        complete,
        mute,
        unmute,
        pause,
        resume,
        loadError,
        alladscompleted,
        noAdsToShow,
        playError,
        clicked,
        contentpauserequested,
        contentresumerequested,
        log,
        adbreakready,
        skipped,
        loaded,
        adprogress,
        adbuffering,
        linkRequestEmpty
    }
}
