package com.solvevia.playerads.natives;

/**
 * HTTP requests done in libAPIRequest (src/main/c), which SHAdsManager loads.
 */
public class APIRequest {
    /**
     * Returns the answer's body, or "" when the request fails or has no body.
     */
    public static native String getRequest(String url);

    /**
     * Sends a POST to the URL, such as a tracking URL, and ignores the answer.
     */
    public static native void postRequest(String url);
}
