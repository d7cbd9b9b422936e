// Stand-in for the Android device that hosts the app: Robolectric starts MainActivity as the launcher does
// (created, started, resumed) and this prints what the app did. Run it with the README's start command.
package host;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sk.torvitor.chat.android.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartChat {
	@Test
	public void start() {
		var activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		var root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("Torvitor Chat started: " + activity.getTitle());
		System.out.println("WebView loaded: " + ((WebView) root.getChildAt(0)).getUrl());
		System.out.println("Progress bar showing: " + (root.getChildAt(1).getVisibility() == View.VISIBLE));
		System.out.println("Error panel showing: " + (root.getChildAt(2).getVisibility() == View.VISIBLE));
	}
}
