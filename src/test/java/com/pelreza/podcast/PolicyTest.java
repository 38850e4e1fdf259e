package com.pelreza.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** The rules for shared links, update URLs and releases, and allowed media sources. */
public class PolicyTest {
  private static final String SHA = "a".repeat(64);

  @Test
  public void shareLinksAreCanonicalEpisodeLinksOnly() {
    String path = "/s/abcdefghij-klmnopq_rst";
    assertEquals(
        "https://app.example" + path, SharePolicy.canonicalLink("https://app.example:443" + path));
    for (String link : new String[] {
        "http://app.example" + path, "https://app.example:8443" + path,
        "https://u@app.example" + path,
        "https://app.example" + path + "?x=1", "https://app.example" + path + "#x",
        "https://app.example" + path + "x", "https://app.example" + path.substring(0, 24),
        "https://app.example/s/abcdefghij%2fklmnopq_rs"}) {
      assertNull(link, SharePolicy.canonicalLink(link));
    }
    assertEquals("a b", SharePolicy.subject(" a\n\t\u0007b "));
    assertEquals(120, SharePolicy.subject("长".repeat(200)).length());
  }

  @Test
  public void updatesComeFromTheUpdateHostOnly() {
    assertTrue(UpdatePolicy.allowedUrl("https://updates.example:443/latest.json?t=1"));
    assertTrue(UpdatePolicy.allowedUrl("https://updates.example/commute-podcast.apk?v=1"));
    assertFalse(UpdatePolicy.allowedUrl("https://u@updates.example/latest.json"));
    assertTrue(
        UpdatePolicy.allowedUrl("https://updates.example/releases/commute-podcast-1.0.24.apk"));
    assertFalse(UpdatePolicy.allowedUrl("https://podcast-updates.example/latest.json"));
    assertFalse(UpdatePolicy.allowedUrl("https://updates.example/latest.json#x"));
    assertFalse(UpdatePolicy.allowedUrl("https://updates.example/releases/other.apk"));
    assertEquals("https://updates.example/releases/commute-podcast-1.2.3.apk",
        UpdatePolicy.apkUrl(new UpdatePolicy.Release(25, "1.2.3", SHA, 10)));
    assertEquals("https://updates.example/commute-podcast.apk?v=" + SHA,
        UpdatePolicy.apkUrl(new UpdatePolicy.Release(25, "1.2.3-beta", SHA, 10)));
    assertTrue(UpdatePolicy.shouldCheckOnResume(-1, 0, false, false));
    assertTrue(UpdatePolicy.shouldCheckOnResume(0, UpdatePolicy.CHECK_INTERVAL_MS, false, false));
    assertFalse(
        UpdatePolicy.shouldCheckOnResume(0, UpdatePolicy.CHECK_INTERVAL_MS - 1, false, false));
    assertFalse(UpdatePolicy.shouldCheckOnResume(-1, 0, true, false));
    assertFalse(UpdatePolicy.shouldCheckOnResume(-1, 0, false, true));
  }

  @Test
  public void releasesAndArchivesMustMatch() {
    for (ThrowingRunnable bad : List.<ThrowingRunnable>of(
        () -> new UpdatePolicy.Release(0, "1.0.0", SHA, 10),
        () -> new UpdatePolicy.Release(1L + Integer.MAX_VALUE, "1.0.0", SHA, 10),
        () -> new UpdatePolicy.Release(25, ".1.0", SHA, 10),
        () -> new UpdatePolicy.Release(25, null, SHA, 10),
        () -> new UpdatePolicy.Release(25, "1.0.0", SHA.toUpperCase(), 10),
        () -> new UpdatePolicy.Release(25, "1.0.0", null, 10),
        () -> new UpdatePolicy.Release(25, "1.0.0", SHA, 0),
        () -> new UpdatePolicy.Release(25, "1.0.0", SHA, UpdatePolicy.MAX_APK_BYTES + 1))) {
      assertThrows(IllegalArgumentException.class, bad);
    }
    UpdatePolicy.Release release = new UpdatePolicy.Release(25, "1.0.24", SHA, 10);
    List<String> signers = List.of("s1", "s2");
    String pkg = "com.pelreza.podcast";
    List<String> same = List.of("s2", "s1", "s1");
    List<String> fewer = List.of("s1");
    assertTrue(release.acceptsArchive(pkg, pkg, 25, "1.0.24", 10, SHA, signers, same, 24));
    assertFalse(release.acceptsArchive(pkg, pkg, 25, "1.0.24", 10, SHA, signers, fewer, 24));
    assertFalse(release.acceptsArchive(pkg, pkg, 25, "1.0.24", 10, SHA, signers, signers, 25));
    assertFalse(release.acceptsArchive(pkg, pkg, 25, "1.0.24", 10, SHA, signers, signers, 26));
    assertFalse(release.acceptsArchive(pkg, pkg, 25, "1.0.24", 11, SHA, signers, signers, 24));
    assertFalse(release.acceptsArchive(pkg, "x" + pkg, 25, "1.0.24", 10, SHA, signers, same, 24));
    assertFalse(release.acceptsArchive(pkg, pkg, 26, "1.0.24", 10, SHA, signers, same, 24));
    assertFalse(release.acceptsArchive(pkg, pkg, 25, "1.0.25", 10, SHA, signers, same, 24));
    assertFalse(release.acceptsArchive(pkg, pkg, 25, "1.0.24", 10, "b" + SHA.substring(1), signers,
        same, 24));
    assertFalse(UpdatePolicy.sameSigners(List.of(), List.of()));
  }

  @Test
  public void mediaComesFromTheAppsHostsOnly() {
    assertTrue(PlaybackService.isAllowedSource("https://mirror-two.example:443/media/a.mp3?v=1"));
    for (String source : new String[] {
        "http://app.example/media/a.mp3", "https://app.example/media/",
        "https://app.example/other/a.mp3",
        "https://app.example/media/../a.mp3", "https://app.example:8443/media/a.mp3",
        "https://u@app.example/media/a.mp3", "https://app.example/media/a.mp3#t",
        "https://app.example/media/a%5Cb.mp3",
        "https://evil.example/media/a.mp3"}) {
      assertFalse(source, PlaybackService.isAllowedSource(source));
    }
  }
}
