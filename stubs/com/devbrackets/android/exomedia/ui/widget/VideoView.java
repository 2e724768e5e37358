/*
 * Stand-in for ExoMedia's VideoView: the members this library calls, over Android's VideoView,
 * which does the playing (see README, stubs/).
 */
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnErrorListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class VideoView extends android.widget.VideoView {
    private MediaPlayer mediaPlayer;
    private float volume = 1f;

    public VideoView(Context context) {
        super(context);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        super.setOnPreparedListener(mp -> {
            mediaPlayer = mp;
            setVolume(volume);
            listener.onPrepared();
        });
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        super.setOnCompletionListener(mp -> listener.onCompletion());
    }

    public void setOnErrorListener(OnErrorListener listener) {
        super.setOnErrorListener((mp, what, extra) -> listener.onError(new Exception("MediaPlayer error " + what + ", " + extra)));
    }

    public float getVolume() {
        return volume;
    }

    /**
     * The volume, from 0 to 1, is applied once the media is prepared.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void reset() {
        stopPlayback();
        mediaPlayer = null;
    }
}
