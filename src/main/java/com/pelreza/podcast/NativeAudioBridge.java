/*
 * Relays JSON playback commands from a web page to a Media3 MediaController bound to
 * PlaybackService, and sends player state back as JSON. Commands enter through handle on the main
 * thread and wait in pending. drain runs them once the asynchronously built controller exists, and
 * each reply carries the state snapshot taken after the command ran. State events also go to the
 * most recent reply proxy on every player event, and every 500 ms while the activity is in the
 * foreground. A failed or dropped connection rejects the queued commands and is retried by the
 * next queued command or by onResume.
 */
package com.pelreza.podcast;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.webkit.JavaScriptReplyProxy;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeAudioBridge implements AutoCloseable {
  private final Activity activity;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * FIFO queue of commands waiting for a controller; handle caps it at 64 entries.
   */
  private final ArrayDeque<PendingCommand> pending = new ArrayDeque<>();

  private MediaController controller;
  private ListenableFuture<MediaController> controllerFuture;
  private JavaScriptReplyProxy events;
  /**
   * Last media id seen by state(), so "src" still reports it after the controller loses its item;
   * "clear" resets it to empty.
   */
  private String lastSource = "";
  /**
   * Bumped by each connect; callbacks capture their own value and ignore themselves once a newer
   * attempt has started, so a stale future or disconnect cannot overwrite current state.
   */
  private int connectionAttempt;
  private boolean closed;
  /**
   * Set while drain's loop is on the stack, so a nested drain call returns instead of processing
   * the queue a second time.
   */
  private boolean draining;
  private boolean foreground;
  /**
   * Non-null after a failed or lost connection; state() reports it as error code 2, and it
   * triggers a reconnect.
   */
  private String connectionError;

  private final Player.Listener playerListener =
      new Player.Listener() {
        @Override
        public void onEvents(Player player, Player.Events e) {
          // onEvents fires once per batch of changes, so each batch produces one state message.
          emitState();
        }
      };
  private final Runnable tick =
      new Runnable() {
        @Override
        public void run() {
          // Stops rescheduling once closed or in the background; onPause also removes any posted
          // tick.
          if (closed || !foreground) return;
          emitState();
          handler.postDelayed(this, 500);
        }
      };

  public NativeAudioBridge(Activity activity) {
    this.activity = activity;
    connect();
  }

  /**
   * Releasing the previous future before building a new one lets only the latest connection
   * deliver a controller.
   */
  private void connect() {
    int attempt = ++connectionAttempt;
    connectionError = null;
    if (controllerFuture != null) MediaController.releaseFuture(controllerFuture);
    SessionToken token =
        new SessionToken(activity, new ComponentName(activity, PlaybackService.class));
    controllerFuture =
        new MediaController.Builder(activity, token)
            .setListener(
                new MediaController.Listener() {
                  @Override
                  public void onDisconnected(MediaController disconnected) {
                    if (closed || attempt != connectionAttempt) return;
                    controller = null;
                    connectionError = "音频服务连接已断开，请重试。";
                    rejectPending(connectionError);
                    emitState();
                  }
                })
            .buildAsync();
    // Runs on the main executor, so controller, pending and the flags are only touched on the main
    // thread.
    controllerFuture.addListener(
        () -> {
          if (closed || attempt != connectionAttempt) return;
          try {
            controller = controllerFuture.get();
            controller.addListener(playerListener);
            drain();
            emitState();
          } catch (ExecutionException | InterruptedException | RuntimeException error) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            if (error instanceof InterruptedException) Thread.currentThread().interrupt();
            connectionError = "音频服务暂时不可用，请重试。";
            rejectPending("音频服务暂时不可用，请重试。");
            emitState();
          }
        },
        ContextCompat.getMainExecutor(activity));
  }

  public void handle(String message, JavaScriptReplyProxy replyProxy) {
    // WebView may deliver messages on another thread; re-posting to the main looper keeps all
    // state single-threaded.
    if (Looper.myLooper() != Looper.getMainLooper()) { handler.post(() -> handle(message, replyProxy)); return; }
    if (closed) return;
    // The latest proxy becomes the target for unsolicited state events.
    this.events = replyProxy;
    JSONObject command;
    Object id;
    try {
      // Null or over-long messages (above 16384 chars) get the same reply as malformed JSON, with
      // a null id.
      if (message == null || message.length() > 16_384) throw new JSONException("Invalid message");
      command = new JSONObject(message);
      id = command.opt("id");
      // The id must be a string or number so the page can match the reply; for example {"id":true}
      // is rejected.
      if (!(id instanceof String) && !(id instanceof Number))
        throw new JSONException("Missing request id");
    } catch (JSONException error) {
      sendError(replyProxy, null, "无效的播放请求。");
      return;
    }
    try {
      // "listening" and "minimize" are answered at once without the controller, so they work while
      // disconnected.
      if ("listening".equals(command.optString("command"))) {
        send(
            replyProxy,
            new JSONObject()
                .put("id", id)
                .put("ok", true)
                .put("listening", ListeningLog.get(activity).take()));
        return;
      }
      if ("minimize".equals(command.optString("command"))) {
        activity.moveTaskToBack(true);
        send(replyProxy, new JSONObject().put("id", id).put("ok", true));
        return;
      }
      // After a failure, the new command is queued and runs when the fresh controller arrives.
      if (connectionError != null) connect();
      if (pending.size() >= 64) {
        sendError(replyProxy, id, "播放请求过多，请稍后重试。");
        return;
      }
      pending.addLast(new PendingCommand(command, replyProxy));
      drain();
    } catch (JSONException ignored) {
    }
  }

  /**
   * Executes queued commands in order while a controller exists. Success replies with the full
   * state plus id and ok:true; an expected exception replies with its message. If the controller
   * goes away mid-loop, the remaining commands stay queued.
   */
  private void drain() {
    if (closed || controller == null || draining) return;
    draining = true;
    try {
      while (!pending.isEmpty() && !closed && controller != null) {
        PendingCommand pendingCommand = pending.removeFirst();
        try {
          execute(pendingCommand.message);
          JSONObject state = state();
          state.put("id", pendingCommand.message.opt("id"));
          state.put("ok", true);
          send(pendingCommand.reply, state);
        } catch (IllegalArgumentException | IllegalStateException | JSONException error) {
          sendError(
              pendingCommand.reply,
              pendingCommand.message.opt("id"),
              error.getMessage() == null ? "播放请求失败。" : error.getMessage());
        }
      }
    } finally {
      draining = false;
    }
  }

  private void execute(JSONObject command) throws JSONException {
    switch (command.optString("command")) {
      case "load":
        String source = command.optString("src", "");
        if (!PlaybackService.isAllowedSource(source))
          throw new IllegalArgumentException("不支持这个音频地址。");
        // Position is in seconds, capped at 604800 (seven days); rate must be within 0.5 to 3.
        double position = number(command, "position", 0, 0, 604_800);
        float rate = (float) number(command, "rate", 1, 0.5, 3);
        String title = command.optString("title", "通勤播客");
        if (title.length() > 500) title = title.substring(0, 500);
        MediaItem currentItem = controller.getCurrentMediaItem();
        // The item is only replaced when src differs from the current mediaId. Reloading the same
        // src keeps the current position and speed, and ignores the given position, rate and
        // title.
        if (currentItem == null || !source.equals(currentItem.mediaId)) {
          controller.pause();
          controller.setMediaItem(
              PlaybackService.mediaItem(source, title), Math.round(position * 1000D));
          controller.setPlaybackSpeed(rate);
          controller.prepare();
        }
        break;
      case "play":
        if (controller.getCurrentMediaItem() == null)
          throw new IllegalStateException("请先选择节目。");
        // An ended item is rewound so play restarts it; an idle or errored player must be prepared
        // again before it can play.
        if (controller.getPlaybackState() == Player.STATE_ENDED) controller.seekTo(0);
        if (controller.getPlaybackState() == Player.STATE_IDLE
            || controller.getPlayerError() != null) controller.prepare();
        controller.play();
        break;
      case "pause":
        controller.pause();
        break;
      case "seek":
        // Clamps to a known duration: a target of 5000 s against a 3600000 ms duration seeks to
        // 3600000. With an unknown duration, the target is used as is.
        long target = Math.round(number(command, "position", 0, 0, 604_800) * 1000D);
        long duration = controller.getDuration();
        controller.seekTo(
            duration > 0 && duration != C.TIME_UNSET ? Math.min(target, duration) : target);
        break;
      case "rate":
        controller.setPlaybackSpeed((float) number(command, "rate", 1, 0.5, 3));
        break;
      case "clear":
        controller.pause();
        controller.stop();
        controller.clearMediaItems();
        lastSource = "";
        break;
      case "minimize":
        activity.moveTaskToBack(true);
        break;
      case "state":
        break;
      default:
        throw new IllegalArgumentException("不支持这个播放操作。");
    }
  }

  /**
   * An absent key yields the fallback. A non-Number value, including a numeric string like "1.5",
   * throws. NaN, infinity or out-of-range values also throw; for example rate 4 fails against max
   * 3.
   */
  private static double number(JSONObject object, String name, double fallback, double min, double max) {
    if (!object.has(name)) return fallback;
    Object value = object.opt(name);
    if (!(value instanceof Number)) throw new IllegalArgumentException("播放参数无效。");
    double number = ((Number) value).doubleValue();
    if (Double.isFinite(number) && number >= min && number <= max) return number;
    throw new IllegalArgumentException("播放参数超出范围。");
  }

  /**
   * Builds the snapshot sent with every reply and event. Each field falls back to idle values when
   * there is no controller, and times are in seconds.
   */
  private JSONObject state() throws JSONException {
    JSONObject state = new JSONObject();
    MediaItem item = controller == null ? null : controller.getCurrentMediaItem();
    int playback = controller == null ? Player.STATE_IDLE : controller.getPlaybackState();
    long duration = controller == null ? 0 : controller.getDuration();
    if (item != null) lastSource = item.mediaId;
    state.put("src", lastSource);
    state.put("currentTime", controller == null ? 0 : Math.max(0, controller.getCurrentPosition()) / 1000D);
    state.put("duration", duration > 0 && duration != C.TIME_UNSET ? duration / 1000D : 0);
    // Reported as paused when not set to play, ended, or when playback is suppressed even though
    // playWhenReady is true.
    state.put(
        "paused",
        controller == null
            || !controller.getPlayWhenReady()
            || playback == Player.STATE_ENDED
            || controller.getPlaybackSuppressionReason()
                != Player.PLAYBACK_SUPPRESSION_REASON_NONE);
    state.put("ended", playback == Player.STATE_ENDED);
    // 0 with no item or an idle player, 1 when buffering with unknown duration, 2 when buffering
    // with a known one, 4 otherwise.
    state.put(
        "readyState",
        item == null || playback == Player.STATE_IDLE
            ? 0
            : playback == Player.STATE_BUFFERING
                ? duration > 0 ? 2 : 1
                : 4);
    state.put("playbackRate", controller == null ? 1 : controller.getPlaybackParameters().speed);
    PlaybackException error = controller == null ? null : controller.getPlayerError();
    // A connection error takes priority. Otherwise, player error codes below 3000 map to code 2
    // with a network message, and higher codes map to 4.
    if (connectionError != null) {
      state.put("error", new JSONObject().put("code", 2).put("message", connectionError));
    } else if (error != null) {
      int code = error.errorCode < 3000 ? 2 : 4;
      state.put(
          "error",
          new JSONObject()
              .put("code", code)
              .put(
                  "message",
                  code == 2 ? "音频连接中断，请检查网络后重试。" : "这段音频暂时无法播放，请重试。"));
    } else {
      state.put("error", JSONObject.NULL);
    }
    return state;
  }

  /**
   * Does nothing until handle has stored a proxy.
   */
  private void emitState() {
    if (closed || events == null) return;
    try {
      JSONObject state = state();
      state.put("event", "state");
      send(events, state);
    } catch (JSONException ignored) {
    }
  }

  /**
   * Empties the queue, sending each command an error that carries its own id.
   */
  private void rejectPending(String message) {
    while (!pending.isEmpty()) {
      PendingCommand command = pending.removeFirst();
      sendError(command.reply, command.message.opt("id"), message);
    }
  }

  /**
   * Even failures carry a state snapshot, so the page can resync; here "error" is a plain string
   * rather than the object state() puts there.
   */
  private void sendError(JavaScriptReplyProxy replyProxy, Object id, String message) {
    try {
      JSONObject state = state();
      state.put("id", id == null ? JSONObject.NULL : id).put("ok", false).put("error", message);
      send(replyProxy, state);
    } catch (JSONException ignored) {
    }
  }

  private void send(JavaScriptReplyProxy replyProxy, JSONObject payload) {
    if (closed) return;
    try {
      replyProxy.postMessage(payload.toString());
    } catch (IllegalStateException ignored) {
      // A dead proxy is dropped as the event target, so state events stop until handle supplies a
      // new one.
      if (events == replyProxy) events = null;
    }
  }

  /**
   * Removing the tick before posting it keeps a single 500 ms loop running; an immediate emit
   * refreshes the page on return.
   */
  public void onResume() {
    if (closed) return;
    foreground = true;
    if (connectionError != null) connect();
    handler.removeCallbacks(tick);
    emitState();
    handler.postDelayed(tick, 500);
  }

  public void onPause() {
    foreground = false;
    handler.removeCallbacks(tick);
  }

  /**
   * Afterwards handle, onResume and every send return early; releasing the future also releases
   * its controller.
   */
  @Override
  public void close() {
    if (closed) return;
    closed = true;
    events = null;
    pending.clear();
    handler.removeCallbacksAndMessages(null);
    if (controller != null) controller.removeListener(playerListener);
    if (controllerFuture != null) MediaController.releaseFuture(controllerFuture);
    controller = null;
  }

  /**
   * Pairs a parsed command with the proxy that must receive its reply.
   */
  private static final class PendingCommand {
    final JSONObject message;
    final JavaScriptReplyProxy reply;

    PendingCommand(JSONObject message, JavaScriptReplyProxy reply) {
      this.message = message;
      this.reply = reply;
    }
  }
}
