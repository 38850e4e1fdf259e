package com.pelreza.podcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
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
            if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
            return connection;
          },
          target, data.length, () -> {}, (bytes, retrying) -> {}, ms -> {});
    } finally {
      server.stop();
    }
    assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    assertEquals(List.of("GET /release.apk Range: bytes=30000-"), server.requests);
  }

  @Test
  public void givesUpAfterSixAttemptsWithoutProgress() throws Exception {
    List<Long> waits = new ArrayList<>();
    IOException last = new IOException("refused");
    File target = folder.newFile("release.part");
    assertEquals(last, assertThrows(IOException.class, () -> ResumableDownload.fetch(
        offset -> { throw last; }, target, 10, () -> {}, (bytes, retrying) -> {}, waits::add)));
    assertEquals(List.of(2_000L, 4_000L, 8_000L, 15_000L, 15_000L), waits);
  }

  @Test
  public void readsContentRanges() {
    assertArrayEquals(
        new long[] {100, 199, 200}, ResumableDownload.contentRange(" bytes 100-199/200 "));
    assertNull(ResumableDownload.contentRange("bytes 100-200/200"));
    assertNull(ResumableDownload.contentRange("bytes 200-100/300"));
    assertNull(ResumableDownload.contentRange("bytes 0-1/99999999999999999999"));
    assertNull(ResumableDownload.contentRange("bytes */200"));
  }
}
