package com.pelreza.podcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResumableDownloadTest {
  @Rule public final TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void resumesAPartialFileWithARangeRequest() throws Exception {
    // Seeded random bytes; the part file already holds the first 30 000, so one request for
    // bytes=30000- completes it.
    byte[] data = new byte[100_000];
    new java.util.Random(1).nextBytes(data);
    Files.write(folder.getRoot().toPath().resolve("release.apk"), data);
    StandInServer server = new StandInServer(folder.getRoot());
    server.route(UpdatePolicy.HOST);
    File target = folder.newFile("release.part");
    Files.write(target.toPath(), Arrays.copyOf(data, 30_000));
    try {
      ResumableDownload.fetch(
          offset -> {
            HttpURLConnection connection = (HttpURLConnection)
                new URL(UpdatePolicy.ORIGIN + "/release.apk").openConnection();
            // The opener sets the Range header itself; fetch only supplies the offset.
            if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
            return connection;
          },
          target, data.length, () -> {}, (bytes, retrying) -> {}, ms -> {});
    } finally {
      server.stop();
    }
    assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    // Exactly one request went out, and it asked for the remainder only.
    assertEquals(List.of("GET /release.apk Range: bytes=30000-"), server.requests);
  }

  /** A reply of a local connection, with an unknown length. */
  private static HttpURLConnection reply(int code, String contentRange, String body)
      throws IOException {
    // The connection never touches the network: connect and disconnect do nothing and the body is
    // the given string.
    return new HttpURLConnection(new URL(UpdatePolicy.ORIGIN + "/release.apk")) {
      @Override
      public int getResponseCode() {
        return code;
      }

      @Override
      public String getHeaderField(String name) {
        // Every header but Content-Range reads as absent, so fetch cannot learn a length from
        // Content-Length.
        return "Content-Range".equals(name) ? contentRange : null;
      }

      @Override
      public InputStream getInputStream() {
        return new ByteArrayInputStream(body.getBytes(StandardCharsets.US_ASCII));
      }

      @Override
      public void connect() {}

      @Override
      public void disconnect() {}

      @Override
      public boolean usingProxy() {
        return false;
      }
    };
  }

  @Test
  public void startsOverWhenTheServerDoesNotAnswerTheRange() throws Exception {
    File target = folder.newFile("release.part");
    Files.writeString(target.toPath(), "01234");
    // Traced with a 10-byte target holding 5 bytes: a 206 starting at 4 instead of 5 is refused
    // and the next try starts at 0; a 4-byte 200 is kept, so the next asks from 4; the 416 sends
    // it back to 0; 11 bytes is more than 10, back to 0; 8 bytes kept, so it asks from 8; that 200
    // carries the whole body and completes the file.
    List<HttpURLConnection> replies = new ArrayList<>(List.of(
        reply(206, "bytes 4-9/10", "456789"),
        reply(200, null, "0123"),
        reply(416, "bytes */10", ""),
        reply(200, null, "0123456789X"),
        reply(200, null, "01234567"),
        reply(200, null, "0123456789")));
    List<Long> offsets = new ArrayList<>();
    ResumableDownload.fetch(offset -> {
      offsets.add(offset);
      return replies.remove(0);
    }, target, 10, () -> {}, (bytes, retrying) -> {}, ms -> {});
    assertEquals(List.of(5L, 0L, 4L, 0L, 0L, 8L), offsets);
    assertEquals("0123456789", Files.readString(target.toPath()));
  }

  @Test
  public void givesUpAfterSixAttemptsWithoutProgress() throws Exception {
    List<Long> waits = new ArrayList<>();
    IOException last = new IOException("refused");
    File target = folder.newFile("release.part");
    assertEquals(last, assertThrows(IOException.class, () -> ResumableDownload.fetch(
        offset -> { throw last; }, target, 10, () -> {}, (bytes, retrying) -> {}, waits::add)));
    // Waits double from 2 s and stop at 15 s; six attempts mean five waits, and the last failure
    // is rethrown as the same object.
    assertEquals(List.of(2_000L, 4_000L, 8_000L, 15_000L, 15_000L), waits);
  }

  @Test
  public void readsContentRanges() {
    // Spaces are trimmed; a last byte at or past the total, a last before the first, a total too
    // large for a long and the star form all give null.
    assertArrayEquals(
        new long[] {100, 199, 200}, ResumableDownload.contentRange(" bytes 100-199/200 "));
    assertNull(ResumableDownload.contentRange("bytes 100-200/200"));
    assertNull(ResumableDownload.contentRange("bytes 200-100/300"));
    assertNull(ResumableDownload.contentRange("bytes 0-1/99999999999999999999"));
    assertNull(ResumableDownload.contentRange("bytes */200"));
  }
}
