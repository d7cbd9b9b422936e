/*
 * Checks a remote JSON release catalog on a single background thread, downloads a newer APK into
 * the app cache, and verifies it by size, SHA-256, package name, version and signing certificate
 * before offering it and passing it to the system installer through a FileProvider URI. check() is
 * the entry point; it either resumes a deferred install or runs the catalog, download and verify
 * sequence, then records the ready build in preferences. install() later re-verifies the file
 * against those stored values before launchInstaller() opens the installer. The checking flag
 * keeps catalog and verification jobs from overlapping, pendingInstall carries an accepted install
 * across a trip to the unknown-sources settings screen or a moment when the activity is not in
 * front, and destroyed stops background loops and suppresses UI callbacks. Preferences hold the
 * time of the last successful check, the ready code, version and hash, and the code the user was
 * last offered.
 */
package sk.torvitor.chat.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class AppUpdater {
    /**
     * Upper bound for both the catalog's declared size and the bytes written to disk, 314,572,800
     * bytes.
     */
    private static final int MAX_APK_BYTES = 300 * 1024 * 1024;
    /**
     * One hour in milliseconds; automatic checks inside this window skip the network unless a
     * downloaded build has not yet been offered.
     */
    private static final long CHECK_INTERVAL = 60L * 60L * 1000L;
    /**
     * Static and single-threaded, so catalog checks and install verifications from any instance
     * run one at a time in submission order.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private final MainActivity activity;
    private final SharedPreferences preferences;
    private final File apk;
    /**
     * Set before work is queued and cleared through runOnUiThread in each task's finally block.
     */
    private boolean checking;
    private boolean pendingInstall;
    /**
     * Volatile because the executor thread reads it inside the download and read loops to abort
     * early.
     */
    private volatile boolean destroyed;

    AppUpdater(MainActivity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences("torvitor_updates", Context.MODE_PRIVATE);
        // A fixed path, so a build downloaded by an earlier check is reused when its length and
        // hash still match the catalog.
        apk = new File(activity.getCacheDir(), "updates/update.apk");
    }

    void check(boolean manualReview) {
        if (destroyed || checking || activity.hasUpdateDialog()) return;
        // A deferred install takes priority over a new check and is consumed here, whether or not
        // the permission was granted.
        if (pendingInstall) {
            pendingInstall = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !activity.getPackageManager().canRequestPackageInstalls()) {
                activity.updateNotice("Inštalácia nebola povolená. Aktualizáciu môžeš skúsiť znova v nastaveniach chatu.");
            } else {
                install();
            }
            return;
        }
        // Elapsed time is negative if the clock moved backwards, and the interval test below then
        // lets the check run.
        long elapsed = System.currentTimeMillis() - preferences.getLong("last_check", 0);
        // The different defaults make this false when neither key has been stored yet.
        boolean offered = preferences.getInt("offered_code", 0) == preferences.getInt("ready_code", -1);
        // Example: an automatic call 20 minutes after the last check returns if no APK is on disk,
        // but proceeds if an APK exists with ready_code 7 and offered_code 6, so the unoffered
        // build gets shown.
        if (!manualReview && elapsed >= 0 && elapsed < CHECK_INTERVAL && (!apk.isFile() || offered)) return;
        checking = true;
        if (manualReview) activity.updateNotice("Kontrolujem novú verziu Androidu…");
        EXECUTOR.execute(() -> {
            if (destroyed) return;
            try {
                // The catalog body is capped at 64 KiB.
                byte[] bytes = read("https://updates.example/chat/updates/latest.json", 64 * 1024);
                JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                if (root.getInt("schema") != 1) throw new IOException("Unsupported release catalog.");
                JSONObject android = root.getJSONObject("products").getJSONObject("android");
                int code = android.getInt("versionCode");
                String version = android.getString("version");
                String file = android.getString("file");
                long size = android.getLong("size");
                String expectedHash = android.getString("sha256");
                // Comparing getDouble with the int and long values rejects fractional numbers, for
                // example a versionCode of 12.5, which getInt would coerce to 12; the exact file
                // name pattern also keeps the download path to one fixed shape.
                if (code < 1 || android.getDouble("versionCode") != code
                        || android.getDouble("size") != size
                        || !version.matches("\\d+\\.\\d+\\.\\d+")
                        || !file.equals("Torvitor-Chat-Android-" + version + ".apk")
                        || size < 32L * 1024L || size > MAX_APK_BYTES
                        || !expectedHash.matches("[a-f0-9]{64}")) {
                    throw new IOException("Invalid Android release.");
                }
                // A release at or below this build's version is not offered, and any leftover APK is
                // removed.
                if (code <= BuildConfig.VERSION_CODE) {
                    delete(apk);
                    saveCheck();
                    if (manualReview) notice("Používaš aktuálnu Android verziu.");
                    return;
                }
                // Re-download only when the cached file is missing or differs in length or hash
                // from the catalog entry.
                if (!apk.isFile() || apk.length() != size || !expectedHash.equals(digest(apk))) {
                    delete(apk);
                    download(file, size);
                }
                // Hashing again covers a freshly downloaded file as well as the reused one.
                if (!expectedHash.equals(digest(apk))) throw new IOException("APK hash mismatch.");
                verifyPackage(code, version);
                // commit() writes synchronously; a failed write aborts the offer because install()
                // later reads these keys.
                if (!preferences.edit().putInt("ready_code", code)
                        .putString("ready_version", version)
                        .putString("ready_hash", expectedHash)
                        .commit()) throw new IOException("Update metadata storage failed.");
                // The check time is saved only on success, so failed checks are retried by the
                // next automatic call instead of waiting an hour.
                saveCheck();
                activity.runOnUiThread(() -> {
                    // Automatic checks do not show the same build twice; a manual review always
                    // shows it.
                    if (destroyed || !manualReview
                            && preferences.getInt("offered_code", 0) == code) return;
                    activity.updateNotice("Aktualizácia " + version
                            + " je stiahnutá a overená. Inštaláciu potvrď v Androide.");
                    // Accepting and declining both record offered_code, which is what stops later
                    // automatic checks from presenting this build again.
                    activity.offerUpdate(version, () -> {
                        if (!preferences.edit().putInt("offered_code", code).commit()) {
                            activity.updateNotice("Nastavenie aktualizácie sa nepodarilo uložiť.");
                            return;
                        }
                        // Resumed by the next check() once the user returns from the settings screen.
                        pendingInstall = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                && !activity.getPackageManager().canRequestPackageInstalls()) {
                            try {
                                // Opens the per-app install permission screen for this package;
                                // the next check() after returning picks up pendingInstall.
                                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + activity.getPackageName())));
                            } catch (ActivityNotFoundException error) {
                                pendingInstall = false;
                                activity.updateNotice("V nastaveniach Androidu povoľ inštaláciu aplikácií z Torvitor Chat.");
                            }
                        } else {
                            pendingInstall = false;
                            install();
                        }
                    }, () -> {
                        if (!preferences.edit().putInt("offered_code", code).commit()) {
                            activity.updateNotice("Nastavenie aktualizácie sa nepodarilo uložiť.");
                        }
                    });
                });
            } catch (IOException | JSONException | NoSuchAlgorithmException | PackageManager.NameNotFoundException error) {
                Log.e("TorvitorChat", "Automatic update failed: "
                        + error.getClass().getSimpleName());
                try {
                    delete(apk);
                } catch (IOException deleteError) {
                    Log.e("TorvitorChat", "Update cleanup failed.");
                }
                notice("Aktualizáciu sa nepodarilo stiahnuť alebo overiť. Skús kontrolu znova v nastaveniach chatu.");
            } finally {
                // Posted after any offer runnable from this task, so the UI thread sees the offer
                // before checking is cleared.
                activity.runOnUiThread(() -> checking = false);
            }
        });
    }

    /**
     * Throws on a failed write so the caller's catch treats it like any other update failure.
     */
    private void saveCheck() throws IOException {
        if (!preferences.edit().putLong("last_check", System.currentTimeMillis()).commit()) {
            throw new IOException("Update preference storage failed.");
        }
    }

    /**
     * Redirects are not followed, so a 3xx response reaches the callers as a non-200 status and
     * fails the request.
     */
    private HttpsURLConnection connect(String url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        return connection;
    }

    /**
     * Buffers the whole 200 response in memory, failing on any other status, on destruction, or
     * when the body would exceed maxBytes.
     */
    private byte[] read(String url, int maxBytes) throws IOException {
        HttpsURLConnection connection = connect(url);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Release HTTP error.");
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (destroyed) throw new IOException("Update activity closed.");
                    // Example: with 63,488 bytes buffered and a 4,096-byte read against a 65,536
                    // limit, 67,584 exceeds it and the read throws before writing.
                    if (output.size() + read > maxBytes) throw new IOException("Release catalog too large.");
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Streams the named release file into the cached APK path, creating its directory if needed; a
     * partial file left by a failure is deleted by the caller's catch block.
     */
    private void download(String fileName, long expectedSize) throws IOException {
        File directory = apk.getParentFile();
        if (directory == null || !directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Update directory unavailable.");
        }
        notice("Nová verzia Torvitor Chat sa automaticky sťahuje.");
        HttpsURLConnection connection = connect("https://updates.example/chat/updates/" + fileName);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("APK HTTP error.");
            try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(apk)) {
                byte[] buffer = new byte[65_536];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Counting before the checks means a body one byte over expectedSize is
                    // refused before that chunk is written.
                    total += read;
                    if (destroyed) throw new IOException("Update activity closed.");
                    if (total > expectedSize) throw new IOException("APK exceeds release size.");
                    output.write(buffer, 0, read);
                }
                // A body shorter than the catalog size is rejected here rather than by the later
                // hash comparison.
                if (total != expectedSize) throw new IOException("Incomplete APK.");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Produces lowercase hex so the result can be compared directly with the catalog value, which
     * must match [a-f0-9]{64}.
     */
    private String digest(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65_536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        // Masking with 0xff turns the signed byte into 0 to 255, so -1 becomes ff rather than a
        // sign-extended value.
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }

    /**
     * Parses the downloaded archive and looks up the installed app with the same flags, then
     * requires the same package name, the expected version code and name, and a matching signer.
     */
    private void verifyPackage(int versionCode, String version)
            throws IOException, PackageManager.NameNotFoundException {
        PackageManager packageManager = activity.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo archive = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), flags);
        if (archive == null
                || !activity.getPackageName().equals(archive.packageName)
                || archive.versionCode != versionCode
                || !version.equals(archive.versionName)) {
            throw new IOException("APK package mismatch.");
        }
        Signature[] archiveSignatures;
        Signature[] installedSignatures;
        // From API 28 the signer comes from signingInfo; older releases use the signatures array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            archiveSignatures = archive.signingInfo == null
                    ? null : archive.signingInfo.getApkContentsSigners();
            installedSignatures = installed.signingInfo == null
                    ? null : installed.signingInfo.getApkContentsSigners();
        } else {
            archiveSignatures = archive.signatures;
            installedSignatures = installed.signatures;
        }
        // The update must be signed by exactly the same single certificate as the installed app.
        if (archiveSignatures == null || installedSignatures == null
                || archiveSignatures.length != 1 || installedSignatures.length != 1
                || !Arrays.equals(archiveSignatures[0].toByteArray(),
                installedSignatures[0].toByteArray())) {
            throw new IOException("APK signing identity mismatch.");
        }
    }

    /**
     * Re-checks the file against the stored ready code and hash on the executor, because the
     * cached APK could change between the offer and the user's confirmation.
     */
    private void install() {
        if (destroyed || !apk.isFile()) {
            activity.updateNotice("Aktualizácia už nie je dostupná. Znova skontroluj nové vydanie.");
            return;
        }
        // While another job runs, the install is deferred and resumed by the next check().
        if (checking) {
            pendingInstall = true;
            return;
        }
        checking = true;
        EXECUTOR.execute(() -> {
            try {
                if (destroyed) return;
                int code = preferences.getInt("ready_code", 0);
                // The defaults fail both tests when nothing was stored: ready_code 0 is never
                // above the current build, and an empty hash never equals a 64-character digest.
                if (code <= BuildConfig.VERSION_CODE
                        || !preferences.getString("ready_hash", "").equals(digest(apk))) {
                    throw new IOException("Verified APK is no longer available.");
                }
                verifyPackage(code, preferences.getString("ready_version", ""));
                activity.runOnUiThread(() -> {
                    if (!destroyed) launchInstaller();
                });
            } catch (IOException | NoSuchAlgorithmException | PackageManager.NameNotFoundException error) {
                Log.e("TorvitorChat", "Install verification failed: "
                        + error.getClass().getSimpleName());
                notice("Aktualizácia neprešla kontrolou. Znova skontroluj nové vydanie.");
            } finally {
                activity.runOnUiThread(() -> checking = false);
            }
        });
    }

    /**
     * When the activity is not in the foreground, the install is deferred to the next check()
     * instead of launching the installer.
     */
    private void launchInstaller() {
        if (!activity.isUpdateForeground()) {
            pendingInstall = true;
            return;
        }
        try {
            // FileProvider throws IllegalArgumentException when the file lies outside the paths
            // configured for this authority, which the catch below reports.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".updates", apk);
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException | IllegalArgumentException | SecurityException error) {
            Log.e("TorvitorChat", "System installer unavailable: "
                    + error.getClass().getSimpleName());
            activity.updateNotice("Systémovú inštaláciu sa nepodarilo otvoriť. Skontroluj povolenie inštalácie v Androide.");
        }
    }

    /**
     * A missing file counts as success; only a failed delete of an existing file throws.
     */
    private void delete(File file) throws IOException {
        if (file.exists() && !file.delete()) throw new IOException("Update file cleanup failed.");
    }

    /**
     * Can be called from any thread; the text is posted to the UI thread and dropped once
     * destroyed is set.
     */
    private void notice(String text) {
        activity.runOnUiThread(() -> {
            if (!destroyed) activity.updateNotice(text);
        });
    }

    /**
     * Only sets the flag: running loops stop at their next chunk, queued tasks return early, and
     * the shared executor keeps running.
     */
    void destroy() {
        destroyed = true;
    }
}
