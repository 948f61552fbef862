/*
 * Wraps constructors and calls that exist only on newer Android versions, so Playback can call
 * them from behind its own SDK_INT checks.
 */
package ru.alrenex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.media.AudioFocusRequest;

// Вызовы API 26+ и 29+; вызывающий код сам проверяет версию SDK.
public final class PlaybackApi {
  public static Notification.Builder newBuilder(Context context, String channel) { return new Notification.Builder(context, channel); }

  public static NotificationChannel newChannel(String channel, CharSequence label, int importance) { return new NotificationChannel(channel, label, importance); }

  public static AudioFocusRequest.Builder newFocusRequestBuilder(int type) { return new AudioFocusRequest.Builder(type); }

  public static Object systemService(Playback service, Class<?> type) { return service.getSystemService(type); }

  /**
   * Uses the startForeground overload with a service type, which exists from API 29, for media
   * playback or data sync.
   */
  public static void startForeground(Playback service, int id, Notification note, int type) { service.startForeground(id, note, type); }
}
