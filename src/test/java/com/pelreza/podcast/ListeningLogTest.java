/*
 * Checks that a freshly built ListeningLog reads its ranges back from saved preferences and keeps
 * only what is still valid. Taking them also saves the emptied log, so a second restart has
 * nothing to hand out.
 */
package com.pelreza.podcast;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ListeningLogTest {
  private static final String KEY = "https://app.example/media/a.mp3?v=2";

  /** The log as a new process reads it from what the last one saved. */
  private static ListeningLog restart() {
    // Clearing the cached instance makes get build a new log from preferences, as a new process
    // would.
    ReflectionHelpers.setStaticField(ListeningLog.class, "instance", null);
    return ListeningLog.get(RuntimeEnvironment.getApplication());
  }

  @Test
  public void restoresSavedRangesButNotTakenOnesOrStaleKeys() throws Exception {
    RuntimeEnvironment.getApplication()
        .getSharedPreferences("native_listening", Context.MODE_PRIVATE).edit()
        .putString("ranges", "{\"" + KEY + "\":[[1,5],[7]],\"" + KEY.replace("?v=2", "")
            + "\":[[1,2]],\"https://other.example/media/a.mp3?v=1\":[[1,2]]}")
        .commit();
    JSONObject taken = restart().take();
    // JSONObject escapes slashes, so the expected key is escaped the same way.
    assertEquals("{\"" + KEY.replace("/", "\\/") + "\":[[1,5]]}", taken.toString());
    assertEquals(0, restart().take().length());
  }
}
