package com.pelreza.podcast;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.core.content.FileProvider;
import androidx.media3.session.MediaSessionService;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the web page for the app, on the device that Robolectric is: the README's start command,
 * `mvn test -Dtest=PageDriver -Dpage=FILE`, and the tests' way in. It starts the update and media
 * server stand-ins (folders -Dupdates and -Dmedia), installs the app signed with the update
 * fixture's key, binds PlaybackService as Android would and starts MainActivity, then plays FILE a
 * line a step:
 * <pre>
 * nativeAudio|nativeShare|nativeUpdate JSON   the page at https://app.example posts JSON
 * wait MS          that much time passes         pause, resume   the app leaves and comes back
 * restart          the app is closed and started again; what it saved stays
 * load-error       the page fails to load        press TEXT      the dialog's button is pressed
 * link URL         the page follows a link       no-apps         nothing can open an intent now
 * allow-installs   the user allows installs from this app
 * </pre>
 * It prints each step, and all the page receives, each URL loaded, started activity, dialog and
 * toast. -Dwebview.legacy=true starts with a WebView without web-message support.
 */
@RunWith(RobolectricTestRunner.class)
public final class PageDriver extends ExternalResource {
  public final List<String> out = new ArrayList<>();
  public StandInServer updates;
  private StandInServer media;
  private ActivityController<MainActivity> activity;
  private ServiceController<PlaybackService> service;
  private Application app;
  private AlertDialog dialog;
  private int toasts;

  @Test
  public void run() throws Throwable {
    start();
    for (String line : Files.readAllLines(Path.of(System.getProperty("page")))) step(line);
    stop();
  }

  /** As a test's rule, the app starts before the test and stops after it. */
  @Override
  protected void before() throws Exception {
    start();
  }

  @Override
  protected void after() {
    stop();
  }

  public void start() throws Exception {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    media = new StandInServer(new File(System.getProperty("media", "stubs/site")));
    media.route("app.example", "mirror-one.example", "mirror-two.example");
    updates = new StandInServer(new File(System.getProperty("updates", "stubs/updates")));
    updates.route(UpdatePolicy.HOST);
    updates.throttleMs = Long.getLong("throttle", 0);
    try (FileInputStream cert = new FileInputStream("stubs/fixture/update-cert.pem")) {
      sign(new Signature(
          CertificateFactory.getInstance("X.509").generateCertificate(cert).getEncoded()));
    }
    open();
  }

  /** The device installed this app signed by signer. */
  public void sign(Signature signer) {
    SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
    ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] {signer});
    shadowOf(app.getPackageManager())
        .getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
  }

  private void open() {
    // A new process starts without the old one's statics.
    ReflectionHelpers.setStaticField(ListeningLog.class, "instance", null);
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    service = Robolectric.buildService(PlaybackService.class).create();
    Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE)
        .setClassName(app, PlaybackService.class.getName());
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        bind, new ComponentName(app, PlaybackService.class), service.get().onBind(bind));
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    flush();
  }

  private void close() {
    activity.pause().stop().destroy();
    service.destroy();
  }

  public void stop() {
    close();
    media.stop();
    updates.stop();
  }

  /** Lets time pass until the page receives a line holding text, and returns that line. */
  public String await(String text, long maxMs) throws Throwable {
    for (long ms = 0; ms <= maxMs; ms += 100) {
      for (String line : out) if (!line.startsWith("> ") && line.contains(text)) return line;
      step("wait 100");
    }
    throw new AssertionError(
        "Not seen in " + maxMs + " ms: " + text + "\n" + String.join("\n", out));
  }

  public WebView webView() {
    return (WebView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
  }

  public void step(String line) throws Throwable {
    String[] words = line.trim().split("\\s+", 2);
    String rest = words.length > 1 ? words[1] : "";
    if (words[0].isEmpty() || words[0].startsWith("#")) return;
    print("> " + line.trim());
    WebViewClient client = shadowOf(webView()).getWebViewClient();
    switch (words[0]) {
      case "nativeAudio", "nativeShare", "nativeUpdate" -> {
        if (!SupportLibReflectionUtil.post(webView(), words[0], SharePolicy.ORIGIN, rest)) {
          print("(no listener)");
        }
      }
      case "wait" -> {
        // The device clock moves in small steps while the player's and downloads' threads run.
        for (long ms = 0; ms < Long.parseLong(rest); ms += 10) {
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
          Thread.sleep(10);
          flush();
        }
      }
      case "pause" -> activity.pause().stop();
      case "resume" -> activity.restart().resume();
      case "restart" -> {
        close();
        open();
      }
      case "load-error" -> client.onReceivedError(
          webView(), request(webView().getUrl()), new WebResourceError() {
            @Override
            public int getErrorCode() {
              return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
              return "net::ERR_NAME_NOT_RESOLVED";
            }
          });
      case "press" -> {
        Button button = dialog == null ? null : dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button == null || !dialog.isShowing() || !button.getText().toString().equals(rest)) {
          throw new IllegalArgumentException("No button " + rest);
        }
        button.performClick();
      }
      case "link" -> {
        if (!client.shouldOverrideUrlLoading(webView(), request(rest))) webView().loadUrl(rest);
      }
      case "no-apps" -> shadowOf(app).checkActivities(true);
      case "allow-installs" -> shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
      default -> throw new IllegalArgumentException("Unknown step: " + line);
    }
    flush();
  }

  private static WebResourceRequest request(String url) {
    return (WebResourceRequest) Proxy.newProxyInstance(
        WebResourceRequest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class},
        (proxy, method, args) -> switch (method.getName()) {
          case "getUrl" -> Uri.parse(url);
          case "getMethod" -> "GET";
          case "getRequestHeaders" -> Map.of();
          default -> "isForMainFrame".equals(method.getName());
        });
  }

  /** Runs what is due on the main thread, then prints what the page and the user now see. */
  public void flush() {
    shadowOf(Looper.getMainLooper()).idle();
    while (!SupportLibReflectionUtil.page.isEmpty()) print(SupportLibReflectionUtil.page.remove(0));
    for (StandInServer server : new StandInServer[] {media, updates}) {
      while (!server.requests.isEmpty()) print("server " + server.requests.remove(0));
    }
    for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
      print("activity " + describe(intent));
    }
    AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
    if (latest != null && latest != dialog && latest.isShowing()) {
      dialog = latest;
      print("dialog " + shadowOf(latest).getTitle() + " | " + shadowOf(latest).getMessage() + " | ["
          + latest.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
    }
    if (ShadowToast.shownToastCount() > toasts) {
      toasts = ShadowToast.shownToastCount();
      print("toast " + ShadowToast.getTextOfLatestToast());
    }
  }

  private static String describe(Intent intent) {
    Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    return intent.getAction()
        + (intent.getData() == null ? "" : " " + intent.getData())
        + (intent.getType() == null ? "" : " type=" + intent.getType())
        + (intent.hasExtra(Intent.EXTRA_TEXT)
            ? " text=" + intent.getStringExtra(Intent.EXTRA_TEXT) : "")
        + (intent.hasExtra(Intent.EXTRA_SUBJECT)
            ? " subject=" + intent.getStringExtra(Intent.EXTRA_SUBJECT) : "")
        + ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 ? " read-grant" : "")
        + (inner == null ? "" : " [" + describe(inner) + "]");
  }

  private void print(String line) {
    out.add(line);
    System.out.println(line);
  }
}
