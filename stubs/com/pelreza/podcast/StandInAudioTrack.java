package com.pelreza.podcast;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the phone's audio output. Robolectric's AudioTrack counts every written frame as
 * played; this one plays them at the sample rate by the device clock while playing, so playback
 * position follows time.
 */
@Implements(AudioTrack.class)
public class StandInAudioTrack extends ShadowAudioTrack {
  @RealObject private AudioTrack track;
  private long playedMs;
  private long startedMs = -1;

  @Implementation
  @Override
  protected int getPlaybackHeadPosition() {
    long ms = playedMs + (startedMs < 0 ? 0 : SystemClock.elapsedRealtime() - startedMs);
    return (int) Math.min(super.getPlaybackHeadPosition(), ms * track.getSampleRate() / 1000);
  }

  @Implementation
  @Override
  protected void play() {
    super.play();
    if (startedMs < 0) startedMs = SystemClock.elapsedRealtime();
  }

  @Implementation
  protected void pause() {
    Shadow.directlyOn(track, AudioTrack.class, "pause");
    if (startedMs >= 0) playedMs += SystemClock.elapsedRealtime() - startedMs;
    startedMs = -1;
  }

  @Implementation
  @Override
  protected void flush() {
    super.flush();
    playedMs = 0;
    if (startedMs >= 0) startedMs = SystemClock.elapsedRealtime();
  }
}
