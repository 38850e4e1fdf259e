/*
 * Runs the self-update through the nativeUpdate bridge against a temporary copy of the stub update
 * folder, so each test can rewrite latest.json. Each send clears out, posts one command and waits
 * for a reply in the named phase. The install flow goes through the permission, installing and
 * ready phases as the app leaves and returns; the other tests refuse an old or malformed manifest,
 * an APK whose hash or signer does not match, and resume a cancelled download with a range
 * request.
 */
package com.pelreza.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.Signature;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Self-update against a copy of the update server's folder. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  @Rule public final TemporaryFolder folder = new TemporaryFolder();
  /**
   * Not a rule: start reads the updates property, so the page may start only after it points at
   * the copy.
   */
  private final PageDriver page = new PageDriver();
  private Path manifest;
  private String release;

  @Before
  public void start() throws Exception {
    File served = folder.newFolder("updates");
    Files.createDirectories(served.toPath().resolve("releases"));
    for (String name : new String[] {"latest.json", "releases/commute-podcast-1.0.24.apk"}) {
      Files.copy(Path.of("stubs/updates", name), served.toPath().resolve(name));
    }
    manifest = served.toPath().resolve("latest.json");
    release = Files.readString(manifest);
    System.setProperty("updates", served.getPath());
    page.start();
  }

  @After
  public void stop() {
    page.stop();
    System.clearProperty("updates");
  }

  private JSONObject send(String command, String phase) throws Throwable {
    // Clearing first means the awaited phase comes from this command, not an earlier one.
    page.out.clear();
    page.step("nativeUpdate {\"id\":\"u\",\"command\":\"" + command + "\"}");
    String line = page.await("\"phase\":\"" + phase + "\"", 60_000);
    return new JSONObject(line.substring(line.indexOf('{')));
  }

  @Test
  public void downloadsVerifiesAndInstallsTheRelease() throws Throwable {
    JSONObject available = send("check", "available");
    assertEquals("1.0.24", available.getString("versionName"));
    assertEquals(25, available.getInt("versionCode"));
    // Installs from this app are not allowed at start, so the download stops at permission and
    // opens the settings screen.
    send("download", "permission");
    assertTrue(page.out.contains(
        "activity android.settings.MANAGE_UNKNOWN_APP_SOURCES package:com.pelreza.podcast"));
    page.step("pause");
    page.step("allow-installs");
    page.out.clear();
    // Coming back after allowing installs moves straight on to installing the verified file
    // through a content URI with a read grant.
    page.step("resume");
    page.await("\"phase\":\"installing\"", 60_000);
    assertTrue(page.out.toString(), page.out.contains("activity android.intent.action.VIEW"
        + " content://com.pelreza.podcast.updates/updates/update-25.apk"
        + " type=application/vnd.android.package-archive read-grant"));
    page.step("pause");
    page.step("resume");
    // With a limit of 0, the ready line must already be there after this resume.
    page.await("\"phase\":\"ready\"", 0);
  }

  @Test
  public void refusesOldMissingAndMalformedManifests() throws Throwable {
    // A lower versionCode is reported as current.
    Files.writeString(manifest, release.replace("\"versionCode\":25", "\"versionCode\":24"));
    send("check", "current");
    // A string size plus an extra field makes the manifest invalid, and the check fails with an
    // error.
    Files.writeString(manifest, release.replace("\"sizeBytes\":", "\"sizeBytes\":\"1\",\"x\":"));
    assertEquals("暂时无法检查更新，稍后可以在账户页重试。", send("check", "error").get("error"));
    Files.delete(manifest);
    send("check", "error");
  }

  @Test
  public void refusesAnApkThatIsNotTheRelease() throws Throwable {
    // Every 64-hex-digit value becomes zeros, so the served APK no longer matches the manifest's
    // hash.
    Files.writeString(manifest, release.replaceAll("[0-9a-f]{64}", "0".repeat(64)));
    send("check", "available");
    assertEquals("安装包校验未通过，请重试下载。", send("download", "error").get("error"));
    Files.writeString(manifest, release);
    // The manifest is right again, but the installed app now has another signer, so the download
    // still fails.
    page.sign(new Signature("308201"));
    send("check", "available");
    send("download", "error");
    // Neither failure may open any activity, neither the settings screen nor the installer.
    assertFalse(String.join("\n", page.out).contains("activity"));
  }

  @Test
  public void resumesACancelledDownload() throws Throwable {
    page.updates.throttleMs = 100;
    send("check", "available");
    send("download", "downloading");
    // The comma keeps 110 to 119 from matching.
    page.await("\"progress\":11,", 60_000);
    // Cancelling returns to available with progress reset to 0.
    assertEquals(0, send("cancel", "available").getInt("progress"));
    page.updates.throttleMs = 0;
    send("download", "permission");
    // The second download asks for a nonzero Range, so the part file kept what the cancelled one
    // had fetched.
    assertTrue(page.out.toString(), page.out.stream().anyMatch(line -> line.matches(
        "server GET /releases/commute-podcast-1.0.24.apk Range: bytes=[1-9][0-9]*-")));
  }
}
