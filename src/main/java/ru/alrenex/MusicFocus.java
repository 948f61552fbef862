/*
 * Manages audio focus for the Playback service's player. start plays only when focus is granted,
 * and release gives focus back. While focus is held, callbacks lower the volume to 22%, pause on a
 * short loss and resume when focus returns, or hand a lasting loss to pauseMusic.
 */
package ru.alrenex;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

final class MusicFocus implements AudioManager.OnAudioFocusChangeListener {
    /**
     * held means focus is owned, ducked means the volume is lowered, and suspended means paused by
     * a short loss. request is built once so the same object can later be abandoned.
     */
    private final Playback service; private final AudioManager audio; private boolean held, ducked, suspended; private Object request;
    MusicFocus(Playback service) { this.service = service; audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE); }
    /**
     * While suspended, start returns true without playing: playback waits for the focus-gain
     * callback.
     */
    boolean start() { if (suspended) return true; if (!held) { int result; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { if (request == null) request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()).setOnAudioFocusChangeListener(this).build(); result = audio.requestAudioFocus((AudioFocusRequest) request); } else result = audio.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN); held = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED; } if (held) service.player.play(); return held; }
    private void volume(boolean low) { if (ducked == low) return; ducked = low; service.player.setVolume(low ? .22f : 1f); }
    /**
     * The suspension and volume are always reset, even when focus was never held.
     */
    void release() { suspended = false; volume(false); if (!held) return; held = false; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) audio.abandonAudioFocusRequest((AudioFocusRequest) request); else audio.abandonAudioFocus(this); }
    /**
     * On regaining focus, playback resumes only if a short loss had paused it.
     */
    @Override public void onAudioFocusChange(int change) { if (!held) return; switch (change) { case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: volume(true); break; case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: suspended = true; service.player.pause(); break; case AudioManager.AUDIOFOCUS_LOSS: service.pauseMusic(); break; case AudioManager.AUDIOFOCUS_GAIN: { volume(false); boolean resume = suspended; suspended = false; if (resume) service.resumeAfterInterruption(); break; } } }
}
