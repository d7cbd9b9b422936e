// Stand-in for the WebView engine's (Chromium's) reading of a file picker's result, which Robolectric lacks:
// the picked document, or every item of a multiple pick; nothing when the pick was cancelled.
package org.chromium.support_lib_glue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowEngineFileChooserParams {
	@Implementation
	protected static Uri[] parseResult(int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null) return null;
		var clip = data.getClipData();
		if (clip == null) return data.getData() == null ? null : new Uri[] {data.getData()};
		var uris = new Uri[clip.getItemCount()];
		for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
		return uris;
	}
}
