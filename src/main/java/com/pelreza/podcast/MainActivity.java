/*
 * Hosts the web app in one WebView and joins three native bridges to it as web-message listeners
 * that only the app's origin can reach. onCreate sets up navigation and error handling, adds the
 * listeners when the WebView supports web messages, and only then loads the origin. Without that
 * support no listener is added, and a dialog offers the store page of the WebView provider
 * instead. Resume and pause go to the audio and update bridges, destroy closes all three, and the
 * WebView is destroyed after them.
 */
package com.pelreza.podcast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Set;

/** Shows the web app and joins the native bridges to it. */
public final class MainActivity extends Activity {
  private WebView webView;
  private NativeAudioBridge audio;
  private NativeShareBridge share;
  private NativeUpdateBridge updates;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    webView = new WebView(this);
    // The page's script is what posts to the bridges, so it has to be able to run.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(
        new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Links on the app's own host stay in the WebView; others go to the browser.
            if (SharePolicy.HOST.equals(request.getUrl().getHost())) return false;
            open(request.getUrl());
            return true;
          }

          @Override
          public void onReceivedError(
              WebView view, WebResourceRequest request, WebResourceError error) {
            // Failed sub-resources are ignored; only a failed page load asks the user to retry,
            // and retry reloads the view's current URL.
            if (request.isForMainFrame()) {
              prompt(
                  R.string.webview_load_title,
                  R.string.webview_load_message,
                  R.string.webview_retry_action,
                  view::reload);
            }
          }
        });
    setContentView(webView);
    // The bridges are built on both branches, so the lifecycle callbacks can call them without
    // null checks even when no listener was added.
    audio = new NativeAudioBridge(this);
    share = new NativeShareBridge(this);
    updates = new NativeUpdateBridge(this);
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      // One origin set guards every bridge, so a post from any other origin finds no listener;
      // each reply goes back through the proxy passed in with its message.
      Set<String> origins = Set.of(SharePolicy.ORIGIN);
      WebViewCompat.addWebMessageListener(
          webView, "nativeAudio", origins, (view, message, origin, mainFrame, reply) ->
              audio.handle(message.getData(), reply));
      WebViewCompat.addWebMessageListener(
          webView, "nativeShare", origins, (view, message, origin, mainFrame, reply) ->
              share.handle(message.getData(), reply));
      WebViewCompat.addWebMessageListener(
          webView, "nativeUpdate", origins, (view, message, origin, mainFrame, reply) ->
              updates.handle(message.getData(), reply));
    } else {
      PackageInfo provider = WebViewCompat.getCurrentWebViewPackage(this);
      String packageName = provider == null ? "com.google.android.webview" : provider.packageName;
      prompt(
          R.string.webview_update_title,
          R.string.webview_update_message,
          R.string.webview_update_action,
          () -> open(Uri.parse("market://details?id=" + packageName)));
    }
    // The listeners are added before the first load so the bridge objects are there when the page
    // starts.
    webView.loadUrl(SharePolicy.ORIGIN);
  }

  private void prompt(int title, int message, int action, Runnable onAction) {
    new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(action, (dialog, which) -> onAction.run())
        .show();
  }

  /**
   * When no app can handle the intent, the exception becomes a short toast instead of ending the
   * activity.
   */
  private void open(Uri uri) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    } catch (ActivityNotFoundException error) {
      Toast.makeText(this, R.string.browser_unavailable, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    audio.onResume();
    updates.onResume();
  }

  @Override
  protected void onPause() {
    audio.onPause();
    updates.onPause();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    audio.close();
    share.close();
    updates.close();
    webView.destroy();
    super.onDestroy();
  }
}
