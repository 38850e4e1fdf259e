/*
 * Holds the rules an app update must meet: which update URLs may be fetched, how an APK URL
 * follows from a release, when a check runs on resume, and whether a downloaded archive matches
 * the release. Release checks every field in its constructor, so each instance has a positive int
 * code, a bounded name, a lowercase hex SHA-256 and a size within MAX_APK_BYTES.
 */
package com.pelreza.podcast;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

/** Metadata rules for app updates. */
final class UpdatePolicy {
  static final String HOST = "updates.example";
  static final String ORIGIN = "https://" + HOST;
  /**
   * 128 MiB, that is 134,217,728 bytes.
   */
  static final long MAX_APK_BYTES = 128L * 1024 * 1024;
  /**
   * Six hours, that is 21,600,000 ms.
   */
  static final long CHECK_INTERVAL_MS = 6L * 60 * 60 * 1000;
  private static final Pattern SEMVER = Pattern.compile("[0-9]{1,9}\\.[0-9]{1,9}\\.[0-9]{1,9}");
  private static final Pattern VERSIONED_APK =
      Pattern.compile("/releases/commute-podcast-[0-9]{1,9}\\.[0-9]{1,9}\\.[0-9]{1,9}\\.apk");

  /**
   * Permits the manifest, the unversioned APK, or a versioned APK under /releases; the query is
   * not examined, so the ?v= form from apkUrl passes.
   */
  static boolean allowedUrl(String rawUrl) {
    try {
      URI uri = new URI(rawUrl);
      return "https".equals(uri.getScheme())
          && HOST.equals(uri.getHost())
          && (uri.getPort() == -1 || uri.getPort() == 443)
          && uri.getRawUserInfo() == null
          && uri.getRawFragment() == null
          && ("/latest.json".equals(uri.getRawPath())
              || "/commute-podcast.apk".equals(uri.getRawPath())
              || VERSIONED_APK.matcher(uri.getRawPath() == null ? "" : uri.getRawPath()).matches());
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * A strict x.y.z name gives the versioned path, e.g. 1.4.2 maps to
   * /releases/commute-podcast-1.4.2.apk; any other name, such as 1.4.2-beta, uses the fixed path
   * with the hash as a query.
   */
  static String apkUrl(Release release) {
    if (SEMVER.matcher(release.name).matches()) {
      return ORIGIN + "/releases/commute-podcast-" + release.name + ".apk";
    }
    return ORIGIN + "/commute-podcast.apk?v=" + release.sha256;
  }

  /**
   * Compares signers as sets, ignoring order and duplicates; a null or empty list never matches.
   */
  static boolean sameSigners(List<String> installed, List<String> archive) {
    return installed != null
        && archive != null
        && !installed.isEmpty()
        && !archive.isEmpty()
        && new HashSet<>(installed).equals(new HashSet<>(archive));
  }

  /**
   * No check while one is active or a prompt is open. Otherwise a check runs when none has
   * completed (negative time) or six hours have passed; a last check at 0 with now at 21,600,000
   * checks.
   */
  static boolean shouldCheckOnResume(
      long lastCompletedMs, long nowMs, boolean active, boolean promptOpen) {
    return !active
        && !promptOpen
        && (lastCompletedMs < 0 || nowMs - lastCompletedMs >= CHECK_INTERVAL_MS);
  }

  static final class Release {
    final int code;
    final String name;
    final String sha256;
    final long bytes;

    Release(long code, String name, String sha256, long bytes) {
      // code is taken as a long so values beyond int range are refused before the cast below.
      if (code < 1
          || code > Integer.MAX_VALUE
          || name == null
          || !name.matches("[0-9A-Za-z][0-9A-Za-z.+_-]{0,63}")
          || sha256 == null
          || !sha256.matches("[a-f0-9]{64}")
          || bytes < 1
          || bytes > MAX_APK_BYTES) {
        throw new IllegalArgumentException("更新信息无效，请稍后重试。");
      }
      this.code = (int) code;
      this.name = name;
      this.sha256 = sha256;
      this.bytes = bytes;
    }

    boolean acceptsArchive(
        String expectedPackage,
        String archivePackage,
        long archiveCode,
        String archiveName,
        long archiveSize,
        String archiveSha256,
        List<String> archiveSigners,
        List<String> expectedSigners,
        long installedCode) {
      // Every archive field must equal the release, and the code must exceed the installed one, so
      // a reinstall of the same code or a downgrade is refused.
      return archivePackage.equals(expectedPackage)
          && archiveCode == code
          && name.equals(archiveName)
          && archiveCode > installedCode
          && archiveSize == bytes
          && sha256.equals(archiveSha256)
          && sameSigners(archiveSigners, expectedSigners);
    }
  }
}
