package sk.torvitor.chat.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.chromium.support_lib_glue.ShadowEngineWebView;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/** Starts MainActivity as the launcher does and plays the page's part through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestSupport {
	static final String CHAT_URL = "https://chat.example/web-chat/";
	ActivityController<MainActivity> controller;
	MainActivity activity;

	static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	MainActivity launch() {
		return launch(launcherIntent(), null);
	}

	/** An hourly update check has just run, so starts stay off the release server unless a test says so. */
	@Before
	public void recentUpdateCheck() {
		RuntimeEnvironment.getApplication().getSharedPreferences("torvitor_updates", Context.MODE_PRIVATE).edit()
				.putLong("last_check", System.currentTimeMillis()).commit();
		PushRegistration.foreground = false;
	}

	MainActivity launch(Intent intent, Bundle saved) {
		controller = Robolectric.buildActivity(MainActivity.class, intent);
		if (saved == null) controller.setup(); else controller.setup(saved);
		return activity = controller.get();
	}

	ViewGroup root() {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	WebView webView() {
		for (int i = 0; i < root().getChildCount(); i++)
			if (root().getChildAt(i) instanceof WebView view) return view;
		throw new AssertionError("no WebView");
	}

	ShadowEngineWebView engine() {
		return Shadow.extract(webView());
	}

	View errorPanel() {
		return root().getChildAt(root().getChildCount() - 1);
	}

	/** The chat page finishes loading and then posts a bridge message from its main frame. */
	void bridge(String json) throws Throwable {
		engine().postMessage("torvitorNativeBridge", "https://chat.example", true, json);
		idle();
	}

	/** The system answers the app's pending permission request, granting or denying all it asked for. */
	void answerPermissions(boolean grant) {
		ShadowActivity.IntentForResult request;
		do request = shadowOf(activity).getNextStartedActivityForResult();
		while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction()));
		var names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		if (grant) shadowOf(activity.getApplication()).grantPermissions(names);
		var results = new int[names.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
				Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		idle();
	}

	/** The user presses the dialog's positive button; returns the activity that this press started. */
	Intent startedByPositiveButton(AlertDialog dialog) {
		while (shadowOf(activity).getNextStartedActivity() != null) continue;
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the background work the app started meets the condition. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			idle();
			if (condition.getAsBoolean()) return;
		}
		fail("condition not met in time");
	}

	List<ShadowEngineWebView.Evaluation> evaluations(String prefix) {
		return engine().getEvaluations().stream().filter(run -> run.script().startsWith(prefix)).toList();
	}

	long evaluated(String prefix) {
		return evaluations(prefix).size();
	}

	/** The result the page got for a request: the script's arguments after the request id. */
	String reply(String function, String request) {
		var prefix = "window.torvitorAndroid?." + function + "(\"" + request + "\",";
		var runs = evaluations(prefix);
		return runs.isEmpty() ? null : runs.get(runs.size() - 1).script().substring(prefix.length());
	}

	/** The page answers the latest evaluation of a script that starts with the prefix. */
	void answer(String prefix, String result) {
		var runs = evaluations(prefix);
		runs.get(runs.size() - 1).callback().onReceiveValue(result);
		idle();
	}
}
