// Stand-in for the WebView engine's (Chromium's) glue that androidx.webkit loads from the WebView class
// loader: a provider factory with the document-start-script and message-listener features, whose per-WebView
// provider records scripts and listeners in ShadowEngineWebView. The engine is the system's, not the app's.
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.concurrent.Callable;

import org.robolectric.shadow.api.Shadow;

public final class SupportLibReflectionUtil {
	private SupportLibReflectionUtil() {}

	public static InvocationHandler createWebViewProviderFactory() {
		return (proxy, method, args) -> switch (method.getName()) {
			case "getSupportedFeatures" -> new String[] {"DOCUMENT_START_SCRIPT:1", "WEB_MESSAGE_LISTENER"};
			case "createWebView" -> provider(Shadow.extract((WebView) args[0]));
			default -> throw new UnsupportedOperationException(method.getName());
		};
	}

	private static InvocationHandler provider(ShadowEngineWebView engine) {
		return (proxy, method, args) -> switch (method.getName()) {
			case "addWebMessageListener" -> {
				engine.listeners.put((String) args[0], new ShadowEngineWebView.Registration((String[]) args[1], (InvocationHandler) args[2]));
				yield null;
			}
			case "removeWebMessageListener" -> engine.listeners.remove((String) args[0]);
			case "addDocumentStartJavaScript" -> {
				var script = new ShadowEngineWebView.Script((String) args[0], (String[]) args[1]);
				engine.scripts.add(script);
				yield (InvocationHandler) (handle, removal, none) -> engine.scripts.remove(script);
			}
			default -> throw new UnsupportedOperationException(method.getName());
		};
	}

	/** A message as the engine hands it to a listener: its string data, no ports. */
	static InvocationHandler message(String data) {
		return (proxy, method, args) -> switch (method.getName()) {
			case "getData" -> data;
			case "getPorts" -> new InvocationHandler[0];
			case "getSupportedFeatures" -> new String[0];
			default -> throw new UnsupportedOperationException(method.getName());
		};
	}

	/** The reply channel to the posting frame; this engine drops replies. */
	static InvocationHandler replyProxy() {
		Object[] peer = new Object[1];
		return (proxy, method, args) -> switch (method.getName()) {
			case "getOrCreatePeer" -> peer[0] != null ? peer[0] : (peer[0] = ((Callable<?>) args[0]).call());
			case "postMessage", "postMessageWithPayload" -> null;
			default -> throw new UnsupportedOperationException(method.getName());
		};
	}
}
