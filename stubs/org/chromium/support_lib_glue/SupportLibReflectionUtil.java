package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView (Chromium) and the glue that androidx.webkit loads from it, since no
 * WebView runs under Robolectric. As the WebView's shadow it hands androidx this class through
 * getWebViewClassLoader(); as the glue it answers only what androidx calls: the supported features,
 * web-message listeners, messages and reply proxies. PageDriver plays the page through post(); what
 * the page receives, and each URL the WebView loads, goes to the page log.
 */
@Implements(WebView.class)
public class SupportLibReflectionUtil extends ShadowWebView {
  /** Set to true, the WebView has no web-message support, like an outdated one. */
  private static final String LEGACY = "webview.legacy";
  /** What the page sees, in order. */
  public static final List<String> page = Collections.synchronizedList(new ArrayList<>());
  private static final Map<WebView, Map<String, Listener>> listeners = new HashMap<>();

  @RealObject private WebView webView;

  @Implementation
  protected static ClassLoader getWebViewClassLoader() {
    return SupportLibReflectionUtil.class.getClassLoader();
  }

  @Implementation
  @Override
  protected void loadUrl(String url) {
    super.loadUrl(url);
    page.add("load " + url);
  }

  @Implementation
  @Override
  protected void reload() {
    super.reload();
    page.add("reload " + getLastLoadedUrl());
  }

  @Implementation
  @Override
  protected void destroy() {
    super.destroy();
    listeners.remove(webView);
  }

  /** Called by androidx.webkit through reflection. */
  public static InvocationHandler createWebViewProviderFactory() {
    return (proxy, method, args) ->
        switch (method.getName()) {
          case "getSupportedFeatures" -> Boolean.getBoolean(LEGACY)
              ? new String[0]
              : new String[] {"WEB_MESSAGE_LISTENER"};
          case "createWebView" -> provider((WebView) args[0]);
          default -> throw new UnsupportedOperationException(method.getName());
        };
  }

  private static InvocationHandler provider(WebView view) {
    return (proxy, method, args) -> {
      Map<String, Listener> named = listeners.computeIfAbsent(view, key -> new HashMap<>());
      switch (method.getName()) {
        case "addWebMessageListener" -> named.put((String) args[0],
            new Listener((String) args[0], (String[]) args[1], (InvocationHandler) args[2]));
        case "removeWebMessageListener" -> named.remove((String) args[0]);
        default -> throw new UnsupportedOperationException(method.getName());
      }
      return null;
    };
  }

  /**
   * The page at origin posts data to the listener registered under name; as in the WebView, only a
   * listener whose rules allow that origin gets it. Returns whether one did.
   */
  public static boolean post(WebView view, String name, String origin, String data)
      throws Throwable {
    Listener listener = listeners.getOrDefault(view, Map.of()).get(name);
    if (listener == null || !List.of(listener.rules).contains(origin)) return false;
    InvocationHandler message = (proxy, method, args) ->
        switch (method.getName()) {
          case "getData" -> data;
          case "getPorts" -> new InvocationHandler[0];
          default -> throw new UnsupportedOperationException(method.getName());
        };
    listener.handler.invoke(
        null,
        WebMessageListenerBoundaryInterface.class.getMethod(
            "onPostMessage", WebView.class, InvocationHandler.class, Uri.class, boolean.class,
            InvocationHandler.class),
        new Object[] {view, message, Uri.parse(origin), true, listener.reply});
    return true;
  }

  /** A listener and its reply proxy, which like the WebView's stays the same for every message. */
  private static final class Listener {
    final String[] rules;
    final InvocationHandler handler;
    final InvocationHandler reply;
    private Object peer;

    Listener(String name, String[] rules, InvocationHandler handler) {
      this.rules = rules;
      this.handler = handler;
      reply = (proxy, method, args) -> {
        switch (method.getName()) {
          case "getOrCreatePeer" -> {
            if (peer == null) peer = ((Callable<?>) args[0]).call();
            return peer;
          }
          case "postMessage" -> page.add(name + " " + args[0]);
          default -> throw new UnsupportedOperationException(method.getName());
        }
        return null;
      };
    }
  }
}
