// Stand-in for the WebView engine (Chromium), which Robolectric lacks: gives androidx.webkit the engine's
// glue through WebView.getWebViewClassLoader, reports the page's load progress, keeps every evaluated
// script, and plays the page's part for tests (posting bridge messages, finishing a load).
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowEngineWebView extends ShadowWebView {
	public record Script(String source, String[] allowedOriginRules) {}
	public record Evaluation(String script, ValueCallback<String> callback) {}
	record Registration(String[] allowedOriginRules, InvocationHandler listener) {}

	@RealObject private WebView realWebView;
	final Map<String, Registration> listeners = new LinkedHashMap<>();
	final List<Script> scripts = new ArrayList<>();
	private final List<Evaluation> evaluated = new ArrayList<>();
	private int progress;

	@Implementation
	protected static ClassLoader getWebViewClassLoader() {
		return ShadowEngineWebView.class.getClassLoader();
	}

	@Implementation
	protected int getProgress() {
		return progress;
	}

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		evaluated.add(new Evaluation(script, callback));
		super.evaluateJavascript(script, callback);
	}

	/** Every script evaluated in this view with its callback, oldest first. */
	public List<Evaluation> getEvaluations() {
		return evaluated;
	}

	public List<Script> getDocumentStartScripts() {
		return scripts;
	}

	/** The page finishes loading: progress 100, then onPageFinished. */
	public void finishPageLoad() {
		progress = 100;
		if (getWebChromeClient() != null) getWebChromeClient().onProgressChanged(realWebView, 100);
		getWebViewClient().onPageFinished(realWebView, realWebView.getUrl());
	}

	/**
	 * A frame of the given origin posts data to the named listener, delivered only where the listener's
	 * origin rules allow that origin, as the engine does.
	 */
	public void postMessage(String listenerName, String origin, boolean mainFrame, String data) throws Throwable {
		var registration = listeners.get(listenerName);
		if (registration == null || !allowed(registration.allowedOriginRules(), origin)) return;
		var onPostMessage = WebMessageListenerBoundaryInterface.class.getMethod("onPostMessage", WebView.class,
				InvocationHandler.class, Uri.class, boolean.class, InvocationHandler.class);
		registration.listener().invoke(null, onPostMessage, new Object[] {realWebView,
				SupportLibReflectionUtil.message(data), Uri.parse(origin), mainFrame,
				SupportLibReflectionUtil.replyProxy()});
	}

	private static boolean allowed(String[] rules, String origin) {
		return Arrays.stream(rules).anyMatch(rule -> rule.equals("*") || rule.equalsIgnoreCase(origin));
	}
}
