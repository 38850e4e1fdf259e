/*
 * Drives PlaybackService from the page through the nativeAudio bridge, using PageDriver's
 * simulated clock. send posts a command with a fresh numeric id and waits for the reply line
 * carrying that id; playFor and the listening loops poll state in simulated half-second steps,
 * because the player runs on its own threads. The tests cover playback state and the Wi-Fi lock,
 * the error replies for bad commands, what survives a restart, and the listening log.
 */
package com.pelreza.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Playback from the page, in the background across a restart, and the listening log. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  private static final String EPISODE = "https://app.example/media/episode.wav?v=7";
  private static final String STATE = "\"command\":\"state\"";
  @Rule public final PageDriver page = new PageDriver();

  private JSONObject send(String command) throws Throwable {
    // Each step prints at least its echo line, so out's size grows with every send and gives a new
    // id.
    String id = "\"id\":" + page.out.size();
    page.step("nativeAudio {" + id + "," + command + "}");
    // The trailing comma keeps id 1 from matching id 12; await skips the "> " echo of the command
    // itself.
    String reply = page.await(id + ",", 10_000);
    // Reply lines start with the bridge name, so the JSON begins at the first brace.
    return new JSONObject(reply.substring(reply.indexOf('{')));
  }

  private void play(String rest) throws Throwable {
    send("\"command\":\"load\",\"src\":\"" + EPISODE + "\"" + rest);
    send("\"command\":\"play\"");
    // Play returns before playback starts, so this waits for a line that reports readyState 4.
    page.await("\"readyState\":4", 60_000);
  }

  /** Lets time pass until the position has moved on by seconds, and returns the state then. */
  private JSONObject playFor(double seconds) throws Throwable {
    // At most 120 polls of 500 ms, a minute of simulated time, before giving up.
    double from = send(STATE).getDouble("currentTime");
    for (int i = 0; i < 120; i++) {
      page.step("wait 500");
      JSONObject state = send(STATE);
      if (state.getDouble("currentTime") >= from + seconds) return state;
    }
    throw new AssertionError("Playback did not go on");
  }

  private JSONObject listening() throws Throwable {
    return send("\"command\":\"listening\"").getJSONObject("listening");
  }

  @Test
  public void playsFromThePage() throws Throwable {
    play(",\"position\":1");
    JSONObject later = playFor(1);
    assertEquals(EPISODE, later.getString("src"));
    assertEquals(20, later.getDouble("duration"), 0.1);
    // Streaming holds the Wi-Fi radio awake while it plays, and pausing lets it go.
    WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
    // Whatever locks the shadow counts while playing, pausing must release exactly one; the
    // release can come later, so the loop polls for up to 50 steps of 100 ms.
    int playing = shadowOf(wifi).getActiveLockCount();
    assertTrue(send("\"command\":\"pause\"").getBoolean("paused"));
    for (int i = 0; i < 50 && shadowOf(wifi).getActiveLockCount() == playing; i++) {
      page.step("wait 100");
    }
    assertEquals(playing - 1, shadowOf(wifi).getActiveLockCount());
  }

  @Test
  public void refusesBadCommandsAndReportsMissingMedia() throws Throwable {
    // One message has no id and the other carries a 16 KiB field; both are refused with a null id.
    for (String message : new String[] {
        "{\"command\":\"state\"}", "{\"id\":0,\"x\":\"" + "a".repeat(16_384) + "\"}"}) {
      page.out.clear();
      page.step("nativeAudio " + message);
      assertTrue(page.await("\"id\":null", 5_000).contains("\"error\":\"无效的播放请求。\""));
    }
    assertEquals("不支持这个音频地址。", send(
        "\"command\":\"load\",\"src\":\"https://app.example/other/episode.wav\"").get("error"));
    assertEquals("播放参数超出范围。", send("\"command\":\"rate\",\"rate\":4").get("error"));
    assertEquals("播放参数无效。", send("\"command\":\"seek\",\"position\":\"10\"").get("error"));
    assertEquals("不支持这个播放操作。", send("\"command\":\"jump\"").get("error"));
    assertEquals("请先选择节目。", send("\"command\":\"play\"").get("error"));
    // The host is allowed but the file is absent, so the failure arrives later as a player error
    // event rather than as the reply.
    send("\"command\":\"load\",\"src\":\"https://mirror-one.example/media/missing.wav\"");
    send("\"command\":\"play\"");
    page.await("\"error\":{\"code\":2", 30_000);
  }

  @Test
  public void restoresWhatPlayedAfterARestart() throws Throwable {
    // Loaded but never played; the restart must still restore the source, position and rate.
    send("\"command\":\"load\",\"src\":\"" + EPISODE + "\",\"position\":3,\"rate\":1.5");
    page.step("restart");
    JSONObject restored = send(STATE);
    assertEquals(EPISODE, restored.getString("src"));
    assertEquals(3, restored.getDouble("currentTime"), 0.001);
    assertEquals(1.5, restored.getDouble("playbackRate"), 0.001);
  }

  @Test
  public void logsWhatWasListenedTo() throws Throwable {
    play("");
    JSONObject taken = listening();
    // Polls for up to a minute of simulated time until a range for the episode is handed out.
    for (int i = 0; i < 120 && !taken.has(EPISODE); i++) {
      page.step("wait 500");
      taken = listening();
    }
    JSONArray range = taken.getJSONArray(EPISODE).getJSONArray(0);
    assertTrue(range.toString(), range.getDouble(1) > range.getDouble(0));
    // A take empties the log, so asking again at once returns nothing.
    assertEquals(0, listening().length());
    playFor(2);
    // Ranges played before the restart are still handed out after it.
    page.step("wait 1500");
    page.step("restart");
    assertTrue(listening().has(EPISODE));
  }
}
