/*
 * Normalizes shared links and subject text. canonicalLink accepts only an https link on the fixed
 * app host and default port whose raw path is /s/ plus a 22-character token, and rebuilds it on
 * ORIGIN, which drops an explicit :443. subject flattens text to one bounded line.
 */
package com.pelreza.podcast;

import java.net.URI;
import java.util.regex.Pattern;

/** Validation for shared links. */
final class SharePolicy {
  static final String ORIGIN = "https://app.example";
  static final String HOST = "app.example";
  static final int MAX_SUBJECT_LENGTH = 120;
  /**
   * The token is exactly 22 letters, digits, underscores or hyphens, so a trailing slash fails.
   */
  private static final Pattern SHARE_PATH = Pattern.compile("/s/[A-Za-z0-9_-]{22}");

  static String canonicalLink(String proposed) {
    if (proposed == null || proposed.isEmpty() || proposed.length() > 256) return null;
    try {
      URI uri = new URI(proposed);
      // URI.getPath() percent-decodes `%2f` into an extra slash, so match the raw path.
      String path = uri.getRawPath();
      if (!"https".equals(uri.getScheme())
          || !HOST.equals(uri.getHost())
          || (uri.getPort() != -1 && uri.getPort() != 443)
          || uri.getRawUserInfo() != null
          || uri.getRawQuery() != null
          || uri.getRawFragment() != null
          || path == null
          || !SHARE_PATH.matcher(path).matches()) {
        return null;
      }
      return ORIGIN + path;
    } catch (Exception ignored) {
      return null;
    }
  }

  /** Collapses control characters and whitespace and bounds the length. */
  static String subject(String proposed) {
    if (proposed == null) return "";
    // A run of line breaks or tabs becomes one space, e.g. a, newline, tab, b gives a b.
    String clean = proposed.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
    return clean.length() <= MAX_SUBJECT_LENGTH ? clean : clean.substring(0, MAX_SUBJECT_LENGTH);
  }
}
