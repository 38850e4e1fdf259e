/*
 * Runs a background audio player for podcast episodes behind a media session, and restores the
 * last episode, position and speed from private preferences when the service starts. Each batch of
 * player events and a five-second timer write the current source, title, position and speed back.
 * A one-second timer feeds position and playing state to the listening log, which the five-second
 * timer also saves. Items sent by controllers and the restored source both pass isAllowedSource
 * and are rebuilt by mediaItem. onDestroy stops both timers before it releases the session and
 * player.
 */
package com.pelreza.podcast;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.CommandButton;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Media session service for background playback. */
public final class PlaybackService extends MediaSessionService {
  /**
   * Name of the private preferences file that holds one saved playback state under the keys src,
   * title, position and rate.
   */
  private static final String PREFS = "native_playback";
  /**
   * Both periodic tasks are posted to the main looper, the thread onCreate builds the player on,
   * and onDestroy removes every pending post from this handler.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private ExoPlayer player;
  private MediaSession session;
  private SharedPreferences saved;
  private ListeningLog listening;
  /**
   * Every five seconds it stores the resumable state and flushes the listening log, then reposts
   * itself, so progress is saved even when no player event fires.
   */
  private final Runnable saveProgress =
      new Runnable() {
        @Override
        public void run() {
          persist();
          listening.save();
          handler.postDelayed(this, 5_000);
        }
      };
  /**
   * Once a second it samples the current media id, position, playing flag and speed; the position
   * is clamped at zero and converted from milliseconds, e.g. 90_500 becomes 90.5.
   */
  private final Runnable trackListening =
      new Runnable() {
        @Override
        public void run() {
          // The player is null once onDestroy has run; the repost below keeps the one-second
          // cadence whether or not a sample was taken.
          if (player != null) {
            MediaItem item = player.getCurrentMediaItem();
            listening.observe(
                item == null ? null : item.mediaId,
                Math.max(0, player.getCurrentPosition()) / 1000.0,
                player.isPlaying(),
                player.getPlaybackParameters().speed);
          }
          handler.postDelayed(this, 1_000);
        }
      };

  /**
   * Accepts an https URI of at most 8,192 characters, with no user info or fragment, port absent
   * or 443, on one of three fixed hosts. Its decoded path must start with /media/ and be longer
   * than that prefix, with no backslash and no . or .. segment. For example, /media/ alone fails
   * the length check because it is exactly 7 characters, and /media/../x fails the segment check.
   * A query string is not examined.
   */
  static boolean isAllowedSource(String source) {
    if (source == null || source.length() > 8_192) return false;
    try {
      URI uri = new URI(source);
      String host = uri.getHost();
      return "https".equals(uri.getScheme())
          && uri.getUserInfo() == null
          && (uri.getPort() == -1 || uri.getPort() == 443)
          && uri.getFragment() == null
          && ("app.example".equals(host)
              || "mirror-one.example".equals(host)
              || "mirror-two.example".equals(host))
          && (uri.getPath() != null
              && uri.getPath().startsWith("/media/")
              && uri.getPath().length() > 7
              && uri.getPath().indexOf('\\') < 0
              && !Arrays.stream(uri.getPath().split("/"))
                  .anyMatch(s -> s.equals(".") || s.equals("..")));
    } catch (URISyntaxException | IllegalArgumentException ex) {
      // Malformed syntax gives false instead of an exception, so raw saved strings can be tested
      // directly.
      return false;
    }
  }

  /**
   * Uses the source as both media id and URI, the pairing that onAddMediaItems demands of incoming
   * items and that persist relies on when it re-checks mediaId. A title longer than 500 characters
   * keeps its first 500; a null or empty title becomes the fixed default text, which is also the
   * artist.
   */
  static MediaItem mediaItem(String src, String fallbackTitle) {
    String title =
        fallbackTitle == null || fallbackTitle.length() <= 500
            ? fallbackTitle
            : fallbackTitle.substring(0, 500);
    return new MediaItem.Builder()
        .setMediaId(src)
        .setUri(src)
        .setMediaMetadata(
            new MediaMetadata.Builder()
                .setTitle(title == null || title.isEmpty() ? "通勤播客" : title)
                .setArtist("通勤播客")
                .build())
        .build();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    saved = getSharedPreferences(PREFS, MODE_PRIVATE);
    listening = ListeningLog.get(this);
    // Speech audio with focus handling enabled by the true flag, a pause when output becomes
    // noisy, and a network wake mode for streaming. Both seek increments are 15 seconds.
    player =
        new ExoPlayer.Builder(this)
            .setAudioAttributes(
                new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setSeekBackIncrementMs(15_000)
            .setSeekForwardIncrementMs(15_000)
            .build();
    // Saves after every batch of events, so seeks, item changes, speed changes and reaching the
    // end are stored at once instead of waiting for the timer.
    player.addListener(
        new Player.Listener() {
          @Override
          public void onEvents(Player p, Player.Events events) {
            persist();
          }
        });
    // Null when the package has no launch activity; the session then has no activity to open.
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    MediaSession.Builder sessionBuilder =
        new MediaSession.Builder(this, player)
            .setCallback(
                new MediaSession.Callback() {
                  @Override
                  public MediaSession.ConnectionResult onConnect(
                      MediaSession session, MediaSession.ControllerInfo controller) {
                    // Controllers from other packages are rejected unless isTrusted reports them;
                    // this package's own controllers go to the default accept.
                    if (!getPackageName().equals(controller.getPackageName())
                        && !controller.isTrusted()) {
                      return MediaSession.ConnectionResult.reject();
                    }
                    return MediaSession.Callback.super.onConnect(session, controller);
                  }

                  @Override
                  public ListenableFuture<List<MediaItem>> onAddMediaItems(
                      MediaSession session,
                      MediaSession.ControllerInfo controller,
                      List<MediaItem> requested) {
                    // Every requested item needs a URI that passes isAllowedSource and a media id
                    // equal to that URI. One bad item fails the whole request instead of being
                    // dropped. Accepted items are rebuilt through mediaItem, so only the URI and a
                    // bounded title carry over.
                    List<MediaItem> safe = new ArrayList<>();
                    for (MediaItem item : requested) {
                      if (item.localConfiguration == null
                          || !isAllowedSource(item.localConfiguration.uri.toString())
                          || !item.mediaId.equals(item.localConfiguration.uri.toString())) {
                        return Futures.immediateFailedFuture(
                            new IllegalArgumentException("Unsupported media source"));
                      }
                      CharSequence title = item.mediaMetadata.title;
                      safe.add(
                          mediaItem(item.mediaId, title == null ? null : title.toString()));
                    }
                    return Futures.immediateFuture(safe);
                  }
                });
    if (launch != null) {
      // CLEAR_TOP with SINGLE_TOP brings an existing activity forward instead of stacking a new
      // one. The PendingIntent is immutable and uses request code 0, so UPDATE_CURRENT replaces
      // any earlier one.
      launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      sessionBuilder.setSessionActivity(
          PendingIntent.getActivity(
              this,
              0,
              launch,
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }
    session = sessionBuilder.build();
    // Notifications come from the default provider, given this app's status-bar icon.
    DefaultMediaNotificationProvider notifications =
        new DefaultMediaNotificationProvider.Builder(this).build();
    notifications.setSmallIcon(R.drawable.ic_stat_podcast);
    setMediaNotificationProvider(notifications);
    // Adds back and forward buttons mapped to the player's seek commands, whose 15-second step was
    // set on the builder.
    session.setMediaButtonPreferences(
        ImmutableList.of(
            new CommandButton.Builder(CommandButton.ICON_SKIP_BACK_15)
                .setDisplayName("后退 15 秒")
                .setPlayerCommand(Player.COMMAND_SEEK_BACK)
                .build(),
            new CommandButton.Builder(CommandButton.ICON_SKIP_FORWARD_15)
                .setDisplayName("前进 15 秒")
                .setPlayerCommand(Player.COMMAND_SEEK_FORWARD)
                .build()));
    // An episode is restored only when the stored source passes the same check as incoming items;
    // an empty or missing value fails it and nothing is loaded. A negative position is raised to
    // 0. A stored speed that is not finite or lies outside 0.5 to 3 falls back to 1, so 3.5 plays
    // at 1. prepare() loads the item without starting playback.
    String source = saved.getString("src", "");
    if (isAllowedSource(source)) {
      long position = Math.max(0, saved.getLong("position", 0));
      float rate = saved.getFloat("rate", 1f);
      player.setMediaItem(mediaItem(source, saved.getString("title", "通勤播客")), position);
      player.setPlaybackSpeed(Float.isFinite(rate) && rate >= 0.5f && rate <= 3f ? rate : 1f);
      player.prepare();
    }
    // The first run of each timer comes one full period after start-up.
    handler.postDelayed(saveProgress, 5_000);
    handler.postDelayed(trackListening, 1_000);
  }

  /**
   * Clears the whole file when there is no current item, so nothing resumes on the next start. An
   * item whose id fails isAllowedSource leaves the previous save untouched.
   */
  private void persist() {
    if (saved == null || player == null) return;
    MediaItem item = player.getCurrentMediaItem();
    if (item == null) {
      saved.edit().clear().apply();
      return;
    }
    if (!isAllowedSource(item.mediaId)) return;
    // An ended episode is stored at position 0, so a restart begins from the top instead of at the
    // end.
    long position =
        player.getPlaybackState() == Player.STATE_ENDED
            ? 0
            : Math.max(0, player.getCurrentPosition());
    CharSequence title = item.mediaMetadata.title;
    saved
        .edit()
        .putString("src", item.mediaId)
        .putString("title", title == null ? "通勤播客" : title.toString())
        .putLong("position", position)
        .putFloat("rate", player.getPlaybackParameters().speed)
        .apply();
  }

  /**
   * Hands the single session to every connecting controller; onConnect then decides whether each
   * one is accepted.
   */
  @Override
  public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
    return session;
  }

  /**
   * Saves playback state and the listening log before the base implementation handles the removed
   * task.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    persist();
    listening.save();
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    // Callbacks are removed first so neither timer runs against a released player, and the final
    // save comes before release because persist reads the player.
    handler.removeCallbacksAndMessages(null);
    persist();
    if (listening != null) listening.save();
    if (session != null) session.release();
    if (player != null) player.release();
    // Nulling the fields turns the null guards in persist and the tracking task into no-ops
    // afterwards.
    session = null;
    player = null;
    super.onDestroy();
  }
}
