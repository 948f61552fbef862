/*
 * Test helper: Robolectric's AudioTrack takes any amount of sound at once and counts all of it as
 * played, so saved tracks ran out in a moment and tests raced them. This one plays like a device's:
 * it holds one buffer of sound and, while playing, lets it out at the track's own rate.
 */
package ru.alrenex;

import android.media.AudioTrack;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class RealTimeAudio extends ShadowAudioTrack {
    @RealObject private AudioTrack track; private long playedNanos, at;
    /** Frames played by now: time runs only while the track plays, and no further than the frames it was given (Robolectric's head position). */
    private long played() { long now = System.nanoTime(), received = super.getPlaybackHeadPosition(); if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) playedNanos += now - at; at = now;
        long frames = playedNanos * track.getSampleRate() / 1_000_000_000L; if (frames > received) { frames = received; playedNanos = received * 1_000_000_000L / track.getSampleRate(); } return frames; }
    /** Bytes of size that fit in the buffer now. */
    private int room(int size) { return (int) Math.min(size, Math.max(0, played() + track.getBufferSizeInFrames() - super.getPlaybackHeadPosition()) * track.getFormat().getFrameSizeInBytes()); }
    @Override @Implementation protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) { return super.native_write_native_bytes(data, position, room(size), format, blocking); }
    @Override @Implementation protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) { return super.native_write_byte(data, offset, room(size), format, blocking); }
    @Override @Implementation protected int getPlaybackHeadPosition() { return (int) played(); }
    @Override @Implementation protected void play() { played(); super.play(); }
    @Override @Implementation protected void flush() { super.flush(); playedNanos = 0; }
}
