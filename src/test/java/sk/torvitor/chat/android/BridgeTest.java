/*
 * Drives the native bridge of the main activity through messages the page posts, and checks what
 * each message changes: the window background, notification permission and delivery, APK downloads
 * and shared-text insertion. Every test launches the activity and then plays the page's part
 * through the engine shadow. It either posts JSON messages or answers scripts that the app
 * evaluated. Results are read from Android shadows such as the notification and download managers,
 * toasts and shared preferences, and from the list of scripts the app ran in the page.
 */
package sk.torvitor.chat.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends ChatTestSupport {
	/**
	 * A valid theme message asking for the light window; the first test derives bad variants of it
	 * by editing its text.
	 */
	private static final String LIGHT = "{\"type\":\"windowTheme\",\"dark\":false}";

	/**
	 * Reads the root view's background colour, which theme messages change; the cast only works
	 * while that background is a plain colour drawable.
	 */
	private int background() {
		return ((ColorDrawable) root().getBackground()).getColor();
	}

	@Test
	public void bridgeIsInstalledForTheChatOriginAndIgnoresUntrustedOrBadMessages() throws Throwable {
		launch();
		var scripts = engine().getDocumentStartScripts();
		assertEquals(1, scripts.size());
		// There is exactly one start script, and it may run only on the chat origin, so no other
		// site gets the bridge object.
		assertArrayEquals(new String[] {"https://chat.example"}, scripts.get(0).allowedOriginRules());
		assertTrue(scripts.get(0).source().contains("Object.defineProperty(window,'torvitorAndroid'"));

		// Two messages that must be ignored: one from another origin, and one whose main-frame
		// flag is false.
		engine().postMessage("torvitorNativeBridge", "https://evil.example", true, LIGHT);
		engine().postMessage("torvitorNativeBridge", "https://chat.example", false, LIGHT);
		// Padding with 351,000 spaces keeps the JSON valid but makes the message too large to be
		// handled.
		bridge(LIGHT.replace("}", " ".repeat(351_000) + "}"));
		bridge("{\"type\":\"windowTheme\"");
		bridge("{\"type\":\"unknown\",\"dark\":false}");
		// The background still has its dark starting colour, which shows that none of the five
		// messages above was applied.
		assertEquals(Color.rgb(19, 26, 40), background());
	}

	@Test
	public void pageThemeIsAppliedAndKeptForTheNextStart() throws Throwable {
		launch();
		bridge(LIGHT);
		assertEquals(Color.rgb(245, 247, 251), background());
		// A full shutdown followed by a fresh launch shows that the light choice was stored, not
		// merely held by the first activity.
		controller.pause().stop().destroy();
		launch();
		assertEquals(Color.rgb(245, 247, 251), background());
	}

	@Test
	public void notificationsAreOfferedOnceEnabledShownAndDisabled() throws Throwable {
		launch();
		var manager = activity.getSystemService(NotificationManager.class);
		var preferences = activity.getSharedPreferences("torvitor_chat_preferences", Context.MODE_PRIVATE);
		bridge("{\"type\":\"notifyIncomingCall\"}");
		// Before the page has finished loading, notifications are off, so an incoming-call message
		// shows nothing under id 2.
		assertNull(shadowOf(manager).getNotification(2));

		// Finishing the first page load is what brings up the notification permission prompt.
		engine().finishPageLoad();
		var asked = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
		answerPermissions(true);
		assertTrue(preferences.getBoolean("notifications_enabled", false));
		assertNotNull(manager.getNotificationChannel("torvitor_chat_messages"));
		// Granting the permission also tells the page, exactly once, that notifications are on.
		assertEquals(1, evaluated("window.torvitorAndroid?.setNotificationsEnabled(true)"));
		engine().finishPageLoad();
		// A second page load leaves the same request record in place, so the prompt is not shown
		// again once it has been answered.
		assertSame(asked, shadowOf(activity).getLastRequestedPermission());

		bridge("{\"type\":\"notifyIncomingCall\"}");
		bridge("{\"type\":\"notifyMessage\"}");
		// Calls are posted under notification id 2 and messages under id 1.
		assertNotNull(shadowOf(manager).getNotification(2));
		assertNotNull(shadowOf(manager).getNotification(1));

		manager.cancelAll();
		// A stored push device id lets the test check that disabling notifications also drops the
		// push registration.
		activity.getSharedPreferences("torvitor_push_registration", Context.MODE_PRIVATE).edit()
				.putString("deviceId", "device").commit();
		bridge("{\"type\":\"disableNotifications\"}");
		assertFalse(preferences.getBoolean("notifications_enabled", true));
		assertFalse(activity.getSharedPreferences("torvitor_push_registration", Context.MODE_PRIVATE).contains("deviceId"));
		assertEquals(1, evaluated("window.torvitorAndroid?.setNotificationsEnabled(false)"));
		bridge("{\"type\":\"notifyMessage\"}");
		// With the preference cleared, a new message posts nothing at all.
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void apkDownloadsOnlyFromTheCheckedChatPaths() throws Throwable {
		launch();
		var manager = shadowOf(activity.getSystemService(DownloadManager.class));
		bridge("{\"type\":\"downloadApk\",\"url\":\"https://chat.example/downloads/Torvitor-Chat-Android.apk\"}");
		bridge("{\"type\":\"downloadApk\",\"url\":\"https://chat.example/updates/Torvitor-Chat-Android-1.2.3.apk\"}");
		// Both accepted paths are queued: the fixed name under the downloads folder, and a name
		// with a three-part version under updates.
		assertEquals(2, manager.getRequestCount());
		var request = shadowOf(manager.getRequest(1));
		assertEquals("https://chat.example/updates/Torvitor-Chat-Android-1.2.3.apk", request.getUri().toString());
		// The file keeps the name from its URL inside the public Download folder.
		assertTrue(request.getDestination().toString().endsWith("/Download/Torvitor-Chat-Android-1.2.3.apk"));

		// Refused cases are another host, plain HTTP, another path, and a version with only two
		// parts; each one shows the invalid-upgrade toast.
		for (var url : new String[] {"https://evil.example/downloads/Torvitor-Chat-Android.apk",
				"http://chat.example/downloads/Torvitor-Chat-Android.apk", "https://chat.example/other/x.apk",
				"https://chat.example/updates/Torvitor-Chat-Android-1.2.apk"}) {
			ShadowToast.reset();
			bridge("{\"type\":\"downloadApk\",\"url\":\"" + url + "\"}");
			assertTrue(url, ShadowToast.showedToast("Tento súbor nie je platný Android upgrade Torvitor Chat."));
		}
		// The request count has not grown, so none of the refused URLs was queued.
		assertEquals(2, manager.getRequestCount());
	}

	/**
	 * Builds a plain-text share intent, as another app would send it.
	 */
	private static Intent share(String text) {
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
	}

	@Test
	public void sharedTextIsQueuedLimitedAndInsertedWhenTheChatIsReady() throws Throwable {
		launch(share("first"), null);
		controller.newIntent(share("second"));
		// Blank text is dropped, while the 9,990 characters sent next exceed the message limit and
		// raise a toast.
		controller.newIntent(share("   "));
		controller.newIntent(share("x".repeat(9_990)));
		assertTrue(ShadowToast.showedToast("Zdieľaný text prekračuje limit správy."));
		// Nothing reaches the page while it is still loading; the shared texts wait in a queue.
		assertEquals(0, evaluated("window.composer"));

		engine().finishPageLoad();
		// After the load, the two queued texts go in one call, joined by a newline, guarded so the
		// call runs only when the composer function exists.
		assertEquals(1, evaluated("window.composer?.insertSharedText?.(\"first\\nsecond\") === true"));
		answer("window.composer", "true");
		// The page's true answer produces the toast saying the draft is ready.
		assertTrue(ShadowToast.showedToast("Text je pripravený v koncepte. Pred odoslaním ho skontroluj."));

		// A share that arrives while the activity is paused is inserted on resume.
		controller.pause().newIntent(share("later")).resume();
		assertEquals(1, evaluated("window.composer?.insertSharedText?.(\"later\")"));
		answer("window.composer", "null");
		// A null answer means the insert failed, which gives the toast asking the user to pick a
		// conversation and share again.
		assertTrue(ShadowToast.showedToast("Text sa nepodarilo vložiť do rozhovoru. Vyber rozhovor a zdieľaj ho znova."));

		var saved = new Bundle();
		controller.saveInstanceState(saved);
		// Recreating from saved state with the same share intent must not insert that text a
		// second time.
		launch(share("later"), saved);
		engine().finishPageLoad();
		assertEquals(0, evaluated("window.composer"));
	}
}
