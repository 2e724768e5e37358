/*
 * Stand-in for ExoMedia's listener of the same name: the called member only (see README, stubs/).
 */
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
    boolean onError(Exception e);
}
