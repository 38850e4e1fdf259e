/*
 * Handles "share" messages from a web page by opening the system share chooser for a link that
 * SharePolicy accepts, then replying with the request id and ok or an error. Messages that are too
 * long, lack a string id, or arrive after close are dropped with no reply at all.
 */
package com.pelreza.podcast;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.webkit.JavaScriptReplyProxy;

import org.json.JSONObject;

final class NativeShareBridge {
  private final Activity activity;
  private boolean closed;

  NativeShareBridge(Activity activity) {
    this.activity = activity;
  }

  void handle(String message, JavaScriptReplyProxy replyProxy) {
    if (closed || message == null || message.length() > 4_096) return;
    Object id = null;
    try {
      JSONObject command = new JSONObject(message);
      id = command.opt("id");
      // Without a string id of up to 64 chars, the reply could not be matched, so none is sent.
      if (!(id instanceof String) || ((String) id).length() > 64) return;
      if (!"share".equals(command.optString("command")))
        throw new IllegalArgumentException("不支持这个分享操作。");
      // A null canonical link means SharePolicy rejected the URL.
      String link = SharePolicy.canonicalLink(command.optString("url"));
      if (link == null) throw new IllegalArgumentException("只能分享本应用的节目链接。");
      Intent shareIntent =
          new Intent(Intent.ACTION_SEND)
              .setType("text/plain")
              .putExtra(Intent.EXTRA_TEXT, link);
      String subject = SharePolicy.subject(command.optString("title"));
      // The subject is only attached when SharePolicy returns a non-empty one.
      if (!subject.isEmpty()) shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
      activity.startActivity(Intent.createChooser(shareIntent, null));
      replyProxy.postMessage(new JSONObject().put("id", id).put("ok", true).put("event", "share").toString());
    } catch (ActivityNotFoundException error) {
      fail(replyProxy, id, "没有可以接收分享的应用。");
    } catch (IllegalArgumentException error) {
      fail(replyProxy, id, error.getMessage());
    } catch (Exception error) {
      fail(replyProxy, id, "暂时无法打开分享面板，请复制链接。");
    }
  }

  /**
   * Errors while replying are swallowed, because there is no further channel to report them.
   */
  private static void fail(JavaScriptReplyProxy replyProxy, Object id, String message) {
    try {
      replyProxy.postMessage(
          new JSONObject().put("id", id).put("ok", false).put("error", message).toString());
    } catch (Exception ignored) {
    }
  }

  /**
   * After this, handle ignores all messages.
   */
  void close() {
    closed = true;
  }
}
