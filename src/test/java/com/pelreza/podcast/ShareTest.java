/*
 * Sends three share requests through the nativeShare bridge and checks the replies the page gets
 * and the chooser intent started, keeping only those lines.
 */
package com.pelreza.podcast;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
  @Rule public final PageDriver page = new PageDriver();

  @Test
  public void sharesOnlyTheAppsEpisodeLinks() throws Throwable {
    // Port 443 is dropped from the shared link, and the title's newline, tab and outer spaces are
    // collapsed into single spaces for the subject.
    page.step("nativeShare {\"id\":\"s1\",\"command\":\"share\","
        + "\"url\":\"https://app.example:443/s/abcdefghij-klmnopq_rst\","
        + "\"title\":\" 第 12 期\\n\\t通勤 \"}");
    // The host only begins with the app's host, so the link is refused and no chooser starts.
    page.step("nativeShare {\"id\":\"s2\",\"command\":\"share\","
        + "\"url\":\"https://app.example.evil/s/abcdefghij-klmnopq_rst\"}");
    // This request with a numeric id produces neither a reply nor a chooser among the filtered
    // lines.
    page.step("nativeShare {\"id\":3,\"command\":\"share\","
        + "\"url\":\"https://app.example/s/abcdefghij-klmnopq_rst\"}");
    assertEquals(
        java.util.List.of(
            "nativeShare {\"id\":\"s1\",\"ok\":true,\"event\":\"share\"}",
            "activity android.intent.action.CHOOSER [android.intent.action.SEND type=text/plain"
                + " text=https://app.example/s/abcdefghij-klmnopq_rst subject=第 12 期 通勤]",
            "nativeShare {\"id\":\"s2\",\"ok\":false,\"error\":\"只能分享本应用的节目链接。\"}"),
        page.out.stream().filter(line -> line.matches("(nativeShare|activity) .*")).toList());
  }
}
