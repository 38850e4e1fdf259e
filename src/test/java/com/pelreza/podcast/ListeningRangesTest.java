/*
 * Unit tests for ListeningRanges: how a media URL becomes an edition key, how playback samples
 * join into ranges, what take hands out and leaves behind, and how merge and the range and edition
 * caps behave. Every expectation below is traced from the sample positions, rates and playing
 * flags passed to observe and add.
 */
package com.pelreza.podcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ListeningRangesTest {
  private static final String KEY = "https://app.example/media/a.mp3?v=2";

  @Test
  public void editionKeyKeepsTheLastVersionOfAnAllowedSource() {
    // The other query parameters are dropped and the empty trailing v= is ignored, so the last
    // non-empty version, v=2, is kept; with no v, or on another host, there is no key.
    assertEquals(KEY, ListeningRanges.editionKey("https://app.example/media/a.mp3?a=1&v=1&v=2&v="));
    assertNull(ListeningRanges.editionKey("https://app.example/media/a.mp3?a=1"));
    assertNull(ListeningRanges.editionKey("https://other.example/media/a.mp3?v=1"));
  }

  @Test
  public void samplesJoinOnlyWhilePlayingForwardInSmallSteps() {
    ListeningRanges ranges = new ListeningRanges();
    // 10, 11, 12 join into [10, 12]; the jump from 12 to 30 is too large, so 30 and 31 start a new
    // range.
    for (double position : new double[] {10, 11, 12, 30, 31}) {
      ranges.observe(KEY, position, true, 1f);
    }
    // A sample that is not playing closes the open range [30, 31].
    ranges.observe(KEY, 32, false, 1f);
    // At rate 2 the 5.5 s step from 40 to 45.5 still joins, giving [40, 45.5].
    ranges.observe(KEY, 40, true, 2f);
    ranges.observe(KEY, 45.5, true, 2f);
    // A backward jump from 45.5 to 20 starts a new range, [20, 21].
    ranges.observe(KEY, 20, true, 1f);
    ranges.observe(KEY, 21, true, 1f);
    String other = KEY.replace("v=2", "v=3");
    // At rate 0.5, 22 to 24.5 joins but the 3.5 s step to 28 does not, and the lone 28 forms no
    // range.
    for (double position : new double[] {22, 24.5, 28}) ranges.observe(other, position, true, .5f);
    Map<String, List<double[]>> all = ranges.take();
    List<double[]> taken = all.get(KEY);
    // The ranges come back ordered by start even though 20 was observed after 40.
    assertEquals(4, taken.size());
    assertArrayEquals(new double[] {10, 12}, taken.get(0), 0);
    assertArrayEquals(new double[] {20, 21}, taken.get(1), 0);
    assertArrayEquals(new double[] {30, 31}, taken.get(2), 0);
    assertArrayEquals(new double[] {40, 45.5}, taken.get(3), 0);
    assertEquals(1, all.get(other).size());
    assertArrayEquals(new double[] {22, 24.5}, all.get(other).get(0), 0);
    // Take empties what it handed out.
    assertTrue(ranges.take().isEmpty());
  }

  @Test
  public void takeHandsOutTheOpenRangeOnce() {
    ListeningRanges ranges = new ListeningRanges();
    // After take, the last point of the open range, 2, stays as the start of the next range, so 3
    // yields [2, 3].
    ranges.observe(KEY, 1, true, 1f);
    ranges.observe(KEY, 2, true, 1f);
    assertArrayEquals(new double[] {1, 2}, ranges.take().get(KEY).get(0), 0);
    ranges.observe(KEY, 3, true, 1f);
    Map<String, List<double[]>> next = ranges.take();
    assertArrayEquals(new double[] {2, 3}, next.get(KEY).get(0), 0);
  }

  @Test
  public void mergeJoinsRangesLessThanASecondApartAndKeepsTheLatest() {
    // Merge orders the ranges and joins [0, 10] with [10.8, 20] because the gap is 0.8 s; [22, 23]
    // is 2 s away and stays apart.
    List<double[]> merged = ListeningRanges.merge(
        List.of(new double[] {10.8, 20}, new double[] {0, 10}, new double[] {22, 23}));
    assertEquals(2, merged.size());
    assertArrayEquals(new double[] {0, 20}, merged.get(0), 0);
    ListeningRanges ranges = new ListeningRanges();
    // Each range is 1 s long with a 2 s gap, so none merge; the first five added are dropped and
    // the first kept starts at 5 × 3 = 15.
    for (int i = 0; i < ListeningRanges.MAX_RANGES + 5; i++) ranges.add(KEY, i * 3, i * 3 + 1);
    List<double[]> kept = ranges.snapshot().get(KEY);
    assertEquals(ListeningRanges.MAX_RANGES, kept.size());
    assertEquals(15, kept.get(0)[0], 0);
    // These keys bring the count to one over the edition cap; writing KEY + 1 and then KEY again
    // leaves KEY + 2 as the least recently written edition, and it is the one missing.
    for (int i = 1; i <= ListeningRanges.MAX_EDITIONS; i++) ranges.add(KEY + i, 0, 1);
    ranges.add(KEY + 1, 2, 3);
    ranges.add(KEY, 0, 1);
    Map<String, List<double[]>> editions = ranges.snapshot();
    assertEquals(ListeningRanges.MAX_EDITIONS, editions.size());
    assertTrue(editions.containsKey(KEY + 1));
    assertFalse(editions.containsKey(KEY + 2));
  }
}
