/*
 * Starts the app through PageDriver and checks what MainActivity does on its own: it loads the
 * app's origin, its three bridges answer only that origin, and links, load errors and a device
 * with no apps are handled as the user would see them.
 */
package com.pelreza.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Rule public final PageDriver page = new PageDriver();

  @Test
  public void loadsTheAppAndJoinsTheBridgesForItsOriginOnly() throws Throwable {
    assertTrue(page.out.contains("load https://app.example"));
    for (String bridge : new String[] {"nativeAudio", "nativeShare", "nativeUpdate"}) {
      // A post from another origin finds no listener, so post returns false.
      assertFalse(SupportLibReflectionUtil.post(
          page.webView(), bridge, "https://evil.example", "{\"id\":\"x\",\"command\":\"state\"}"));
      page.out.clear();
      page.step(bridge + " {\"id\":\"x\",\"command\":\"state\"}");
      // out[0] is the step's "> " echo; out[1] must be the bridge's reply.
      assertTrue(page.out.get(1), page.out.get(1).startsWith(bridge + " {"));
    }
  }

  @Test
  public void linksAndLoadErrors() throws Throwable {
    // Same host stays in the WebView; the next link goes to another host and starts a VIEW
    // activity.
    page.step("link https://app.example/episodes");
    page.step("link https://example.org/about");
    page.step("load-error");
    // The dialog's button reloads the page that was showing.
    page.step("press 重试");
    // Once nothing can open an intent, the next outside link ends in a toast instead of an
    // activity.
    page.step("no-apps");
    page.step("link https://example.org/help");
    assertEquals(
        java.util.List.of(
            "load https://app.example/episodes",
            "activity android.intent.action.VIEW https://example.org/about",
            "dialog 页面加载失败 | 请检查网络连接后重试。 | [重试]",
            "reload https://app.example/episodes",
            "toast 没有可以打开这个链接的应用。"),
        page.out.stream()
            .filter(line -> line.matches("(load|activity|dialog|reload|toast) .*"))
            .skip(1)
            .toList());
  }
}
