/*
 * Callback that receives each AdsEvent; the host reacts by its type.
 */
package com.solvevia.playerads.events;

public interface OnAdsEventListener {
    void onAdsEventListener(AdsEvent adsEvent);
}
