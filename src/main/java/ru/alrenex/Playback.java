/*
 * Runs music playback as an Android service. ExoPlayer plays sources read through Core.Audio,
 * while a MediaSession and a foreground notification expose playback to the system. Bound screens
 * read the shared JSON state and flags through Link. Commands go through run, which calls
 * Core.call on a worker executor and hands the reply back on the main thread only if the epoch
 * captured at submission still matches. move starts each track change, prepare hands the track to
 * the player, and prefetch queues the following item so advanceBuffered can switch without a gap.
 * Login polling, likes and search, removals and daily-playlist downloads each carry their own
 * generation counter, so stale replies are ignored.
 */
package ru.alrenex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// Фоновый сервис воспроизведения: ExoPlayer, медиасессия, уведомления и загрузка плейлиста дня. Ответы для устаревшей эпохи отбрасываются.
public final class Playback extends Service {
  /**
   * onBind returns this binder, and a client in the same process calls service() on it to reach
   * this service instance.
   */
  final class Link extends Binder { Playback service() { return Playback.this; } }
  /**
   * Callbacks passed to run. They are only invoked on the main thread, and only after the epoch
   * check has passed.
   */
  interface Answer { void accept(JSONObject state); }
  interface Failure { void accept(String message); }
  /**
   * serial runs state-changing commands one at a time in submission order. net allows up to five
   * network calls at once. feedback serializes reports and rating sync so they never wait behind
   * other commands.
   */
  private final Handler ui = new Handler(Looper.getMainLooper()); private final ExecutorService serial = Executors.newSingleThreadExecutor(), net = Executors.newFixedThreadPool(5), feedback = Executors.newSingleThreadExecutor();
  /**
   * busy starts true, so toggle, move and login do nothing until Core.init has answered.
   */
  ExoPlayer player; MusicFocus focus; private MediaSession media; Runnable listener; JSONObject state = new JSONObject(); String code = "", error = ""; boolean busy = true, signing, dailyLoading, loadingLikes, searching, failed, approved, retryLogin, bulk, removing; String dailyMessage = "";
  /**
   * downloads fetches daily-playlist tracks strictly one after another. catalog serializes likes
   * and search requests.
   */
  private final ExecutorService downloads = Executors.newSingleThreadExecutor(), catalog = Executors.newSingleThreadExecutor();
  /**
   * epoch is copied from every adopted state and is the value run compares. playGeneration,
   * loginGeneration, accountGeneration, bulkRun and queueRevision are bumped to invalidate pending
   * fallbacks, login polls, account-scoped loads, download steps and prefetch results.
   */
  Bitmap art; private boolean started, syncing, destroyed, screenVisible, foreground, pausedByUser; private int playGeneration, bulkRun, loginGeneration, accountGeneration, queueRevision; long loginExpires; private long epoch; private Runnable pendingPoll; FloatPlayer floating; String query = "", searchMessage = "", likesMessage = "";

  /**
   * Each bind creates a new Link, but every Link leads to the same service.
   */
  @Override public IBinder onBind(Intent intent) { return new Link(); }
  void screen(boolean visible) { screenVisible = visible; floating.update(visible); }
  /**
   * Clamped at zero once the code has expired. For example, if expires is 1000 and the current
   * time is 1200 s, the result is 0.
   */
  long codeSeconds() { return Math.max(0, loginExpires - System.currentTimeMillis() / 1000); }
  /**
   * Replies posted before onDestroy may still arrive, so the UI listener and the floating player
   * are skipped after destruction.
   */
  private void update() { if (destroyed) return; if (listener != null) listener.run(); floating.update(screenVisible); }
  /**
   * playing() reflects the intent to play: it stays true while the player is still buffering with
   * playWhenReady set.
   */
  JSONObject track() { return state.optJSONObject("track"); } boolean logged() { return state.optBoolean("logged"); } boolean playing() { return player.getPlayWhenReady() && !failed && track() != null; }
  private void show(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
  /**
   * The state is replaced wholesale, and its epoch is taken over. Every run submitted under an
   * older epoch then has its reply discarded.
   */
  private void adopt(JSONObject next) { state = next; epoch = next.optLong("epoch"); update(); }

  @Override public void onCreate() {
    super.onCreate();
    player = new ExoPlayer.Builder(this).build();
    focus = new MusicFocus(this);
    floating = new FloatPlayer(this);
    // The false argument keeps ExoPlayer from managing audio focus; MusicFocus handles focus
    // through start and release.
    player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), false);
    // Playback pauses when audio output becomes noisy, such as when headphones are unplugged. A
    // local wake lock keeps the CPU awake while playing.
    player.setHandleAudioBecomingNoisy(true); player.setWakeMode(C.WAKE_MODE_LOCAL);
    player.addListener(new Player.Listener() {
      // Only a noisy-output pause is marked as a user pause, so resumeAfterInterruption will not
      // restart it later.
      @Override public void onPlayWhenReadyChanged(boolean playing, int reason) { if (!playing && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY) { pausedByUser = true; focus.release(); } publish(); update(); }
      @Override public void onIsPlayingChanged(boolean playing) { if (playing) markStarted(); publish(); update(); }
      // An automatic move into the prefetched item is finished by advanceBuffered. It is ignored
      // while busy, because move is rebuilding the queue at that time.
      @Override public void onMediaItemTransition(MediaItem item, int reason) { if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && item != null && !busy) advanceBuffered(item); }
      // The queue ran out without a prefetched item, so the finish is reported and the next track
      // is requested.
      @Override public void onPlaybackStateChanged(int playbackState) { if (playbackState == Player.STATE_ENDED && track() != null && !busy) { report("finish"); started = false; move("next", 0); } publish(); update(); }
      // Errors are ignored while a new source is being set up (busy) and after one failure is
      // already shown.
      @Override public void onPlayerError(PlaybackException error) { if (!busy && !failed) playbackFailure("Не удалось воспроизвести. Проверьте сеть и подписку"); }
    });
    media = new MediaSession(this, "AlreNex"); media.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    // Request code 1 keeps this intent, with its showPlayer extra, separate from the
    // notification's request code 0. Extras alone do not distinguish PendingIntents, so
    // FLAG_UPDATE_CURRENT would otherwise overwrite one with the other.
    media.setSessionActivity(PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class).putExtra("showPlayer", true), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    media.setCallback(new MediaSession.Callback() {
      // onPlay only toggles when not playing, because toggle would pause otherwise.
      @Override public void onPlay() { if (!playing()) toggle(); } @Override public void onPause() { pauseMusic(); } @Override public void onSkipToNext() { move("next", 0); }
      @Override public void onSkipToPrevious() { previous(); } @Override public void onSeekTo(long position) { player.seekTo(position); } @Override public void onStop() { move("stop", 0); }
    });
    // The low-importance channel is needed before any notification on API 26 and later.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager.class).createNotificationChannel(PlaybackApi.newChannel("audio", "Музыка", NotificationManager.IMPORTANCE_LOW));
    // LinkageError is caught as well, so a class or native linking failure shows the storage error
    // instead of crashing the service.
    serial.execute(() -> { try { JSONObject first = Core.init(this); ui.post(() -> {
      // Adopting the first state sets epoch, which login requires. A pending device login is
      // resumed, and saved tracks may start playing when there is no network.
      if (destroyed) return; busy = false; adopt(first); JSONObject login = first.optJSONObject("login"); if (!logged() && login != null) resumeLogin(login); if (logged()) startIfOffline(); sync();
    }); } catch (Exception | LinkageError unsupported) { ui.post(() -> { busy = false; error = "Не удалось открыть хранилище магнитолы"; update(); }); } });
  }

  /**
   * Only works after prepare has set foreground. Every call rebuilds the metadata, the session
   * state (speed 1 when playing, 0 when paused) and notification id 1, then calls startForeground
   * again to replace that notification.
   */
  private void publish() {
    if (destroyed || media == null || track() == null || !foreground) return;
    String title = track().optString("title"), performer = track().optString("artist");
    media.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).putString(MediaMetadata.METADATA_KEY_ARTIST, performer).putLong(MediaMetadata.METADATA_KEY_DURATION, track().optLong("duration")).build());
    media.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_STOP).setState(playing() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, player.getCurrentPosition(), playing() ? 1 : 0).build());
    media.setActive(true);
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PlaybackApi.newBuilder(this, "audio") : new Notification.Builder(this);
    PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification note = builder.setContentTitle(title).setContentText(performer).setContentIntent(open)
      .setSmallIcon(R.drawable.wave).setLargeIcon(art).setOngoing(playing())
      .setStyle(new Notification.MediaStyle().setMediaSession(media.getSessionToken()))
      .build();
    // progress uses the same id 1, so the playback notification and the download progress
    // notification replace each other.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) PlaybackApi.startForeground(this, 1, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK); else startForeground(1, note);
  }

  /**
   * While a bulk download runs, the service keeps running and the notification switches to
   * progress. Otherwise the service leaves the foreground and stops itself.
   */
  private void idle() { focus.release(); foreground = false; media.setActive(false); if (bulk) progress(); else { stopForeground(true); stopSelf(); } }
  /**
   * The track stays in state; toggle then sends "retry".
   */
  private void fail(String message) { busy = false; failed = true; error = message; focus.release(); player.pause(); update(); }
  /**
   * The epoch is captured at submission. IOException messages are passed through as they are, and
   * other exceptions get a generic message. The cancellation message is dropped without calling
   * error.
   */
  private void run(Executor pool, String action, String argument, Answer done, Failure error) {
    long requested = epoch; pool.execute(() -> {
      try { JSONObject next = Core.call(action, argument, requested); ui.post(() -> { if (!destroyed && epoch == requested) done.accept(next); }); }
      catch (Exception failure) { String message = failure instanceof IOException ? failure.getMessage() : "Ошибка обработки данных"; ui.post(() -> { if (!destroyed && epoch == requested && !"отменено".equals(message)) error.accept(message); }); }
    });
  }

  /**
   * Refused while epoch is still 0, the value before any state with an epoch has been adopted.
   */
  void login() {
    if (busy || signing || logged() || epoch == 0) return; signing = true; error = ""; code = ""; update();
    // The generation number discards replies to earlier attempts. An immediate logged reply
    // finishes the login; any other reply starts code polling.
    int requested = ++loginGeneration; run(net, "login", "", check -> { if (signing && requested == loginGeneration) { if (check.optBoolean("logged")) { resetLogin(); adopt(check); } else resumeLogin(check); } }, failure -> { if (requested == loginGeneration) loginError(failure); });
  }
  /**
   * The generation is bumped first, so replies to in-flight polls are ignored, and any scheduled
   * poll is removed.
   */
  private void resetLogin() { loginGeneration++; if (pendingPoll != null) ui.removeCallbacks(pendingPoll); pendingPoll = null; signing = false; retryLogin = false; approved = false; code = ""; loginExpires = 0; }
  /**
   * resetLogin runs first, so the new poll chain gets a fresh generation. The interval defaults to
   * 5 seconds.
   */
  private void resumeLogin(JSONObject state) { resetLogin(); signing = true; code = state.optString("code"); loginExpires = state.optLong("expires"); approved = state.optBoolean("approved"); error = ""; update(); poll(state.optInt("interval", 5), loginGeneration); }
  /**
   * A waiting reply reschedules the poll with the server interval, or the previous one if none is
   * given, and refreshes the UI only when retry or approved changed. Any other reply is the final
   * state.
   */
  private void poll(int seconds, int requested) { if (pendingPoll != null) ui.removeCallbacks(pendingPoll); pendingPoll = () -> { if (!signing || requested != loginGeneration || destroyed) return; pendingPoll = null; run(net, "poll", "", check -> {
    if (signing && requested == loginGeneration) { if (check.optBoolean("waiting")) { boolean next = check.optBoolean("retry"), approving = check.optBoolean("approved", approved); if (next != retryLogin || approving != approved) { retryLogin = next; approved = approving; update(); } poll(check.optInt("interval", seconds), requested); }
      else { resetLogin(); adopt(check); } } }, failure -> { if (requested == loginGeneration) loginError(failure); });
  }; ui.postDelayed(pendingPoll, Math.max(2, seconds) * 1000L); }
  private void loginError(String message) { resetLogin(); busy = false; error = message; update(); }
  /**
   * busy stays set until serial answers. A failure goes through loginError, which clears it again.
   */
  void cancel() { if (!signing) return; resetLogin(); busy = true; update(); run(serial, "cancel", "", next -> { busy = false; adopt(next); }, this::loginError); }

  /**
   * On API 23 and later the network must also be validated. Any runtime exception from the
   * connectivity service counts as connected.
   */
  boolean connected() { try { ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE); NetworkInfo active = manager.getActiveNetworkInfo(); if (active == null || !active.isConnected()) return false; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork()); return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED); } return true; } catch (RuntimeException ignored) { return true; } }
  private boolean hasLocal() { return state.optJSONArray("saved") != null && state.optJSONArray("saved").length() > 0; }
  /**
   * Offline with saved tracks, the mix plays at once. Online, a probe decides. The fallback runs
   * only if no move happened since (same playGeneration), the user is still logged in with no
   * track, nothing is busy and the user has not paused.
   */
  private void startIfOffline() { if (!hasLocal()) return; if (!connected()) { move("mix", 0); return; } int requested = playGeneration; Runnable fallback = () -> { if (requested == playGeneration && logged() && track() == null && !busy && !pausedByUser) move("mix", 0); }; run(net, "probe", "", online -> { if (!online.optBoolean("online")) fallback.run(); }, failure -> fallback.run()); }
  /**
   * The mix is not used when state is already offline, nothing is saved, or the user paused. In
   * those cases the failure is shown instead.
   */
  private void playbackFailure(String message) { if (state.optBoolean("offline") || !hasLocal() || pausedByUser) fail(message); else { busy = false; show("Продолжаем из скачанных треков"); move("mix", 0); } }

  void pauseMusic() { pausedByUser = true; focus.release(); player.pause(); publish(); update(); }
  /**
   * A false result from focus.start produces a toast; the track and queue stay as they are.
   */
  void resumeAfterInterruption() { if (destroyed || pausedByUser || failed || track() == null || player.getMediaItemCount() == 0) return; if (!focus.start()) show("Звук занят другим приложением"); }
  /**
   * With no track, a wave is started. After a failure, a retry is sent. Otherwise playback pauses
   * or resumes.
   */
  void toggle() { if (busy || !logged()) return; if (track() == null) { move("wave", 0); return; } if (failed) { move("retry", 0); return; } if (playing()) pauseMusic(); else { pausedByUser = false; resumeAfterInterruption(); publish(); update(); } }
  /**
   * More than 4 s in restarts the track. For example, at 3500 ms the previous track is requested
   * instead.
   */
  void previous() { if (player.getCurrentPosition() > 4000) player.seekTo(0); else move("prev", 0); }

  void move(String action, long id) {
    // Offline, "wave" becomes "mix" and "seed" becomes "seedMix". Both are refused when nothing is
    // saved.
    if (busy || !logged()) return; boolean offlineNow = !connected(), wave = "wave".equals(action), seed = "seed".equals(action);
    if (offlineNow && (wave || seed) && !hasLocal()) { show("Нет интернета и скачанных песен"); return; } if (offlineNow && wave) action = "mix"; else if (offlineNow && seed) action = "seedMix"; final String command = action; playGeneration++;
    // Logout invalidates likes, search, removals and any bulk download, and clears their messages.
    if ("logout".equals(command)) { accountGeneration++; loadingLikes = searching = false; likesMessage = searchMessage = query = ""; bulkRun++; bulk = false; dailyLoading = false; dailyMessage = ""; }
    // The skip is reported before anything is cleared, because report reads the current track and
    // position.
    if (started && !"logout".equals(command)) report("skip");
    // The old audio is stopped before the call. pausedByUser becomes true only for "stop".
    busy = true; failed = started = false; error = ""; art = null; pausedByUser = "stop".equals(command); player.stop(); player.clearMediaItems(); update();
    run(serial, command, Long.toString(id), next -> {
      // When a track is not ready and the device is offline with saved tracks, the mix is used. A
      // station without a track is filled from the network first. A reply with neither ends in
      // idle.
      adopt(next); if ("logout".equals(command) || "stop".equals(command)) { busy = false; idle(); update(); return; } sync(); if (track() != null) { if (!state.optBoolean("ready") && !connected() && hasLocal()) { busy = false; move("mix", 0); return; } prepare(); }
      else if (!state.isNull("station")) { if (!connected() && hasLocal()) { busy = false; move("mix", 0); return; } run(net, "fill", "", filled -> { adopt(filled); prepare(); }, failure -> { idle(); playbackFailure(failure); }); }
      else { busy = false; idle(); update(); }
    }, failure -> run(serial, "status", "", recovered -> { adopt(recovered); idle(); fail(failure); }, this::fail));
  }

  /**
   * The mediaId carries source as text, so advanceBuffered can recognise the prefetched item.
   * Bytes come from the Core.Audio instance the factory creates for source.
   */
  private ProgressiveMediaSource audio(long source, long id) {
    MediaItem item = new MediaItem.Builder().setMediaId(Long.toString(source)).setUri("alrenex://audio/" + id + ".mp3").build();
    return new ProgressiveMediaSource.Factory(() -> new Core.Audio(source)).createMediaSource(item);
  }
  /**
   * Runs once per track. Prefetch is delayed 2.2 s and skipped if the epoch changed meanwhile.
   */
  private void markStarted() { if (started || busy || track() == null) return; started = true; report("start"); change("started", 0); long current = epoch; ui.postDelayed(() -> { if (!destroyed && current == epoch && !busy) prefetch(); }, 2200); }
  /**
   * prefetchTicket holds the epoch already prefetched for, or -1 for none, so prefetch runs once
   * per epoch. omitFromBatch lists ids that download must skip.
   */
  private long prefetchTicket = -1; private final HashSet<Long> omitFromBatch = new HashSet<>();
  /**
   * Only prefetches when exactly one item is queued. The reply is dropped if a removal changed the
   * queue, a new load began, playback failed, the queue changed or playback already ended.
   */
  private void prefetch() { if (prefetchTicket == epoch || busy || failed || track() == null || player.getMediaItemCount() != 1) return; prefetchTicket = epoch; int revision = queueRevision; run(net, "prefetch", connected() ? "online" : "offline", ticket -> { if (revision != queueRevision || busy || failed || player.getMediaItemCount() != 1 || player.getPlaybackState() == Player.STATE_ENDED) return; player.addMediaSource(audio(ticket.optLong("ticket"), ticket.optLong("id"))); }, failure -> {}); }
  /**
   * Accepts only the item whose mediaId is the next epoch. For example, with epoch 41 the item
   * must be "42".
   */
  private void advanceBuffered(MediaItem item) { if (!Long.toString(epoch + 1).equals(item.mediaId)) return; report("finish"); busy = true; started = false; art = null; run(serial, "next", "", next -> {
    // The finished first item is removed, so the queue holds one item again and prefetch can add
    // the next.
    if (player.getCurrentMediaItemIndex() > 0) player.removeMediaItem(0); busy = false; adopt(next); publish(); cover(); if (player.isPlaying()) markStarted(); prefetch();
  }, failure -> { busy = false; playbackFailure(failure); }); }
  /**
   * The reply carries the image as Base64; it becomes the notification art. Skipped when offline.
   */
  private void cover() { if (state.optBoolean("offline") || !connected()) return; run(net, "cover", "", image -> { byte[] bytes = Base64.decode(image.optString("image"), Base64.DEFAULT); art = BitmapFactory.decodeByteArray(bytes, 0, bytes.length); publish(); update(); }, failure -> {}); }

  private void prepare() {
    // startService keeps the service running after clients unbind, before publish puts it in the
    // foreground.
    busy = false; if (track() == null) { idle(); update(); return; } if (!foreground) { startService(new Intent(this, Playback.class)); foreground = true; } publish();
    final long requested = epoch, id = track().optLong("id"); boolean local = state.optBoolean("ready");
    // Playback starts while the file is fetched. When Core.length returns -2 for this epoch, the
    // fetch failure is treated as a playback failure. Any other failure only shows a toast.
    if (!local) run(net, "fetch", "", check -> { refresh(); prefetch(); }, failure -> { if (!busy && !failed) { if (Core.length(requested) == -2) playbackFailure(failure); else { show(failure); refresh(); prefetch(); } } });
    // A ready track can prefetch right away; otherwise prefetch waits for the fetch to finish.
    cover(); player.setMediaSource(audio(requested, id)); player.prepare(); resumeAfterInterruption(); if (local) prefetch(); update();
  }

  /**
   * Offline, likes only show a message, while search falls back to "localSearch".
   */
  void browse(boolean liked, String phrase) { if (!logged() || (liked ? loadingLikes : searching)) return; if (!liked && phrase.trim().isEmpty()) { show("Введите песню или исполнителя"); return; } boolean online = connected(); if (liked) { likesMessage = ""; if (!online) { likesMessage = "Без сети доступны скачанные песни"; update(); return; } loadingLikes = true; } else { query = phrase.trim(); searching = true; searchMessage = ""; } update();
    // The call result is only read for its local flag, which picks the message. The results
    // themselves arrive through the following refresh.
    int requested = accountGeneration; String action = liked ? "likes" : online ? "search" : "localSearch"; catalog.execute(() -> { String message = ""; try { message = Core.call(action, phrase.trim(), 0).optBoolean("local") ? "Поиск среди скачанных песен" : ""; } catch (Exception failure) { message = liked ? "Не удалось обновить лайки. Показаны сохранённые данные" : "Не удалось выполнить поиск"; }
      String result = message; ui.post(() -> { if (!destroyed && requested == accountGeneration) { if (liked) { loadingLikes = false; likesMessage = result; } else { searching = false; searchMessage = result; } refresh(); update(); } }); }); }
  /**
   * The reply is adopted only when its epoch equals the current one, so a refresh never moves the
   * epoch.
   */
  private void refresh() { run(serial, "status", "", status -> { if (status.optLong("epoch") == epoch) adopt(status); }, this::show); }
  /**
   * A like also triggers a sync of pending ratings.
   */
  void change(String action, long value) { if (!logged()) return; run(serial, action, Long.toString(value), next -> { adopt(next); if ("like".equals(action)) sync(); }, this::show); }

  void removeSaved(Collection<Long> ids) {
    // Only ids that are actually saved are sent.
    if (removing || ids.isEmpty() || !logged()) return; HashSet<Long> selected = new HashSet<>(ids); selected.retainAll(localIds()); if (selected.isEmpty()) return;
    int requested = accountGeneration; String encoded = new JSONArray(selected).toString(); removing = true;
    // Ids removed during a bulk download are added here so download skips them.
    if (bulk) omitFromBatch.addAll(selected);
    // removing is cleared even for stale replies. On "requeue", queueRevision and prefetchTicket
    // are reset and the prefetched second item is dropped before a new prefetch. On an epoch
    // mismatch, refresh is used instead.
    serial.execute(() -> { try { JSONObject next = Core.call("removeSaved", encoded, 0); ui.post(() -> { removing = false; if (destroyed || requested != accountGeneration) return; if (next.optLong("epoch") == epoch) { if (next.optBoolean("requeue")) { queueRevision++; prefetchTicket = -1; if (player.getCurrentMediaItemIndex() == 0 && player.getMediaItemCount() > 1) player.removeMediaItem(1); } adopt(next); if (next.optBoolean("requeue")) prefetch(); } else refresh(); int count = next.optInt("removedCount"); if (count > 0) show(count == 1 ? "Трек удалён из скачанных" : "Удалено треков: " + count); });
    } catch (Exception failure) { ui.post(() -> { removing = false; if (!destroyed && requested == accountGeneration) { show("Не удалось удалить все выбранные треки"); refresh(); } }); } });
  }

  /**
   * The playlist arrives through refresh. A bulkRun change, such as a logout, discards the result.
   */
  void loadDay() { if (dailyLoading || bulk || !logged()) return; dailyLoading = true; dailyMessage = ""; update(); int requested = bulkRun; net.execute(() -> { String message = ""; try { Core.call("dayList", "", 0); } catch (Exception failure) { message = failure instanceof IOException ? failure.getMessage() : "Не удалось загрузить плейлист"; } String text = message; ui.post(() -> { if (destroyed || requested != bulkRun) return; dailyLoading = false; dailyMessage = text; refresh(); update(); }); }); }
  HashSet<Long> localIds() { HashSet<Long> ids = new HashSet<>(); JSONArray saved = state.optJSONArray("saved"); if (saved != null) for (int index = 0; index < saved.length(); index++) ids.add(saved.optJSONObject(index).optLong("id")); return ids; }
  /**
   * Daily ids not yet saved, in playlist order.
   */
  private ArrayList<Long> missing() { ArrayList<Long> absent = new ArrayList<>(); HashSet<Long> local = localIds(); JSONArray day = state.optJSONArray("daily"); if (day != null) for (int index = 0; index < day.length(); index++) { long id = day.optJSONObject(index).optLong("id"); if (!local.contains(id)) absent.add(id); } return absent; }
  /**
   * dayReady is the count minus the missing ones. For example, 20 daily tracks with 5 missing
   * gives 15.
   */
  int dayCount() { return state.optJSONArray("daily").length(); } int dayReady() { return dayCount() - missing().size(); }

  /**
   * Only shown while no playback notification is in the foreground, using the data-sync service
   * type.
   */
  private void progress() { if (foreground || !bulk) return; Notification note = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PlaybackApi.newBuilder(this, "audio") : new Notification.Builder(this)).setContentTitle("Плейлист дня").setContentText(dayReady() + " из " + dayCount()).setSmallIcon(R.drawable.wave).setOngoing(true).setProgress(dayCount(), dayReady(), false).setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build(); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) PlaybackApi.startForeground(this, 1, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC); else startForeground(1, note); }
  /**
   * Stopping bumps bulkRun so pending steps end. Starting clears the omissions, takes a new run id
   * and the current batch, and begins at position 0.
   */
  void bulkToggle() { if (bulk) { bulk = false; bulkRun++; dailyMessage = "Остановлено"; run(serial, "cancelBulk", "", this::adopt, this::show); if (!foreground) idle(); update(); return; } if (dailyLoading || !logged()) return; ArrayList<Long> queue = missing(); if (queue.isEmpty()) return; omitFromBatch.clear(); int requested = ++bulkRun; long batch = state.optLong("batch"); dailyMessage = ""; bulk = true; if (!foreground) startService(new Intent(this, Playback.class)); progress(); update(); download(queue, 0, batch, requested, 0); }
  /**
   * Skipped ids count as misses and advance through a posted call. Reaching the end reports
   * whether all tracks arrived.
   */
  private void download(ArrayList<Long> queue, int position, long batch, int requested, int misses) { if (!bulk || requested != bulkRun || destroyed) return; while (position < queue.size() && omitFromBatch.contains(queue.get(position))) { ui.post(() -> download(queue, position + 1, batch, requested, misses + 1)); return; } if (position == queue.size()) { endBulk(misses == 0 ? "Плейлист сохранён" : "Не загружено треков: " + misses); return; } downloads.execute(() -> {
    String message = ""; try { Core.call("bulk", Long.toString(queue.get(position)), batch); }
    catch (Exception failure) { message = failure instanceof IOException ? failure.getMessage() : "Ошибка загрузки"; }
    // Нехватка места, памяти, сети или входа прерывает всю загрузку; прочие ошибки только считаются.
    String text = message; ui.post(() -> { if (destroyed || !bulk || requested != bulkRun) return; refresh(); if (text.contains("80%") || text.contains("памяти") || text.contains("Нет ответа") || text.contains("вход")) { endBulk(text); return; } progress(); ui.postDelayed(() -> download(queue, position + 1, state.optLong("batch"), requested, misses + (text.isEmpty() ? 0 : 1)), 120); });
  }); }
  /**
   * The service stops unless playback holds the foreground.
   */
  private void endBulk(String message) { bulk = false; dailyMessage = message; show(message); if (!foreground) idle(); refresh(); update(); }

  /**
   * Payload is station/kind/id/position; for "finish", the position is the track duration.
   */
  private void report(String kind) { if (track() == null || state.isNull("station")) return; long position = "finish".equals(kind) ? track().optLong("duration") : player.getCurrentPosition(); String payload = state.optString("station") + "/" + kind + "/" + track().optLong("id") + "/" + position; run(feedback, "report", payload, ignored -> {}, ignored -> {}); }
  /**
   * Only one sync runs at a time. It repeats 3 s after success and 60 s after failure, and ends
   * once pending reaches 0.
   */
  private void sync() { if (syncing || state.optInt("pending") == 0 || !logged()) return; syncing = true; feedback.execute(() -> { boolean sent = true; try { Core.call("sync", "", 0); } catch (Exception failure) { sent = false; } boolean done = sent; ui.post(() -> { syncing = false; if (destroyed || !logged()) return; refresh(); if (!done) show("Оценка на устройстве. Повторим отправку позже"); ui.postDelayed(this::sync, done ? 3000 : 60000); }); }); }
  /**
   * The floating player is hidden and shown again so it matches the new configuration.
   */
  @Override public void onConfigurationChanged(Configuration configuration) { super.onConfigurationChanged(configuration); floating.hide(); floating.update(screenVisible); }
  /**
   * destroyed is set first so posted replies are ignored. serial is shut down without
   * interruption, so the queued "stop" with the old epoch still runs, while the other executors
   * are cancelled.
   */
  @Override public void onDestroy() { destroyed = true; ui.removeCallbacksAndMessages(null); floating.hide(); focus.release(); player.release(); media.release(); long old = epoch; serial.execute(() -> { try { Core.call("stop", "", old); } catch (Exception ignored) {} }); catalog.shutdownNow(); downloads.shutdownNow(); serial.shutdown(); net.shutdownNow(); feedback.shutdownNow(); super.onDestroy(); }
  /**
   * The system does not restart the service after killing it.
   */
  @Override public int onStartCommand(Intent intent, int flags, int id) { return Service.START_NOT_STICKY; }
}
