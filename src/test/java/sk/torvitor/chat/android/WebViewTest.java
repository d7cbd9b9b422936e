/*
 * Robolectric tests of how the app's WebViewClient and WebChromeClient handle navigation, load
 * errors, a renderer crash, file picking, media permissions, JavaScript confirms, fullscreen video
 * and the back key. Each test calls launch() first and then fetches the clients from the current
 * WebView's shadow. It drives them with hand-made WebResourceRequest and PermissionRequest objects
 * and asserts on the views, started intents, dialogs and toasts that result. Error callbacks are
 * followed by idle() before the error panel's visibility is checked.
 */
package sk.torvitor.chat.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.robolectric.shadows.ShadowToast;

public class WebViewTest extends ChatTestSupport {
	/**
	 * Builds a minimal request that is always a GET with no headers, no redirect and a user
	 * gesture, so the tests vary only the URL and whether it is for the main frame.
	 */
	private static WebResourceRequest request(String url, boolean mainFrame) {
		return new WebResourceRequest() {
			@Override public Uri getUrl() {return Uri.parse(url);}
			@Override public boolean isForMainFrame() {return mainFrame;}
			@Override public boolean isRedirect() {return false;}
			@Override public boolean hasGesture() {return true;}
			@Override public String getMethod() {return "GET";}
			@Override public Map<String, String> getRequestHeaders() {return Map.of();}
		};
	}

	/** What the page asks of the user's camera or microphone, and what it was answered. */
	private static final class MediaRequest extends PermissionRequest {
		final String origin;
		final String[] resources;
		/**
		 * Stays null until grant is called, and then holds the array the app passed.
		 */
		String[] granted;
		/**
		 * Set only by deny, so a request the app never answers leaves both granted and denied
		 * unset.
		 */
		boolean denied;

		MediaRequest(String origin, String... resources) {
			this.origin = origin;
			this.resources = resources;
		}

		@Override public Uri getOrigin() {return Uri.parse(origin);}
		@Override public String[] getResources() {return resources;}
		@Override public void grant(String[] resources) {granted = resources;}
		@Override public void deny() {denied = true;}
	}

	@Test
	public void linksStayOnTheChatGoToAnotherAppOrAreIgnored() {
		launch();
		var client = shadowOf(webView()).getWebViewClient();
		// A main-frame link on the chat's own host gives false, so the WebView loads it itself and
		// no other activity starts.
		assertFalse(client.shouldOverrideUrlLoading(webView(), request("https://chat.example/web-chat/room", true)));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A mailto link gives true, meaning the WebView does not load it, yet no activity starts
		// either: it is ignored.
		assertTrue(client.shouldOverrideUrlLoading(webView(), request("mailto:someone@chat.example", true)));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A link to another host is handed to the system as ACTION_VIEW carrying the same URL.
		assertTrue(client.shouldOverrideUrlLoading(webView(), request("https://other.example/page", true)));
		var started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://other.example/page", started.getDataString());

		// checkActivities(true) makes Robolectric fail startActivity when nothing resolves the
		// intent, so opening this link fails and the app shows a toast instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webView(), request("http://other.example/", true)));
		assertTrue(ShadowToast.showedToast("Odkaz sa nepodarilo otvoriť."));
	}

	@Test
	public void connectionErrorsShowThePanelAndRetryReloads() {
		launch();
		var client = shadowOf(webView()).getWebViewClient();
		// A failed subresource (mainFrame false) and a 404 on the page itself both leave the panel
		// hidden, while the 503 below shows it.
		client.onReceivedError(webView(), request("https://chat.example/app.js", false), null);
		client.onReceivedHttpError(webView(), request(CHAT_URL, true),
				new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Map.of(), new ByteArrayInputStream(new byte[0])));
		idle();
		assertEquals(View.GONE, errorPanel().getVisibility());

		// Only an error on the main frame shows the panel; its first child is the message and its
		// second the retry button.
		client.onReceivedError(webView(), request(CHAT_URL, true), null);
		idle();
		assertEquals(View.VISIBLE, errorPanel().getVisibility());
		var panel = (LinearLayout) errorPanel();
		assertEquals(activity.getString(R.string.connection_error), ((TextView) panel.getChildAt(0)).getText().toString());
		var retry = (Button) panel.getChildAt(1);
		assertEquals(activity.getString(R.string.retry), retry.getText().toString());
		// Loading about:blank first makes the later getLastLoadedUrl check prove that retry
		// reloaded CHAT_URL, not that the launch load is still the last one.
		webView().loadUrl("about:blank");
		retry.performClick();
		assertEquals(CHAT_URL, shadowOf(webView()).getLastLoadedUrl());
		assertEquals(View.GONE, errorPanel().getVisibility());

		client.onReceivedHttpError(webView(), request(CHAT_URL, true),
				new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", Map.of(), new ByteArrayInputStream(new byte[0])));
		idle();
		assertEquals(View.VISIBLE, errorPanel().getVisibility());
		// After a page start and an SSL error, the handler is cancelled, so the load never
		// proceeds past the certificate error, and the panel is still visible.
		client.onPageStarted(webView(), CHAT_URL, null);
		SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
		client.onReceivedSslError(webView(), handler, null);
		idle();
		assertTrue(((ShadowSslErrorHandler) Shadow.extract(handler)).wasCancelCalled());
		assertEquals(View.VISIBLE, errorPanel().getVisibility());

		var connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
		webView().loadUrl("about:blank");
		// A network becoming available, delivered to every registered network callback, reloads
		// the chat and hides the panel.
		connectivity.getNetworkCallbacks().forEach(callback -> callback.onAvailable(ShadowNetwork.newInstance(1)));
		idle();
		assertEquals(CHAT_URL, shadowOf(webView()).getLastLoadedUrl());
		assertEquals(View.GONE, errorPanel().getVisibility());
	}

	@Test
	public void rendererCrashReplacesTheWebViewAndResumeRecoversThePage() {
		launch();
		var crashed = webView();
		// Returning true tells Android that the app handled the renderer's death, so its process
		// is not killed. The crashed view is destroyed and a new one takes index 0 of the root and
		// loads CHAT_URL.
		assertTrue(shadowOf(crashed).getWebViewClient().onRenderProcessGone(crashed, null));
		assertTrue(shadowOf(crashed).wasDestroyCalled());
		assertNotSame(crashed, root().getChildAt(0));
		assertSame(webView(), root().getChildAt(0));
		assertEquals(CHAT_URL, shadowOf(webView()).getLastLoadedUrl());

		// evaluated(...) is expected to be 0 right after resume and 1 after two finished loads. So
		// recovery waits for a finished load, and the second finish does not run it again.
		controller.pause().resume();
		assertEquals(0, evaluated("window.recoverAndroidConnection"));
		engine().finishPageLoad();
		engine().finishPageLoad();
		assertEquals(1, evaluated("window.recoverAndroidConnection?.()"));
	}

	@Test
	public void fileChooserHandsThePickedFileToThePage() {
		launch();
		var chrome = shadowOf(webView()).getWebChromeClient();
		var answers = new ArrayList<Uri[]>();
		ValueCallback<Uri[]> callback = answers::add;
		var params = new WebChromeClient.FileChooserParams() {
			@Override public int getMode() {return MODE_OPEN;}
			@Override public String[] getAcceptTypes() {return new String[] {"*/*"};}
			@Override public boolean isCaptureEnabled() {return false;}
			@Override public CharSequence getTitle() {return null;}
			@Override public String getFilenameHint() {return null;}
			@Override public Intent createIntent() {return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");}
		};
		// Asking for a second chooser while one is pending puts exactly one null into the
		// callback, so one of the two requests ends as cancelled before any file is picked.
		assertTrue(chrome.onShowFileChooser(webView(), callback, params));
		assertTrue(chrome.onShowFileChooser(webView(), callback, params));
		assertEquals(1, answers.size());
		assertNull(answers.get(0));

		var picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		var picked = Uri.parse("content://media/external/file/7");
		// A RESULT_OK answer whose data holds one URI reaches the page as a one-element array.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertArrayEquals(new Uri[] {picked}, answers.get(1));

		chrome.onShowFileChooser(webView(), callback, params);
		// A cancelled pick delivers null, which is how WebView releases a file input without a
		// file.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_CANCELED, null);
		assertEquals(3, answers.size());
		assertNull(answers.get(2));
	}

	@Test
	public void mediaPermissionIsAskedGrantedDeniedOrSentToSettings() {
		launch();
		var chrome = shadowOf(webView()).getWebChromeClient();
		var wrongOrigin = new MediaRequest("https://evil.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
		var wrongResource = new MediaRequest("https://chat.example/", PermissionRequest.RESOURCE_MIDI_SYSEX);
		// Requests from a foreign origin, or for MIDI sysex from the chat's own origin, are denied
		// without asking Android for anything.
		chrome.onPermissionRequest(wrongOrigin);
		chrome.onPermissionRequest(wrongResource);
		assertTrue(wrongOrigin.denied && wrongResource.denied);

		var first = new MediaRequest("https://chat.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
		chrome.onPermissionRequest(first);
		// An audio request from the chat asks Android for RECORD_AUDIO. Refusing it denies the
		// page and shows a dialog, which the test dismisses.
		var asked = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
		answerPermissions(false);
		assertTrue(first.denied);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		idle();

		// Asked before and denied without a rationale: permanently denied, so the settings dialog.
		var again = new MediaRequest("https://chat.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
		chrome.onPermissionRequest(again);
		assertTrue(again.denied);
		var dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		var settings = startedByPositiveButton(dialog);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:sk.torvitor.chat.android", settings.getDataString());

		// Clearing the app's preferences file makes the next request ask Android again, and
		// granting the permission grants the page exactly the resource it asked for.
		activity.getSharedPreferences("torvitor_chat_preferences", Context.MODE_PRIVATE).edit().clear().commit();
		var granted = new MediaRequest("https://chat.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
		chrome.onPermissionRequest(granted);
		answerPermissions(true);
		assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, granted.granted);
		var already = new MediaRequest("https://chat.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
		// Once RECORD_AUDIO is held, a later request is granted at once, with no answerPermissions
		// step.
		chrome.onPermissionRequest(already);
		assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, already.granted);
	}

	@Test
	public void confirmDialogAnswersThePageOrCancelsOtherOrigins() {
		launch();
		var chrome = shadowOf(webView()).getWebChromeClient();
		List<Boolean> confirmed = new ArrayList<>();
		JsResult.ResultReceiver receiver = result -> confirmed.add(result.getResult());
		var foreign = new JsResult(receiver);
		// A confirm from another origin still returns true, claiming the dialog, but its result is
		// cancelled, so the page's confirm() yields false.
		assertTrue(chrome.onJsConfirm(webView(), "https://evil.example/", "Pay?", foreign));
		assertTrue(((ShadowJsResult) Shadow.extract(foreign)).wasCancelled());

		assertTrue(chrome.onJsConfirm(webView(), CHAT_URL, "Confirm the QR login?", new JsResult(receiver)));
		var dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The dialog shows the page's message as given. The positive button sends true to the
		// receiver, and the negative button cancels the result.
		assertEquals("Confirm the QR login?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of(true), confirmed);
		var declined = new JsResult(receiver);
		chrome.onJsConfirm(webView(), CHAT_URL, "Again?", declined);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(((ShadowJsResult) Shadow.extract(declined)).wasCancelled());
	}

	@Test
	public void fullscreenVideoKeepsTheScreenOnUntilBackOrHide() {
		launch();
		var chrome = shadowOf(webView()).getWebChromeClient();
		// An array, so that the effectively final lambdas below can count the calls to the custom
		// view callback.
		var hidden = new int[1];
		var video = new View(activity);
		// Fullscreen adds the video view to the root, makes the WebView INVISIBLE (not GONE) and
		// keeps the screen on.
		chrome.onShowCustomView(video, () -> hidden[0]++);
		assertSame(root(), video.getParent());
		assertEquals(View.INVISIBLE, webView().getVisibility());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		// Back leaves fullscreen: the video is removed, the WebView shows again, the
		// keep-screen-on flag is cleared and the callback runs once.
		activity.onBackPressed();
		assertNull(video.getParent());
		assertEquals(View.VISIBLE, webView().getVisibility());
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals(1, hidden[0]);

		chrome.onShowCustomView(video, () -> hidden[0]++);
		chrome.onHideCustomView();
		// A second hide with nothing shown must not call the callback again, so the count is 2,
		// not 3.
		chrome.onHideCustomView();
		assertNull(video.getParent());
		assertEquals(2, hidden[0]);
	}

	@Test
	public void backRetriesLetsThePageHandleItGoesBackOrFinishes() {
		launch();
		shadowOf(webView()).getWebViewClient().onReceivedError(webView(), request(CHAT_URL, true), null);
		idle();
		webView().loadUrl("about:blank");
		// While the error panel shows, back acts as retry: it reloads CHAT_URL and hides the
		// panel.
		activity.onBackPressed();
		assertEquals(CHAT_URL, shadowOf(webView()).getLastLoadedUrl());
		assertEquals(View.GONE, errorPanel().getVisibility());

		activity.onBackPressed();
		// Otherwise back first asks the page through window.handleAndroidBack. "true" means the
		// page handled it, so nothing else happens.
		answer("window.handleAndroidBack", "true");
		shadowOf(webView()).setCanGoBack(true);
		activity.onBackPressed();
		// When the page declines and the WebView has history, back calls goBack once and the
		// activity stays open.
		answer("window.handleAndroidBack", "false");
		assertEquals(1, shadowOf(webView()).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		shadowOf(webView()).setCanGoBack(false);
		activity.onBackPressed();
		// When the page declines and there is no history, goBack is not called again and the
		// activity finishes.
		answer("window.handleAndroidBack", "false");
		assertEquals(1, shadowOf(webView()).getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}
}
