/*
 * Downloads a file of known exact size into a target file, resuming from the bytes already on disk
 * after a failure. fetch loops: it checks the guard, deletes an oversized file, has receive fetch
 * the remainder, and on an IOException waits with backoff and tries again. It gives up only after
 * six consecutive attempts that added no bytes. receive checks the status and range, appends to or
 * rewrites the file, enforces the exact length and syncs to disk.
 */
package com.pelreza.podcast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Resumable HTTP download with bounded retries. */
final class ResumableDownload {
  static final int ATTEMPTS_WITHOUT_PROGRESS = 6;
  static final int CONNECT_TIMEOUT_MS = 15_000;
  static final int STALL_TIMEOUT_MS = 30_000;
  /**
   * Backoff delay indexed by the stall count and capped at the last entry: a failure after
   * progress waits 1 s, and the next consecutive stalls wait 2, 4, 8, 15 and 15 s.
   */
  private static final long[] WAIT_MS = {1_000, 2_000, 4_000, 8_000, 15_000};
  /**
   * Matches only the complete start-end/total form; a total written as * does not match.
   */
  private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

  /**
   * Opens a connection for the bytes from offset onward; receive accepts a 206 for exactly that
   * range or a full 200.
   */
  interface Opener {
    HttpURLConnection open(long offset) throws IOException;
  }

  interface Progress {
    /**
     * retrying is true only for the report made before a backoff wait.
     */
    void update(long committedBytes, boolean retrying);
  }

  interface Guard {
    /**
     * Throws to cancel; it is called before each attempt, after each failure and for every buffer
     * read.
     */
    void check() throws IOException;
  }

  interface Sleeper {
    void sleep(long milliseconds) throws InterruptedException;
  }

  private ResumableDownload() {}

  static void fetch(
      Opener opener, File target, long expected, Guard guard, Progress progress, Sleeper sleeper)
      throws IOException {
    // Completion and corruption are both judged against this size, so it must be known.
    if (expected < 1) throw new IOException("Unknown download size");
    int stalls = 0;
    while (true) {
      guard.check();
      // A file longer than expected is corrupt; start over from zero.
      if (target.length() > expected && !target.delete()) {
        throw new IOException("Unable to reset download");
      }
      long committed = target.isFile() ? target.length() : 0;
      if (committed == expected) return;
      try {
        receive(opener, target, committed, expected, guard, progress);
      } catch (IOException exception) {
        // A cancellation raised during the failed attempt surfaces here instead of being retried.
        guard.check();
        long after = target.isFile() ? target.length() : 0;
        // Only consecutive attempts without progress are a hard failure.
        stalls = after > committed ? 0 : stalls + 1;
        // For example, six failures in a row that leave the length unchanged rethrow the sixth
        // exception, while any attempt that writes one byte resets the count to 0.
        if (stalls >= ATTEMPTS_WITHOUT_PROGRESS) throw exception;
        progress.update(after, true);
        try {
          sleeper.sleep(WAIT_MS[Math.min(stalls, WAIT_MS.length - 1)]);
        } catch (InterruptedException interrupted) {
          // Restores the interrupt flag before reporting the interruption as an IOException.
          Thread.currentThread().interrupt();
          throw new IOException("Cancelled", interrupted);
        }
        continue;
      }
      return;
    }
  }

  /**
   * A 206 is accepted only when resuming, with a range that starts at offset and totals expected.
   * A 200 rewrites the file from zero.
   */
  private static void receive(
      Opener opener, File target, long offset, long expected, Guard guard, Progress progress)
      throws IOException {
    HttpURLConnection connection = opener.open(offset);
    try {
      int code = connection.getResponseCode();
      boolean append = false;
      long cursor = 0;
      // A 206 answer to a request from offset 0 falls through to the final branch and fails.
      if (offset > 0 && code == HttpURLConnection.HTTP_PARTIAL) {
        long[] range = contentRange(connection.getHeaderField("Content-Range"));
        if (range == null || range[0] != offset || range[2] != expected) {
          throw discard(target, "Unexpected range");
        }
        cursor = offset;
        append = true;
      } else if (code == HttpURLConnection.HTTP_OK) {
        // A length of -1 means unknown and is allowed; the byte count check after the loop still
        // enforces the size.
        long declared = connection.getContentLengthLong();
        if (declared >= 0 && declared != expected) {
          throw new IOException("Size mismatch");
        }
      } else if (code == 416 && offset > 0) {
        // Deleting the part makes the next attempt start from zero.
        throw discard(target, "Range not satisfiable");
      } else {
        throw new IOException("Download unavailable (" + code + ")");
      }

      guard.check();
      byte[] buffer = new byte[32 * 1024];
      try (InputStream input = connection.getInputStream();
          FileOutputStream output = new FileOutputStream(target, append)) {
        int read;
        while ((read = input.read(buffer)) != -1) {
          guard.check();
          cursor += read;
          // For example, with expected 1000 and 900 on disk, a chunk that takes cursor to 1032
          // deletes the file before any byte past 1000 is written.
          if (cursor > expected) {
            output.close();
            throw discard(target, "Oversized download");
          }
          output.write(buffer, 0, read);
          // Report only bytes that have already been written.
          progress.update(cursor, false);
        }
        // Forces the written bytes to the device before the attempt is judged complete.
        output.getFD().sync();
      }
      // An early EOF is not proof of completion; the exact byte length must be reached.
      if (cursor != expected) throw new IOException("Connection closed early");
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Returns the exception instead of throwing it, so call sites read throw discard(...); the
   * result of delete is not checked.
   */
  private static IOException discard(File target, String reason) {
    target.delete();
    return new IOException(reason);
  }

  /**
   * Returns {start, end, total}, or null for null input, any other form, digits too long for a
   * long, start after end, or end at or beyond total; for example, bytes 500-999/1000 gives {500,
   * 999, 1000}.
   */
  static long[] contentRange(String header) {
    if (header == null) return null;
    Matcher match = CONTENT_RANGE.matcher(header.trim());
    if (!match.matches()) return null;
    try {
      long start = Long.parseLong(match.group(1));
      long end = Long.parseLong(match.group(2));
      long total = Long.parseLong(match.group(3));
      if (start > end || end >= total) return null;
      return new long[] {start, end, total};
    } catch (NumberFormatException exception) {
      return null;
    }
  }
}
