/*
 * Lets the ads code control the content player: pause and resume it around ads, seek it, and read
 * its position and length.
 */
package com.solvevia.playerads.events;

import android.widget.FrameLayout;

/**
 * The host app's content player. Times are in milliseconds.
 */
public interface IPlayer {
    /**
     * The container over the content where the ad view is added.
     */
    FrameLayout getAdsContainer();

    void pause();

    void resume();

    void seekTo(int ms);

    int getCurentTime();

    int getDurationPlayer();
}
