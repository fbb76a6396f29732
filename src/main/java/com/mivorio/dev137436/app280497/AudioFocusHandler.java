/*
 * Requests audio focus on the music stream and turns focus-change callbacks into calls on an
 * AudioFocusCallback. requestFocus registers this object as the listener, so later changes arrive
 * at onAudioFocusChange. The duration argument is passed through as the focus duration hint.
 */
package com.mivorio.dev137436.app280497;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener
{
    AudioManager audioManager;
    AudioFocusCallback listener;

    public AudioFocusHandler(final Context context, final AudioFocusCallback listener)
    {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    public final boolean requestFocus(final int duration)
    {
        // True only when focus is granted; any other result gives false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(
                this, AudioManager.STREAM_MUSIC, duration);
    }

    @Override
    public final void onAudioFocusChange(final int state)
    {
        // With no listener, every change is ignored.
        if (listener != null)
        {
            switch (state)
            {
                case AudioManager.AUDIOFOCUS_GAIN:
                    listener.onFocusGained();
                    break;

                // Full and transient losses both report false, and only the can-duck case passes
                // true.
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    listener.onFocusLost(false);
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    listener.onFocusLost(true);
                    break;

                // Other states, such as the transient gains, are ignored.
                default:
                    break;
            }
        }
    }
}
