/*
 * Checks how the activity first opens the chat: the URL it loads, the dark default background or a
 * saved light one, and how saved WebView history is used when the activity is recreated.
 */
package sk.torvitor.chat.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;

public class OpenChatTest extends ChatTestSupport {
	private int background() {
		return ((ColorDrawable) root().getBackground()).getColor();
	}

	@Test
	public void opensTheChatDarkWithTheProgressBarHidden() {
		launch();
		assertEquals(CHAT_URL, shadowOf(webView()).getLastLoadedUrl());
		assertEquals(Color.rgb(19, 26, 40), background());
		// The progress bar sits second among the root's children and starts hidden, and so does
		// the error panel.
		assertEquals(View.GONE, ((ProgressBar) root().getChildAt(1)).getVisibility());
		assertEquals(View.GONE, errorPanel().getVisibility());
	}

	@Test
	public void savedLightThemeIsUsedOnTheNextStart() {
		launch().getSharedPreferences("torvitor_chat_preferences", Context.MODE_PRIVATE).edit()
				.putBoolean("dark_window", false).commit();
		controller.pause().stop().destroy();
		launch();
		assertEquals(Color.rgb(245, 247, 251), background());
	}

	@Test
	public void recreationRestoresHistoryAndLoadsAfreshOnlyWithoutIt() {
		launch();
		// Two history entries are pushed so that the restore can show both the last URL and a way
		// back.
		shadowOf(webView()).pushEntryToHistory(CHAT_URL);
		shadowOf(webView()).pushEntryToHistory(CHAT_URL + "#room");
		var saved = new Bundle();
		controller.saveInstanceState(saved);
		launch(launcherIntent(), saved);
		assertEquals(CHAT_URL + "#room", webView().getUrl());
		assertTrue(webView().canGoBack());

		// An empty saved bundle carries no history, so the chat URL is loaded afresh.
		launch(launcherIntent(), new Bundle());
		assertEquals(CHAT_URL, shadowOf(webView()).getLastLoadedUrl());
	}
}
