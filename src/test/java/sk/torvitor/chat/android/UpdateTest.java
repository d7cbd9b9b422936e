/*
 * Tests the in-app update flow against a local release server that holds the built APK and a
 * catalog describing it. Before each test, the APK is copied into the release folder and the
 * catalog names it with version code 25, its real size and its SHA-256 hash. The app is expected
 * to download the file to its cache and check its size, its hash, and that the archive has the
 * same signer as the installed app. Only then does it offer the update in a dialog and hand the
 * file to the system installer.
 */
package sk.torvitor.chat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSigningInfo;

import stubs.StubServers;

public class UpdateTest extends ChatTestSupport {
	/**
	 * This file must already exist in the target folder, because the copy before each test reads
	 * it.
	 */
	private static final Path RELEASE = Path.of("target/Torvitor-Chat-Android-1.0.24.apk");
	private static final String FAILED = "Aktualizáciu sa nepodarilo stiahnuť alebo overiť. Skús kontrolu znova v nastaveniach chatu.";
	/**
	 * Prefix of the page script the app evaluates before it shows the offer; the tests answer it
	 * with false, and the dialog then appears.
	 */
	private static final String OFFER = "Boolean(window.lanClient";
	private Path releases;

	@Before
	public void releaseServer() throws Exception {
		releases = StubServers.get().releaseFolder();
		Files.copy(RELEASE, releases.resolve(RELEASE.getFileName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		publish(25, "1.0.24", Files.size(RELEASE), sha256(RELEASE));
	}

	private static String sha256(Path file) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
	}

	/** The publisher puts a release catalog on the server. */
	private void publish(int code, String version, long size, String sha256) throws Exception {
		// Writes latest.json with one android entry; the file name is built from the version, so
		// it must match a file in the release folder.
		Files.writeString(releases.resolve("latest.json"), "{\"schema\":1,\"products\":{\"android\":{\"versionCode\":"
				+ code + ",\"version\":\"" + version + "\",\"file\":\"Torvitor-Chat-Android-" + version + ".apk\",\"size\":"
				+ size + ",\"sha256\":\"" + sha256 + "\"}}}");
	}

	private File apk() {
		// Where the app keeps the downloaded update.
		return new File(activity.getCacheDir(), "updates/update.apk");
	}

	/** The device reads the signers of the installed app and of the downloaded archive. */
	private void signers(String archiveSigner) {
		var packageManager = shadowOf(activity.getPackageManager());
		// The installed app is signed by maker; the archive's signer is chosen per test, and the
		// package manager reports it for the downloaded file's path.
		packageManager.getInternalMutablePackageInfo("sk.torvitor.chat.android").signingInfo = signedBy("maker");
		var archive = activity.getPackageManager().getPackageArchiveInfo(RELEASE.toString(), 0);
		archive.signingInfo = signedBy(archiveSigner);
		packageManager.setPackageArchiveInfo(apk().getAbsolutePath(), archive);
	}

	private static SigningInfo signedBy(String signer) {
		var info = new SigningInfo();
		((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {new Signature(signer.getBytes())});
		return info;
	}

	private void startOnChat(String archiveSigner) {
		launch();
		signers(archiveSigner);
		engine().finishPageLoad();
	}

	private void manualCheck() throws Throwable {
		bridge("{\"type\":\"checkAppUpdate\"}");
	}

	private long updateStatus(String text) {
		return evaluated("window.androidAppUpdateStatus?.(\"" + text + "\")");
	}

	@Test
	public void manualCheckOffersTheVerifiedUpdateAndInstallsThroughTheSystem() throws Throwable {
		startOnChat("maker");
		// Without install permission, the offer first sends the user to the unknown-sources
		// settings for this package.
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
		manualCheck();
		await(() -> evaluated(OFFER) == 1);
		answer(OFFER, "false");
		var dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Nová verzia Torvitor Chat 1.0.24", shadowOf(dialog).getTitle().toString());
		var settings = startedByPositiveButton(dialog);
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
		assertEquals("package:sk.torvitor.chat.android", settings.getDataString());

		controller.pause();
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
		controller.resume();
		// Once the permission is granted and the activity resumes, the installer starts without
		// another tap.
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		var installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		// The APK is shared through the app's content provider, with a read grant on the view
		// intent.
		assertTrue(installer.getDataString(), installer.getDataString().startsWith("content://sk.torvitor.chat.android.updates/"));
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void laterSilencesAutomaticChecksThatRunAtMostHourly() throws Throwable {
		var preferences = RuntimeEnvironment.getApplication().getSharedPreferences("torvitor_updates", Context.MODE_PRIVATE);
		// Two hours since the last check makes the launch run an automatic check.
		preferences.edit().putLong("last_check", System.currentTimeMillis() - 7_200_000).commit();
		startOnChat("maker");
		await(() -> evaluated(OFFER) == 1);
		answer(OFFER, "false");
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Pressing Later stores the offered version code, which keeps automatic checks from
		// offering that version again.
		assertEquals(25, preferences.getInt("offered_code", 0));

		// Thirty minutes since the last check is under the hour, so resuming leaves last_check
		// untouched.
		preferences.edit().putLong("last_check", System.currentTimeMillis() - 1_800_000).commit();
		controller.pause().resume();
		Thread.sleep(300);
		idle();
		assertTrue(System.currentTimeMillis() - preferences.getLong("last_check", 0) >= 1_800_000);

		// At two hours again the check runs and refreshes last_check, but the declined version is
		// not offered again.
		preferences.edit().putLong("last_check", System.currentTimeMillis() - 7_200_000).commit();
		controller.pause().resume();
		await(() -> System.currentTimeMillis() - preferences.getLong("last_check", 0) < 60_000);
		Thread.sleep(300);
		idle();
		assertEquals(1, evaluated(OFFER));

		// A manual check ignores the declined code and offers the update once more.
		manualCheck();
		await(() -> evaluated(OFFER) == 2);
	}

	@Test
	public void currentVersionRemovesTheDownloadAndBadReleasesAreRefused() throws Throwable {
		startOnChat("maker");
		apk().getParentFile().mkdirs();
		// A leftover one-byte download lets the test see it deleted.
		Files.write(apk().toPath(), new byte[] {1});
		// A catalog with version code 24 is not newer than the installed app, so the page is told
		// it already has the current version.
		publish(24, "1.0.23", Files.size(RELEASE), sha256(RELEASE));
		manualCheck();
		await(() -> updateStatus("Používaš aktuálnu Android verziu.") == 1);
		assertFalse(apk().exists());

		var size = Files.size(RELEASE);
		var hash = sha256(RELEASE);
		// Four bad releases: a hash that does not match, a size one byte short, an archive signed
		// by someone else, and a catalog claiming 1.0.25 with code 26 for a copy of the same
		// archive.
		var bad = new Runnable[] {
				() -> uncheck(() -> publish(25, "1.0.24", size, "0".repeat(64))),
				() -> uncheck(() -> publish(25, "1.0.24", size - 1, hash)),
				() -> signers("someone else"),
				() -> uncheck(() -> {
					Files.copy(RELEASE, releases.resolve("Torvitor-Chat-Android-1.0.25.apk"),
							java.nio.file.StandardCopyOption.REPLACE_EXISTING);
					publish(26, "1.0.25", size, hash);
				})};
		for (int i = 0; i < bad.length; i++) {
			// Signers are reset to maker first, so each case breaks only one check.
			signers("maker");
			bad[i].run();
			manualCheck();
			var failures = i + 1;
			// Each case adds one more failure status, and no download is kept.
			await(() -> updateStatus(FAILED) == failures);
			assertFalse(apk().exists());
		}
		// None of the bad releases reaches the offer step.
		assertEquals(0, evaluated(OFFER));
	}

	private interface Step {void run() throws Exception;}

	/**
	 * Wraps checked exceptions so that publish and file copies can run inside the Runnable cases.
	 */
	private static void uncheck(Step step) {
		try {step.run();}
		catch (Exception failure) {throw new IllegalStateException(failure);}
	}
}
