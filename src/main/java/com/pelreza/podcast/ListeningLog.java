/*
 * Keeps a per-process record of which stretches of each edition have been played, and persists it
 * to private preferences as JSON: an object whose keys are edition keys and whose values are
 * arrays of [start, end] second pairs. Playback samples go through observe to a shared
 * ListeningRanges and are written back whenever a range closes. take hands the accumulated ranges
 * to the caller and saves whatever remains.
 */
package com.pelreza.podcast;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ListeningLog {
  private static final String PREFS = "native_listening";
  private static ListeningLog instance;

  private final SharedPreferences saved;
  private final ListeningRanges ranges = new ListeningRanges();

  private ListeningLog(Context context) {
    saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    try {
      JSONObject root = new JSONObject(saved.getString("ranges", "{}"));
      Iterator<String> keys = root.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        JSONArray arr = root.optJSONArray(key);
        // Skips stored keys that editionKey rejects. A pair with a missing number reads as -1,
        // which add discards because start is below zero.
        if (ListeningRanges.editionKey(key) == null || arr == null) continue;
        for (int i = 0; i < arr.length(); i++) {
          JSONArray pair = arr.optJSONArray(i);
          if (pair != null && pair.length() == 2) {
            ranges.add(key, pair.optDouble(0, -1), pair.optDouble(1, -1));
          }
        }
      }
    } catch (JSONException ignored) {
    }
  }

  static ListeningLog get(Context context) {
    if (instance == null) {
      // Holds the application context, so the single instance does not keep an activity alive.
      instance = new ListeningLog(context.getApplicationContext());
    }
    return instance;
  }

  void observe(String source, double position, boolean playing, float rate) {
    String key = source == null ? null : ListeningRanges.editionKey(source);
    if (ranges.observe(key, position, playing, rate)) {
      save();
    }
  }

  /**
   * Writes the snapshot, which includes the still-open range. apply commits asynchronously.
   */
  void save() {
    JSONObject root = json(ranges.snapshot());
    saved.edit().putString("ranges", root.toString()).apply();
  }

  JSONObject take() {
    JSONObject root = json(ranges.take());
    // Persists what is left after the hand-out, so ranges already returned are not loaded again on
    // the next start.
    save();
    return root;
  }

  private static JSONObject json(Map<String, List<double[]>> snapshot) {
    JSONObject root = new JSONObject();
    try {
      for (Map.Entry<String, List<double[]>> entry : snapshot.entrySet()) {
        JSONArray arr = new JSONArray();
        for (double[] r : entry.getValue()) {
          arr.put(new JSONArray().put(r[0]).put(r[1]));
        }
        root.put(entry.getKey(), arr);
      }
    } catch (JSONException ignored) {
    }
    return root;
  }
}
