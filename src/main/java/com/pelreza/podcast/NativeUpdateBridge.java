/*
 * Lets the app's WebView page run an in-app update: it checks a JSON manifest, downloads the APK
 * with resume support, verifies the archive and opens the system installer. Page commands enter
 * through handle. Network, file and hashing work runs on one background thread, and its results
 * come back through finish, which posts to the main looper and drops any update whose epoch is
 * stale. After each change, publish sends the page a JSON snapshot of phase, error, release,
 * progress and reconnecting. The activity must forward onResume and onPause, and call close when
 * it is done.
 */
package com.pelreza.podcast;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

final class NativeUpdateBridge {
    private final MainActivity activity;
    private final File directory;
    /**
     * Background results are applied through this handler, so the update state is changed on the
     * main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * With one thread, a new task queues behind an older one until that task sees its stale epoch
     * and stops.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Proxy from the latest accepted command; it receives every later publish until a post to it
     * fails.
     */
    private JavaScriptReplyProxy subscriber;
    private Future<?> task;
    /**
     * Volatile so cancel and close can disconnect the request the worker is blocked on.
     */
    private volatile HttpURLConnection connection;
    // Bumped by every new operation; work tagged with an older value is discarded.
    private volatile long epoch;
    /**
     * assertActive compares against this. Checks and verification get 30 seconds, and downloading
     * sets it to Long.MAX_VALUE so a large file cannot time out.
     */
    private volatile long deadline;
    private volatile boolean closed;
    private boolean foreground;
    private boolean installerOpen;
    private boolean waitingPermission;
    /**
     * One of idle, checking, available, current, downloading, verifying, ready, permission,
     * installing or error.
     */
    private String phase = "idle";
    private String error = "";
    private UpdatePolicy.Release release;
    private int progress;
    private boolean reconnecting;
    /**
     * Set only after verify passed and the file was renamed to .apk.
     */
    private File verifiedApk;
    /**
     * -1 means no check yet; onResume passes it to UpdatePolicy.shouldCheckOnResume.
     */
    private long lastCheckAttempt = -1L;

    NativeUpdateBridge(MainActivity activity) {
        this.activity = activity;
        directory = new File(activity.getCacheDir(), "app-updates");
        directory.mkdirs();
        File[] stale = directory.listFiles();
        // Finished APKs from earlier runs are removed, but .part files stay so a download can
        // resume from them.
        if (stale != null) for (File file : stale) if (file.isFile() && !file.getName().endsWith(".part")) file.delete();
    }

    void handle(String message, JavaScriptReplyProxy replyProxy) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) || closed) return;
        // Null or oversized messages get no reply, because no id can be echoed.
        if (message == null || message.length() > 4096) return;
        Object id = null;
        try {
            JSONObject command = new JSONObject(message);
            id = command.opt("id");
            // A missing, non-string or over-64-character id also gets no reply.
            if (!(id instanceof String) || ((String) id).length() > 64) return;
            // The proxy of the latest valid command becomes the target for later state events.
            subscriber = replyProxy;
            switch (command.optString("command")) {
                case "check" -> check();
                case "download" -> download();
                case "cancel" -> cancel();
                case "install" -> install();
                case "state" -> {}
                default -> throw new IllegalArgumentException("不支持这个更新操作。");
            }
            // Guarded commands return quietly, so ok true only means the command was accepted; the
            // snapshot shows what actually happened.
            replyProxy.postMessage(snapshot().put("id", id).put("ok", true).toString());
        } catch (Exception error) {
            try {
                replyProxy.postMessage(new JSONObject().put("id", id).put("ok", false).put("error", "暂时无法执行更新，请重试。").toString());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * These phases mean a worker task owns the state.
     */
    private boolean busy() {
        return "checking".equals(phase) || "downloading".equals(phase) || "verifying".equals(phase);
    }

    private void check() {
        if (busy() || installerOpen || waitingPermission) return;
        // An already verified file skips the network and reports ready again.
        if (verifiedApk != null && verifiedApk.isFile()) {
            phase = "ready";
            publish();
            return;
        }
        // Taking a new epoch makes any older task's finish and fail posts no-ops.
        long request = ++epoch;
        lastCheckAttempt = SystemClock.elapsedRealtime();
        deadline = SystemClock.elapsedRealtime() + 30_000;
        phase = "checking";
        error = "";
        publish();
        task = worker.submit(() -> {
            try {
                JSONObject manifest = new JSONObject(readManifest(request));
                Object code = manifest.get("versionCode");
                Object bytes = manifest.get("sizeBytes");
                // JSON integer literals parse as Integer or Long, so a string "5" or a decimal 5.0
                // is rejected as malformed.
                if (!(code instanceof Integer || code instanceof Long) || !(bytes instanceof Integer || bytes instanceof Long)) {
                    throw new IOException();
                }
                UpdatePolicy.Release next =
                    new UpdatePolicy.Release(
                        ((Number) code).longValue(),
                        manifest.getString("versionName"),
                        manifest.getString("sha256"),
                        ((Number) bytes).longValue()
                    );
                finish(request, () -> {
                    release = next;
                    // Only a code strictly higher than the installed one is offered.
                    phase = next.code > BuildConfig.VERSION_CODE ? "available" : "current";
                    publish();
                });
            } catch (Exception failure) {
                // A cancelled or superseded check also lands here, but fail drops it because its
                // epoch no longer matches.
                fail(request, "暂时无法检查更新，稍后可以在账户页重试。");
            }
        });
    }

    /**
     * Opens the manifest request and requires a 200 response. Redirects are not followed, so a 3xx
     * reply fails here.
     */
    private HttpURLConnection open(String source, long request) throws IOException {
        assertActive(request);
        if (!UpdatePolicy.allowedUrl(source)) throw new IOException("Invalid update URL");
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        // Published before connecting so cancel can abort a connection that is still pending.
        this.connection = connection;
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            // getResponseCode sends the request and blocks until the headers arrive.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Download unavailable");
            assertActive(request);
        } catch (IOException failure) {
            // On failure the connection is closed before rethrowing, so the caller never receives
            // it.
            connection.disconnect();
            throw failure;
        }
        return connection;
    }

    /**
     * Unlike open, the response code is not checked here; ResumableDownload.fetch receives the
     * unconnected request.
     */
    private HttpURLConnection openApk(String source, long offset, long request) throws IOException {
        assertActive(request);
        if (!UpdatePolicy.allowedUrl(source)) throw new IOException("Invalid update URL");
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        this.connection = connection;
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        // Resumes after the bytes already on disk, e.g. offset 1048576 sends bytes=1048576-.
        if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
        return connection;
    }

    private String readManifest(long request) throws IOException {
        // The millisecond timestamp makes each manifest URL unique, which defeats intermediate
        // caches.
        HttpURLConnection connection = open(UpdatePolicy.ORIGIN + "/latest.json?t=" + System.currentTimeMillis(), request);
        try (InputStream input = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            while (true) {
                int count = input.read(buffer);
                if (count == -1) break;
                assertActive(request);
                // Caps the manifest at 16 KiB: with 16000 bytes buffered, a read of 400 more
                // throws.
                if (output.size() + count > 16 * 1024) throw new IOException("Manifest too large");
                output.write(buffer, 0, count);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        } finally {
            connection.disconnect();
        }
    }

    private void download() {
        if (busy() || installerOpen || waitingPermission) return;
        UpdatePolicy.Release target = release;
        // A download is only allowed for a release newer than the installed build.
        if (target == null || target.code <= BuildConfig.VERSION_CODE) return;
        if (verifiedApk != null && verifiedApk.isFile()) {
            // install verifies the file again before it opens the installer.
            install();
            return;
        }
        long request = ++epoch;
        // The part name holds the expected hash, so bytes from a different release are never
        // resumed into this file.
        File partial = new File(directory, "update-" + target.sha256 + ".part");
        File[] temporary = directory.listFiles();
        // Parts left by other releases are removed, keeping only the one that can be resumed.
        if (temporary != null) for (File file : temporary) if (file.getName().endsWith(".part") && !file.equals(partial)) file.delete();
        deadline = Long.MAX_VALUE;
        phase = "downloading";
        reconnecting = false;
        error = "";
        // Shows resumed progress at once, e.g. 25 MB already present of 100 MB gives 25.
        progress = percent(partial.isFile() ? partial.length() : 0L, target.bytes);
        publish();
        task = worker.submit(() -> {
            String source = UpdatePolicy.apkUrl(target);
            // One-element array so the lambda can update the time of the last progress post.
            final long[] lastPublish = {0};
            try {
                ResumableDownload.fetch(
                    offset -> openApk(source, offset, request),
                    partial,
                    target.bytes,
                    () -> assertActive(request),
                    (received, connecting) -> {
                        long now = SystemClock.elapsedRealtime();
                        // Throttles progress to one post per 150 ms. Reconnect notices and the
                        // final byte always go through.
                        if (!connecting && received < target.bytes && now - lastPublish[0] < 150) return;
                        lastPublish[0] = now;
                        int value = percent(received, target.bytes);
                        finish(request, () -> {
                            progress = value;
                            reconnecting = connecting;
                            publish();
                        });
                    },
                    Thread::sleep
                );
            } catch (Exception failure) {
                fail(request, "下载中断，重试会从已下载的部分继续。");
                return;
            }
            try {
                // Posted before verification starts, so the page sees verifying while the worker
                // hashes.
                finish(request, () -> {
                    phase = "verifying";
                    reconnecting = false;
                    publish();
                });
                // Downloading had no deadline, so hashing and parsing get their own 30-second
                // budget.
                deadline = SystemClock.elapsedRealtime() + 30_000;
                verify(partial, target, request);
                File file = new File(directory, "update-" + target.code + ".apk");
                assertActive(request);
                // Only a file that passed verify carries the .apk name; if the rename fails, the
                // catch below runs.
                if (!partial.renameTo(file)) throw new IOException("Unable to store APK");
                finish(request, () -> {
                    verifiedApk = file;
                    phase = "ready";
                    progress = 100;
                    publish();
                    if (foreground) launchInstaller();
                });
            } catch (Exception failure) {
                // The part is kept when this request was cancelled or the bridge closed, so a
                // retry can resume it; only a current, failed attempt discards it.
                if (request == epoch && !closed) partial.delete();
                fail(request, "安装包校验未通过，请重试下载。");
            }
        });
    }

    private static int percent(long value, long total) {
        // Integer percentage capped at 100, e.g. 33 of 200 gives 16. total must be non-zero, or
        // the division throws ArithmeticException.
        return (int) Math.min(100, value * 100L / total);
    }

    private void verify(File file, UpdatePolicy.Release target, long request) throws Exception {
        // The cheap size check runs before the hash so a truncated file fails fast.
        if (file.length() != target.bytes) throw new IOException("Size mismatch");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            while (true) {
                int count = input.read(buffer);
                if (count == -1) break;
                // Checked per 32 KiB block so cancel or the deadline can stop a long hash.
                assertActive(request);
                digest.update(buffer, 0, count);
            }
        }
        PackageManager packages = activity.getPackageManager();
        // API 28 and later expose signing certificates through signingInfo; older versions use the
        // signatures array.
        int signatureFlags = Build.VERSION.SDK_INT >= 28
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
        PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), signatureFlags);
        // Reads the archive's package metadata without installing it; null means the file is not a
        // parseable APK.
        PackageInfo downloaded = packages.getPackageArchiveInfo(file.getAbsolutePath(), signatureFlags);
        if (downloaded == null || !target.acceptsArchive(
            downloaded.packageName,
            activity.getPackageName(),
            version(downloaded),
            downloaded.versionName,
            file.length(),
            hex(digest.digest()),
            signers(installed),
            signers(downloaded),
            version(installed)
        )) throw new IOException("APK identity verification failed");
        assertActive(request);
    }

    /**
     * Long version code on API 28+, and the int field below that.
     */
    private static long version(PackageInfo value) {
        return Build.VERSION.SDK_INT >= 28 ? value.getLongVersionCode() : value.versionCode;
    }

    /**
     * Turns each signer certificate into its lowercase hex SHA-256. A package with no signing data
     * gives an empty list.
     */
    private static List<String> signers(PackageInfo value) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= 28
            ? value.signingInfo == null ? null : value.signingInfo.getApkContentsSigners()
            : value.signatures;
        List<String> values = new ArrayList<>();
        if (signatures == null) return values;
        for (Signature signature : signatures) {
            values.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        }
        return values;
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        // The & 0xff mask prints byte -1 as ff instead of a sign-extended value.
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }

    private void install() {
        // Needs a verified file and a known release to compare against.
        if (busy() || installerOpen || waitingPermission || verifiedApk == null || release == null) return;
        File target = verifiedApk;
        UpdatePolicy.Release expected = release;
        long request = ++epoch;
        deadline = SystemClock.elapsedRealtime() + 30_000;
        phase = "verifying";
        error = "";
        publish();
        task = worker.submit(() -> {
            try {
                // The cached file is checked again before each install, so changes since the first
                // verification are caught.
                verify(target, expected, request);
                finish(request, () -> {
                    phase = "ready";
                    // In the background it stays ready without opening the installer.
                    if (foreground) launchInstaller();
                    else publish();
                });
            } catch (Exception failure) {
                finish(request, () -> {
                    // This runs before fail's post, because both go to the same looper in order,
                    // so the bad file is gone before the error is shown.
                    target.delete();
                    verifiedApk = null;
                });
                fail(request, "安装包校验未通过，请重新下载更新。");
            }
        });
    }

    private void launchInstaller() {
        if (closed || !foreground || verifiedApk == null || installerOpen) return;
        try {
            // Without install permission, the user is sent to this app's unknown-sources settings
            // page; onResume sees waitingPermission when they return.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                phase = "permission";
                waitingPermission = true;
                publish();
                activity.startActivity(
                    new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())
                    )
                );
                return;
            }
            // Exposes the APK as a content URI under the authority formed from the package name
            // plus .updates.
            Uri source = FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".updates",
                verifiedApk
            );
            Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(source, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The ClipData carries the same URI so the read grant reaches the installer with the
            // intent.
            intent.setClipData(ClipData.newRawUri("App update", source));
            // Set before starting the activity so the next onResume knows the user came back from
            // the installer.
            installerOpen = true;
            phase = "installing";
            publish();
            activity.startActivity(intent);
        } catch (RuntimeException failure) {
            waitingPermission = false;
            installerOpen = false;
            phase = "ready";
            error = "未能打开系统安装页面，请重试或从下载页面安装。";
            publish();
        }
    }

    void onResume() {
        foreground = true;
        // Returning from the settings page: install again if permission was granted, otherwise
        // explain what is needed.
        if (waitingPermission) {
            waitingPermission = false;
            if (activity.getPackageManager().canRequestPackageInstalls()) {
                install();
            } else {
                phase = "ready";
                error = "需要允许“来自此应用的安装”，才能继续更新。";
                publish();
            }
            return;
        }
        if (installerOpen) {
            // Whether the installer finished cannot be seen here, so the state falls back to
            // ready.
            installerOpen = false;
            phase = "ready";
            publish();
            return;
        }
        // Re-sends state, which may have changed while posts ran in the background.
        publish();
        if (UpdatePolicy.shouldCheckOnResume(
            lastCheckAttempt,
            SystemClock.elapsedRealtime(),
            busy() || waitingPermission || installerOpen,
            verifiedApk != null && verifiedApk.isFile()
        )) {
            check();
        }
    }

    void onPause() {
        foreground = false;
    }

    private void cancel() {
        // The installer or settings page may be open, so cancel is ignored until onResume clears
        // those flags.
        if (installerOpen || waitingPermission) return;
        // The new epoch makes every pending result a no-op. Interrupt and disconnect unblock the
        // worker if it is sleeping or reading.
        epoch++;
        if (task != null) task.cancel(true);
        if (connection != null) connection.disconnect();
        // Falls back to the best state still valid: a verified file, then a newer release, then
        // idle.
        phase = verifiedApk != null && verifiedApk.isFile()
            ? "ready"
            : release != null && release.code > BuildConfig.VERSION_CODE ? "available" : "idle";
        error = "";
        progress = 0;
        reconnecting = false;
        publish();
    }

    private void assertActive(long request) throws IOException {
        // Stops the worker after close, after a newer operation or cancel, or after an interrupt.
        if (closed || request != epoch || Thread.currentThread().isInterrupted()) throw new IOException("Cancelled");
        if (SystemClock.elapsedRealtime() > deadline) throw new IOException("Update timed out");
    }

    private void finish(long request, Runnable update) {
        main.post(() -> {
            // Runs the update only if no newer operation or close happened between the post and
            // its delivery.
            if (!closed && request == epoch) update.run();
        });
    }

    private void fail(long request, String message) {
        finish(request, () -> {
            phase = "error";
            error = message;
            reconnecting = false;
            publish();
        });
    }

    /**
     * Builds the state event sent to the page. Without a release, version fields are empty or
     * zero.
     */
    private JSONObject snapshot() throws Exception {
        return new JSONObject()
            .put("event", "state")
            .put("phase", phase)
            .put("error", error)
            .put("installedVersion", BuildConfig.VERSION_NAME)
            .put("installedCode", BuildConfig.VERSION_CODE)
            .put("versionName", release == null ? "" : release.name)
            .put("versionCode", release == null ? 0 : release.code)
            .put("sizeBytes", release == null ? 0 : release.bytes)
            .put("progress", progress)
            .put("reconnecting", reconnecting);
    }

    private void publish() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) || subscriber == null || closed) return;
        try {
            subscriber.postMessage(snapshot().toString());
        } catch (Exception ignored) {
            // A failed post drops the subscriber, so events stop until the page sends another
            // command.
            subscriber = null;
        }
    }

    void close() {
        // Closing stops future posts. The epoch bump, cancel and disconnect stop the worker, and
        // clearing the handler drops queued results.
        closed = true;
        epoch++;
        subscriber = null;
        if (task != null) task.cancel(true);
        if (connection != null) connection.disconnect();
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
    }
}
