package sk.torvitor.chat.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.chromium.support_lib_glue.ShadowEngineWebView;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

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

	long evaluated(String prefix) {
		return engine().getEvaluations().stream().filter(run -> run.script().startsWith(prefix)).count();
	}

	/** The page answers the latest evaluation of a script that starts with the prefix. */
	void answer(String prefix, String result) {
		var runs = engine().getEvaluations().stream().filter(run -> run.script().startsWith(prefix)).toList();
		runs.get(runs.size() - 1).callback().onReceiveValue(result);
		idle();
	}
}
