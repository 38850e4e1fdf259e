/*
 * Turns a stream of playback position samples into merged played ranges for each edition.
 * Consecutive playing samples on the same edition that move forward by a small step extend one
 * open range. Any other sample closes that range into the closed map, where ranges are merged and
 * the number of editions is capped. editionKey reduces a source URL to https, host, path and its v
 * parameter, so different URLs for the same edition share ranges.
 */
package com.pelreza.podcast;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ListeningRanges {
  static final double MAX_STEP_SECONDS = 3.0;
  static final double JOIN_GAP_SECONDS = 1.0;
  static final int MAX_RANGES = 200;
  static final int MAX_EDITIONS = 20;

  private final LinkedHashMap<String, List<double[]>> closed = new LinkedHashMap<>();
  private String lastKey;
  private String openKey;
  private double last = -1;
  private double openStart = -1;
  private double openEnd = -1;

  static String editionKey(String source) {
    if (!PlaybackService.isAllowedSource(source)) return null;
    try {
      URI uri = new URI(source);
      String edition = null;
      if (uri.getRawQuery() != null) {
        for (String part : uri.getRawQuery().split("&")) {
          // The last non-empty v parameter wins, taken raw and undecoded. For a=1&v=7&v=9 the
          // edition is 9.
          if (part.startsWith("v=") && part.length() > 2) edition = part.substring(2);
        }
      }
      if (edition == null) return null;
      // Other query parameters and any fragment are dropped, and the scheme is always written as
      // https.
      return "https://" + uri.getHost() + uri.getRawPath() + "?v=" + edition;
    } catch (URISyntaxException | IllegalArgumentException ignored) {
      return null;
    }
  }

  // A sample extends the open range only if it follows the previous one on the same
  // edition by a small forward step (scaled by playback speed); otherwise the open range is closed.
  boolean observe(String key, double position, boolean playing, float speed) {
    // The step limit is 3 s times the speed, never less than 3 s. At speed 2, going from 10 to 15
    // continues the range, but going from 10 to 17 does not.
    boolean contiguous = playing && key != null && key.equals(lastKey)
        && last >= 0 && position > last
        && position - last <= Math.max(1f, speed) * MAX_STEP_SECONDS;
    boolean changed = false;
    if (contiguous) {
      if (openStart < 0 || !key.equals(openKey)) {
        changed = close();
        openKey = key;
        // A new range starts at the previous sample, so the first step counts as played.
        openStart = last;
      }
      openEnd = position;
    } else {
      changed = close();
    }
    // Paused samples or samples with no key clear the anchor, so the next sample can never be
    // contiguous.
    lastKey = playing ? key : null;
    last = playing && key != null ? position : -1;
    return changed;
  }

  boolean close() {
    // Reports true only when a non-empty range was actually stored.
    boolean changed = openKey != null && openStart >= 0 && openEnd > openStart;
    if (changed) add(openKey, openStart, openEnd);
    openKey = null;
    openStart = -1;
    openEnd = -1;
    return changed;
  }

  void add(String key, double start, double end) {
    if (key == null || !(end > start) || start < 0) return;
    // Removing and re-inserting the key moves it to the end of the insertion order. The trimming
    // loop below then evicts the oldest edition until at most 20 are left.
    List<double[]> ranges = closed.remove(key);
    if (ranges == null) ranges = new ArrayList<>();
    ranges.add(new double[] { start, end });
    closed.put(key, merge(ranges));
    Iterator<String> keys = closed.keySet().iterator();
    while (closed.size() > MAX_EDITIONS && keys.hasNext()) {
      keys.next();
      keys.remove();
    }
  }

  Map<String, List<double[]>> take() {
    // Hands out the open part too. The sample anchor (last, lastKey) is kept, so tracking
    // continues.
    if (openKey != null && openStart >= 0 && openEnd > openStart) {
      add(openKey, openStart, openEnd);
      // Keep the range open but start after what was just handed out.
      openStart = openEnd;
    }
    // After clearing, the returned lists are owned only by the caller.
    Map<String, List<double[]>> out = new LinkedHashMap<>(closed);
    closed.clear();
    return out;
  }

  Map<String, List<double[]>> snapshot() {
    Map<String, List<double[]>> out = new LinkedHashMap<>();
    for (Map.Entry<String, List<double[]>> e : closed.entrySet()) {
      out.put(e.getKey(), merge(e.getValue()));
    }
    // Leaves state unchanged. The open range is merged into a copy of the closed list.
    if (openKey != null && openStart >= 0 && openEnd > openStart) {
      List<double[]> ranges = new ArrayList<>(out.getOrDefault(openKey, Collections.emptyList()));
      ranges.add(new double[] { openStart, openEnd });
      out.put(openKey, merge(ranges));
    }
    return out;
  }

  static List<double[]> merge(List<double[]> ranges) {
    List<double[]> sorted = new ArrayList<>(ranges);
    sorted.sort((a, b) -> Double.compare(a[0], b[0]));
    List<double[]> out = new ArrayList<>();
    for (double[] r : sorted) {
      double[] prev = out.isEmpty() ? null : out.get(out.size() - 1);
      // Ranges whose gap is 1 s or less are joined. [0,5] and [5.8,9] become [0,9], while [0,5]
      // and [6.5,8] stay separate.
      if (prev != null && r[0] <= prev[1] + JOIN_GAP_SECONDS) {
        prev[1] = Math.max(prev[1], r[1]);
      } else {
        // Copies each range, so widening prev never changes the caller's arrays.
        out.add(new double[] { r[0], r[1] });
      }
    }
    // Keeps the 200 ranges that start latest and drops the earliest.
    if (out.size() > MAX_RANGES) return new ArrayList<>(out.subList(out.size() - MAX_RANGES, out.size()));
    return out;
  }
}
