/*
 * Hosts the chat web app in one WebView and connects it to native Android features: file picking
 * and saving, camera and microphone access, notifications, push registration, phone-number
 * sign-in, update prompts, shared text and window theming. The page sends JSON messages through an
 * origin-restricted message listener, and handleNativeMessage routes them by type. Results go back
 * to the page through evaluateJavascript calls on window.torvitorAndroid, matched by request id.
 * Most paths check isTrustedChatPage and the resumed flag first, so page callbacks run only for
 * the chat origin while the activity is in the foreground. Pending work such as permission
 * requests, file choosers and shared text is held in fields until a later lifecycle step or result
 * callback finishes it.
 */
package sk.torvitor.chat.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single activity that owns the WebView and its overlays. All fields are read and written on the
 * main thread, because lifecycle methods, WebView callbacks and runOnUiThread lambdas all run
 * there.
 */
public final class MainActivity extends Activity {
    /**
     * Loaded on first start, after a failed state restore, on retry and after a renderer crash.
     */
    private static final String CHAT_URL = "https://chat.example/web-chat/";
    private static final String CHAT_HOST = "chat.example";
    /**
     * Request codes route onActivityResult and onRequestPermissionsResult. They must differ from
     * each other and from FILE_SAVE_REQUEST, or results would be handed to the wrong handler.
     */
    private static final int FILE_CHOOSER_REQUEST = 0x1005;
    private static final int MEDIA_PERMISSION_REQUEST = 0x1006;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 0x1007;
    /**
     * One private preferences file holds the keys dark_window, notifications_enabled,
     * notification_onboarding_seen, requested_microphone and requested_camera.
     */
    private static final String PREFERENCES = "torvitor_chat_preferences";
    /**
     * The same id is used when creating the channel and when building notifications on Android O
     * and later.
     */
    private static final String NOTIFICATION_CHANNEL = "torvitor_chat_messages";
    /**
     * Light background, used when the page reports the light theme, and the fixed background of
     * the error panel.
     */
    private static final int COLOR_BACKGROUND = Color.rgb(245, 247, 251);
    /**
     * Dark background. It is the starting value of windowBackground and matches the default of the
     * dark_window preference.
     */
    private static final int COLOR_BACKGROUND_DARK = Color.rgb(19, 26, 40);

    private WebView webView;
    private ProgressBar progressBar;
    private View errorPanel;

    /**
     * Callback of the file chooser that is currently open. A new chooser first answers the old one
     * with null, so WebView never waits on two at once.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * True from the start of an opt-in until completeNotificationOptIn runs. It blocks a second
     * system prompt and a competing onboarding prompt.
     */
    private boolean pendingNotificationOptIn;
    /**
     * Keeps a second settings dialog from stacking when several media requests are denied quickly.
     */
    private boolean mediaSettingsDialogVisible;
    /**
     * The single web media request waiting for the OS permission dialog. Further requests are
     * denied while it is set.
     */
    private PermissionRequest pendingPermissionRequest;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Set on every pause and cleared once recoverConnectionIfNeeded tells the page to recover
     * after the next resume or page load.
     */
    private boolean connectionRecoveryPending;
    /**
     * True only between onResume and onPause. Dialogs, toasts, update checks and page delivery
     * wait for it.
     */
    private boolean resumed;
    /**
     * Bound to the main looper, so updateCheck runs on the UI thread beside the other state.
     */
    private final Handler updateHandler = new Handler(Looper.getMainLooper());
    private AppUpdater appUpdater;
    private AttachmentSaver attachmentSaver;
    private static final int FILE_SAVE_REQUEST = AttachmentSaver.REQUEST_CODE;
    private OnBackInvokedCallback backInvokedCallback;
    /**
     * Checks for updates while the activity is resumed and reschedules itself every 60 * 60_000
     * ms, which is 3 600 000 ms or one hour. Once resumed turns false it stops rescheduling, and
     * onPause also removes any queued run.
     */
    private final Runnable updateCheck = new Runnable() {
        @Override public void run() {
            if (!resumed || appUpdater == null) return;
            appUpdater.check(false);
            updateHandler.postDelayed(this, 60 * 60_000L);
        }
    };
    /**
     * Shared text waiting for a resumed, fully loaded chat page. Several shares are joined with
     * newlines up to 10 000 characters.
     */
    private String pendingSharedText;

    /**
     * Root of the view tree. It holds the WebView, then the progress bar, then the error panel,
     * and a fullscreen video view while one is shown. It also applies the system bar insets as
     * padding.
     */
    private FrameLayout rootContainer;
    /**
     * Non-null only while a page video is fullscreen. hideFullscreenVideo and handleBackPressed
     * use it as the flag for that mode.
     */
    private View fullscreenView;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * Decor system UI flags saved before entering fullscreen. The pre-R path restores them on
     * exit.
     */
    private int fullscreenUiFlags;
    /**
     * Current window color. A recreated WebView takes it so it matches the theme last reported by
     * the page.
     */
    private int windowBackground = COLOR_BACKGROUND_DARK;

    /**
     * Builds helpers first, then the view tree, then the theme, and loads the page last.
     * applyWindowTheme needs rootContainer and webView to exist, and the bridge must be installed
     * before the first load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appUpdater = new AppUpdater(this);
        // Save results can arrive off the main thread, so they are posted to the UI thread. The id
        // and the error are JSON-quoted, and the result is inserted as its toString text. For
        // example a result {"ok":true} becomes completeFileSave("id",{"ok":true},null). Nothing is
        // sent once the view is gone or has left the chat origin.
        attachmentSaver = new AttachmentSaver(this, (requestId, result, error) -> runOnUiThread(() -> {
            if (webView != null && !isDestroyed() && isTrustedChatPage()) {
                webView.evaluateJavascript("window.torvitorAndroid?.completeFileSave(" + JSONObject.quote(requestId) +
                        "," + (result == null ? "null" : result.toString()) + "," + (error == null ? "null" : JSONObject.quote(error)) + ")", null);
            }
        }));
        // May be null, in which case onStart skips network monitoring.
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Draw behind the system bars; the root container applies the insets as padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            // Older releases reach the same edge-to-edge layout through the layout flags.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Transparent bars let the root container's background show behind them.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Turns off the system scrim that would otherwise tint the transparent bars.
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }

        rootContainer = new FrameLayout(this);
        rootContainer.setBackgroundColor(windowBackground);
        // Turns system bar, cutout and keyboard insets into padding on the root, so every child,
        // the WebView included, is laid out inside the visible area.
        rootContainer.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The IME type is included, so when the keyboard opens the bottom padding grows
                // and the WebView shrinks above it.
                Insets systemBars = windowInsets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                                | WindowInsets.Type.ime());
                view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                // Consuming the insets stops child views from applying them a second time.
                return WindowInsets.CONSUMED;
            }
            // Before R the system window insets already cover the keyboard in resize mode, so the
            // same padding is applied from them.
            @SuppressWarnings("deprecation")
            android.graphics.Rect systemInsets = new android.graphics.Rect(
                    windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(),
                    windowInsets.getSystemWindowInsetRight(),
                    windowInsets.getSystemWindowInsetBottom());
            view.setPadding(systemInsets.left, systemInsets.top, systemInsets.right,
                    systemInsets.bottom);
            @SuppressWarnings("deprecation")
            WindowInsets consumed = windowInsets.consumeSystemWindowInsets();
            return consumed;
        });
        webView = new WebView(this);
        webView.setBackgroundColor(windowBackground);
        configureWebView();
        // Added first so that views added later draw above it. The renderer-restart path inserts
        // the new WebView at index 0 to keep that order.
        rootContainer.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // A 3 dp horizontal bar pinned to the top. It is indeterminate, so the setProgress calls
        // do not change what it shows.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
        rootContainer.addView(progressBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP));

        // Added last so it covers the WebView while a main-frame load has failed.
        errorPanel = createErrorPanel();
        errorPanel.setVisibility(View.GONE);
        rootContainer.addView(errorPanel, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(rootContainer);
        // Restores the theme saved from the page before the first paint. On a fresh install it
        // defaults to dark.
        applyWindowTheme(getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .getBoolean("dark_window", true));
        // Asks for insets again now that the content view is attached, so the padding is in place
        // for the first layout.
        rootContainer.requestApplyInsets();
        // A recreated activity gets back the intent whose text it has already taken.
        if (savedInstanceState == null) captureSharedText(getIntent());

        // On a fresh start the page is loaded. A recreated activity first tries to restore the
        // WebView's back stack, and a null return means nothing was restored, so the page is
        // loaded as on a fresh start.
        if (savedInstanceState == null) {
            webView.loadUrl(CHAT_URL);
        } else if (webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(CHAT_URL);
        }
    }

    /**
     * Applies settings, the bridge and both clients to whatever the webView field holds at the
     * time. onCreate calls it, and the renderer-restart handler calls it again for a new WebView.
     */
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Appends an app marker with version name and code. For example name 1.2.3 and code 45 add
        // " TorvitorChatAndroid/1.2.3+45".
        settings.setUserAgentString(settings.getUserAgentString() + " TorvitorChatAndroid/" + BuildConfig.VERSION_NAME + "+" + BuildConfig.VERSION_CODE);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // File URLs are blocked, while content URIs stay readable so files picked in the chooser
        // can be loaded.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        // An HTTPS page may not load any HTTP subresource.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Pop-up requests are reported to onCreateWindow, which returns false, so no second window
        // is ever opened.
        settings.setSupportMultipleWindows(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }
        // Must run before loadUrl so the document-start script is in place for the first document.
        configureNativeBridge();

        CookieManager.getInstance().setAcceptCookie(true);
        // Only first-party cookies for the chat origin are stored.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the chat origin load in place. Every other URL is cancelled
                // here and, if it is HTTP or HTTPS, opened outside the app.
                return handleNavigation(request.getUrl());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Older platforms call the string variant instead, so both routes share the same
                // rule.
                return handleNavigation(Uri.parse(url));
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Lets the attachment saver drop work tied to the previous page before the new one
                // runs.
                attachmentSaver.pageChanged();
                errorPanel.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                // The view check skips a WebView that has already been replaced. Permission
                // onboarding, connection recovery and shared text wait for this point, because
                // they talk to the loaded page.
                if (resumed && view == webView && isTrustedChatPage()) {
                    requestInitialNotificationPermission();
                    recoverConnectionIfNeeded();
                    deliverSharedTextIfReady();
                }
                // A passive update check on each chat page load. check(true) is used only when the
                // page asks for it explicitly.
                if (resumed && isTrustedChatPage()) appUpdater.check(false);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Subresource failures are left to the page, and only a failed main document shows
                // the native error panel.
                if (request.isForMainFrame()) showConnectionError();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                           WebResourceResponse errorResponse) {
                // Server errors of 500 and up on the main document count as a connection failure.
                // For example 503 shows the panel, while 404 leaves the page's own response in
                // view.
                if (request.isForMainFrame() && errorResponse.getStatusCode() >= 500)
                    showConnectionError();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Never continue after a certificate or hostname failure.
                handler.cancel();
                // The cancelled load does not reach onPageFinished as a chat page, so the panel
                // gives the user a retry.
                showConnectionError();
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true keeps the app process alive after the renderer dies. The dead
                // view must be removed and destroyed, and it must never be used again.
                Log.e("TorvitorChat", "WebView renderer stopped; recreating the chat view.");
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) parent.removeView(view);
                view.destroy();
                // Only the current WebView is replaced. A stale one is only destroyed. Index 0
                // keeps the progress bar and the error panel drawn above the new view.
                if (view == webView && rootContainer != null) {
                    webView = new WebView(MainActivity.this);
                    webView.setBackgroundColor(windowBackground);
                    configureWebView();
                    rootContainer.addView(webView, 0, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                    // Loads the chat page from the start. The back stack and page state of the
                    // crashed view are lost.
                    retryConnection();
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                          Message resultMsg) {
                // Declines every window-opening request, so links that target a new window do
                // nothing here.
                return false;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message,
                                       JsResult result) {
                // Confirm dialogs are shown only for the current view while it and the calling
                // frame are on the chat origin. Anything else is answered with cancel, so script
                // execution never stays blocked.
                if (view != webView || !isTrustedChatPage() ||
                        !isTrustedChatUri(Uri.parse(url))) {
                    result.cancel();
                    return true;
                }
                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Potvrdenie QR")
                        .setMessage(message)
                        .setPositiveButton("Potvrdiť", (dialogInterface, which) -> result.confirm())
                        .setNegativeButton("Zrušiť", (dialogInterface, which) -> result.cancel())
                        .create();
                // Back or outside taps also cancel, so the JsResult is answered on every path out
                // of the dialog.
                dialog.setOnCancelListener(dialogInterface -> result.cancel());
                dialog.show();
                return true;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request, or one from another origin, is refused at once
                // through its own callback.
                if (!isTrustedChatPage() || fullscreenView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                fullscreenView = view;
                fullscreenCallback = callback;
                // Saves the prior system UI flags and keep-screen-on state, so hideFullscreenVideo
                // puts back exactly what was there.
                fullscreenUiFlags = getWindow().getDecorView().getSystemUiVisibility();
                fullscreenKeptScreenOn = (getWindow().getAttributes().flags &
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // Hidden but kept in layout, so the page and its video element stay alive behind
                // the fullscreen view.
                webView.setVisibility(View.INVISIBLE);
                rootContainer.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    WindowInsetsController controller = getWindow().getInsetsController();
                    if (controller != null) {
                        controller.setSystemBarsBehavior(
                                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                        controller.hide(WindowInsets.Type.systemBars());
                    }
                } else {
                    // The immersive flags are added to the saved flags. Those saved flags are
                    // restored on exit.
                    getWindow().getDecorView().setSystemUiVisibility(fullscreenUiFlags
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
                // Asks for insets again so the root padding follows the bars being hidden.
                rootContainer.requestApplyInsets();
            }

            @Override
            public void onHideCustomView() {
                hideFullscreenVideo();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // At 100 the bar is hidden, which also covers loads that never call
                // onPageFinished, such as some in-page navigations.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Handled on the main thread because it reads and writes pendingPermissionRequest
                // and may show dialogs.
                runOnUiThread(() -> handleMediaPermission(request));
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Clears the slot only when the cancelled request is the one being held, so a
                // later request is not lost.
                if (pendingPermissionRequest == request) pendingPermissionRequest = null;
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                // Only one chooser may be open. The older callback is answered with null first,
                // which WebView treats as no selection.
                if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = callback;
                try {
                    // Returns true in both branches, because the callback is either held for
                    // onActivityResult or already answered with null.
                    startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                    return true;
                } catch (ActivityNotFoundException exception) {
                    fileChooserCallback = null;
                    callback.onReceiveValue(null);
                    Toast.makeText(MainActivity.this, "V tomto zariadení sa nepodarilo otvoriť výber súboru.",
                            Toast.LENGTH_LONG).show();
                    return true;
                }
            }
        });
    }

    private boolean fullscreenKeptScreenOn;

    /**
     * Leaves fullscreen and restores the saved window state. It does nothing when no fullscreen
     * view is shown, so back handling, onHideCustomView and onDestroy may all call it.
     */
    private void hideFullscreenVideo() {
        if (fullscreenView == null) return;
        rootContainer.removeView(fullscreenView);
        fullscreenView = null;
        webView.setVisibility(View.VISIBLE);
        // Keep-screen-on is cleared only if fullscreen added it. If it was already set before, it
        // stays set.
        if (!fullscreenKeptScreenOn)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) controller.show(WindowInsets.Type.systemBars());
        } else {
            getWindow().getDecorView().setSystemUiVisibility(fullscreenUiFlags);
        }
        // The field is cleared before the callback runs. fullscreenView is already null then, so a
        // re-entrant onHideCustomView returns at once.
        WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        fullscreenCallback = null;
        if (callback != null) callback.onCustomViewHidden();
        rootContainer.requestApplyInsets();
    }

    /**
     * Returns whether WebView should skip the load. The chat origin stays inside. HTTP and HTTPS
     * links elsewhere go to an external app, and other schemes are dropped with no action.
     */
    private boolean handleNavigation(Uri uri) {
        if (isTrustedChatUri(uri)) return false;
        // For example a mailto: or intent: link is cancelled and nothing is launched.
        if ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme())) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException exception) {
                Toast.makeText(this, "Odkaz sa nepodarilo otvoriť.", Toast.LENGTH_SHORT).show();
            }
        }
        return true;
    }

    /**
     * Enqueues an APK download only when the current page and the URL are both on the chat origin
     * and the path is one of two fixed shapes. Every other request is logged and answered with a
     * toast.
     */
    private void downloadAndroidUpgrade(String rawUrl) {
        Uri uri = Uri.parse(rawUrl);
        String path = uri.getEncodedPath();
        // Only two path shapes are accepted.
        // Example: "/updates/Torvitor-Chat-Android-1.2.3.apk" matches, while "/updates/x.apk" and
        // any query-only variant of another path do not.
        if (isTrustedChatPage() && isTrustedChatUri(uri) && path != null &&
                ("/downloads/Torvitor-Chat-Android.apk".equals(path) ||
                        path.matches("/updates/Torvitor-Chat-Android-\\d+\\.\\d+\\.\\d+\\.apk"))) {
            // The file keeps the name from the URL. For example
            // "/updates/Torvitor-Chat-Android-1.2.3.apk" is saved as
            // Torvitor-Chat-Android-1.2.3.apk in the public Downloads folder.
            String fileName = uri.getLastPathSegment();
            try {
                // A missing service is turned into a runtime exception so that it reaches the same
                // catch block and toast as enqueue failures.
                DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                if (manager == null) throw new IllegalStateException("Správca sťahovania Androidu nie je dostupný.");
                manager.enqueue(new DownloadManager.Request(uri)
                        .setTitle("Torvitor Chat – Android upgrade")
                        .setDescription("Po dokončení otvor oznámenie a potvrď inštaláciu.")
                        .setMimeType("application/vnd.android.package-archive")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setAllowedOverMetered(true)
                        .setAllowedOverRoaming(false)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName));
                Toast.makeText(this, "APK sa sťahuje. Po dokončení otvor oznámenie a potvrď inštaláciu.",
                        Toast.LENGTH_LONG).show();
            } catch (RuntimeException exception) {
                Log.e("TorvitorChat", "Could not download Android upgrade.", exception);
                Toast.makeText(this, "Android upgrade sa nepodarilo stiahnuť.",
                        Toast.LENGTH_LONG).show();
            }
            return;
        }
        Log.w("TorvitorChat", "Rejected untrusted or unexpected download URL.");
        Toast.makeText(this, "Tento súbor nie je platný Android upgrade Torvitor Chat.",
                Toast.LENGTH_LONG).show();
    }

    // Allow the bridge only for the standard HTTPS origin and the main frame.
    @SuppressLint("RequiresFeature")
    private void configureNativeBridge() {
        // Both features are required. Without either one, no bridge or script is installed, and
        // every window.torvitorAndroid?.… call made from native code becomes a no-op.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // An older WebView provider stops bridge setup here. The page then sees no
            // window.torvitorAndroid and must work without native features.
            Log.w("TorvitorChat", "Secure document-start scripts are unavailable; native chat features are disabled.");
            return;
        }
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Log.w("TorvitorChat", "Secure WebView messaging is unavailable; native chat features are disabled.");
            return;
        }
        try {
            // The page reaches this listener as window.torvitorNativeBridge. WebView delivers
            // messages only from the listed HTTPS origin, and the lambda also requires the main
            // frame and checks the origin again before handling anything.
            WebViewCompat.addWebMessageListener(webView, "torvitorNativeBridge",
                    Collections.singleton("https://" + CHAT_HOST),
                    (view, message, sourceOrigin, mainFrame, replyProxy) -> {
                        if (mainFrame && isTrustedChatUri(sourceOrigin)) {
                            handleNativeMessage(message.getData());
                        } else {
                            Log.w("TorvitorChat", "Ignored a message from an untrusted WebView frame.");
                        }
                    });
            // The same rule as notificationsEnabled without the page check: the saved opt-in plus,
            // on Android 13 and later, the granted runtime permission.
            SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
            boolean hostApproved = preferences.getBoolean("notifications_enabled", false) &&
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                                    PackageManager.PERMISSION_GRANTED);
            // The script is rebuilt each time configureWebView runs, which happens in onCreate and
            // after a renderer restart. The notification flag is baked in at that moment, and
            // later changes reach the page through setNotificationsEnabled. Each rpc call is keyed
            // by a crypto.randomUUID() value, a 36-character lowercase hex-and-hyphen string,
            // which is the shape the Java side validates. A pending call rejects after 60 000 ms,
            // or 180 000 ms for phone auth, if no completion arrives. The bridge object is frozen
            // and defined non-writable and non-configurable, so later page scripts cannot replace
            // window.torvitorAndroid. The theme is posted only when data-theme changes between
            // "dark" and "light".
            String script = "(function(){let notificationsEnabled=" + hostApproved + ";" +
                    "const send=message=>window.torvitorNativeBridge.postMessage(JSON.stringify(message));" +
                    "const pending=new Map();" +
                    "const rpc=(type,action,value,timeout=60000)=>new Promise((resolve,reject)=>{" +
                    "const request=crypto.randomUUID();" +
                    "const timer=setTimeout(()=>{pending.delete(request);reject(new Error(type==='phoneAuth'?'SMS overenie trvalo príliš dlho. Skús to znova.':'Ukladanie neodpovedá. Zatvor výber súboru a skús znova.'));},timeout);" +
                    "pending.set(request,{resolve,reject,timer});send({...value,type,action,request});});" +
                    "const bridge={saveFile:(action,value)=>rpc('saveFile',action,value),registerPush:(token,expiresAt)=>rpc('registerPush','register',{token,expiresAt}),verifyPhone:phoneNumber=>rpc('phoneAuth','verify',{phoneNumber},180000),clearPush:()=>send({type:'clearPush'}),completeFileSave:(request,result,error)=>{const task=pending.get(request);if(!task)return;pending.delete(request);clearTimeout(task.timer);if(error)task.reject(new Error(error));else task.resolve(result);},completePhoneAuth:(request,token,error)=>{const task=pending.get(request);if(!task)return;pending.delete(request);clearTimeout(task.timer);if(error)task.reject(new Error(error));else task.resolve(token);},downloadApk:url=>send({type:'downloadApk',url:String(url)}),checkAppUpdate:()=>send({type:'checkAppUpdate'}),enableNotifications:()=>send({type:'enableNotifications'}),disableNotifications:()=>send({type:'disableNotifications'}),notificationsAreEnabled:()=>notificationsEnabled,setNotificationsEnabled:value=>{notificationsEnabled=Boolean(value)},notifyMessage:()=>send({type:'notifyMessage'}),notifyIncomingCall:()=>send({type:'notifyIncomingCall'})};" +
                    "Object.freeze(bridge);Object.defineProperty(window,'torvitorAndroid',{value:bridge,writable:false,configurable:false});" +
                    "let lastTheme;const syncTheme=()=>{const theme=document.documentElement?.dataset.theme;if((theme==='dark'||theme==='light')&&theme!==lastTheme){lastTheme=theme;send({type:'windowTheme',dark:theme==='dark'});}};" +
                    "const observeTheme=()=>{new MutationObserver(syncTheme).observe(document.documentElement,{attributes:true,attributeFilter:['data-theme']});syncTheme();};" +
                    "if(document.documentElement)observeTheme();else document.addEventListener('DOMContentLoaded',observeTheme,{once:true});})();";
            // Injected before any page script runs, and only into documents on the chat origin, so
            // other origins never see window.torvitorAndroid.
            WebViewCompat.addDocumentStartJavaScript(webView, script,
                    Collections.singleton("https://" + CHAT_HOST));
        } catch (RuntimeException exception) {
            // If installation fails midway, the listener may be in place without the script.
            // Either way the page runs without a working bridge.
            Log.e("TorvitorChat", "Could not install the origin-restricted WebView bridge.", exception);
        }
    }

    /**
     * Parses one bridge message and runs the native action named by its type. Messages over 351
     * 000 characters, null data and messages arriving after the view has left the chat origin are
     * dropped before parsing.
     */
    private void handleNativeMessage(String data) {
        if (data == null || data.length() > 351_000 || !isTrustedChatPage()) return;
        try {
            JSONObject message = new JSONObject(data);
            // A missing type becomes the empty string and falls through to the default branch.
            switch (message.optString("type", "")) {
                // A missing url becomes the empty string. That string has no path, so it is
                // rejected as an invalid upgrade.
                case "downloadApk" -> downloadAndroidUpgrade(message.optString("url", ""));
                // true marks a check the user asked for, unlike the passive checks on page load
                // and on the hourly timer.
                case "checkAppUpdate" -> appUpdater.check(true);
                case "phoneAuth" -> beginPhoneAuth(message.optString("request", ""), message.optString("phoneNumber", ""));
                case "saveFile" -> attachmentSaver.handle(message);
                // The id must be 36 characters from lowercase hex and hyphen, the
                // crypto.randomUUID shape. getString and getLong throw on missing fields, which
                // lands in the catch below. The result is posted through completeFileSave, which
                // settles any pending rpc in the page's map by its id, so the registerPush promise
                // resolves there.
                case "registerPush" -> { String request = message.getString("request"); if (!request.matches("[a-f0-9-]{36}")) throw new JSONException("Invalid push request ID."); PushRegistration.register(this, message.getString("token"), message.getLong("expiresAt"), (result, error) -> runOnUiThread(() -> { if (webView != null && !isDestroyed() && isTrustedChatPage()) webView.evaluateJavascript("window.torvitorAndroid?.completeFileSave(" + JSONObject.quote(request) + "," + (result == null ? "null" : result.toString()) + "," + (error == null ? "null" : JSONObject.quote(error)) + ")", null); })); }
                case "clearPush" -> PushRegistration.clear(this);
                case "enableNotifications" -> requestNotificationPermission();
                case "disableNotifications" -> disableNotifications();
                // Fixed ids mean a new message notification replaces the previous message
                // notification, and calls replace only earlier call notifications.
                case "notifyMessage" -> showChatNotification("Nová správa", 1);
                case "notifyIncomingCall" -> showChatNotification("Prichádzajúci hovor", 2);
                // A missing dark field throws JSONException and leaves the theme unchanged.
                case "windowTheme" -> applyWindowTheme(message.getBoolean("dark"));
                default -> Log.w("TorvitorChat", "Ignored an unsupported native bridge action.");
            }
        } catch (JSONException exception) {
            Log.w("TorvitorChat", "Ignored a malformed native bridge message.", exception);
        }
    }

    /**
     * Id of the one phone sign-in in progress, or null. Only callbacks carrying this id may change
     * the dialog or clear the state.
     */
    private String phoneAuthRequest;
    private AlertDialog phoneCodeDialog;

    /**
     * Checks the id and the number, then starts Firebase phone verification. The number must be
     * "+" followed by a nonzero digit and 6 to 14 more digits, 8 to 16 characters in all. For
     * example "+421901234567" passes, and "0901234567" or "+0421…" fail.
     */
    private void beginPhoneAuth(String request, String phoneNumber) {
        if (!request.matches("[a-f0-9-]{36}") ||
                !phoneNumber.matches("\\+[1-9][0-9]{6,14}")) {
            // Rejected input still answers the page under its id. completePhoneAuth leaves any
            // sign-in in progress alone because the id differs.
            completePhoneAuth(request, null, "Zadaj telefónne číslo v medzinárodnom tvare (+421…).");
            return;
        }
        // A second attempt while one is running is refused without disturbing the first.
        if (phoneAuthRequest != null) {
            completePhoneAuth(request, null, "SMS overenie už prebieha.");
            return;
        }
        phoneAuthRequest = request;
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.setLanguageCode("sk");
        // The 60 second value is Firebase's wait for automatic code retrieval. The page's own rpc
        // waits up to 180 000 ms for the overall result.
        PhoneAuthOptions options = PhoneAuthOptions.newBuilder(auth)
                .setPhoneNumber(phoneNumber)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity(this)
                .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                        // Instant or automatic verification skips the code dialog and signs in at
                        // once.
                        signInPhoneCredential(request, credential);
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException exception) {
                        completePhoneAuth(request, null,
                                "Firebase SMS overenie zlyhalo: " + exception.getLocalizedMessage());
                    }

                    @Override
                    public void onCodeSent(String verificationId,
                            PhoneAuthProvider.ForceResendingToken token) {
                        // The dialog must be built on the UI thread. The request id travels with
                        // it so a late code for an abandoned attempt is ignored.
                        runOnUiThread(() -> showPhoneCodeDialog(request, verificationId));
                    }
                }).build();
        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    /**
     * Shows a numeric code prompt for the current attempt only. It returns early if the attempt
     * has already ended or the activity is going away.
     */
    private void showPhoneCodeDialog(String request, String verificationId) {
        if (!request.equals(phoneAuthRequest) || isFinishing() || isDestroyed()) return;
        EditText input = new EditText(this);
        input.setHint("SMS overovací kód");
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        int padding = dp(20);
        input.setPadding(padding, padding, padding, padding);
        phoneCodeDialog = new AlertDialog.Builder(this)
                .setTitle("Over telefónne číslo")
                .setMessage("Zadaj kód z SMS správy.")
                .setView(input)
                .setPositiveButton("Overiť", null)
                .setNegativeButton("Zrušiť", (dialog, which) ->
                        completePhoneAuth(request, null, "SMS overenie bolo zrušené."))
                .setOnCancelListener(dialog -> completePhoneAuth(request, null, "SMS overenie bolo zrušené."))
                .create();
        phoneCodeDialog.setOnShowListener(dialog -> phoneCodeDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(ignored -> {
                    String code = input.getText().toString().trim();
                    // Codes of 4 to 8 digits are accepted. For example "12345" passes, while "123"
                    // and "123456789" show an inline error.
                    if (!code.matches("[0-9]{6}") && !code.matches("[0-9]{4,8}")) {
                        input.setError("Zadaj kód z SMS.");
                        return;
                    }
                    // Disabled to block duplicate submissions while sign-in runs. A failed sign-in
                    // with the dialog still open enables it again.
                    phoneCodeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    signInPhoneCredential(request, PhoneAuthProvider.getCredential(verificationId, code));
                }));
        phoneCodeDialog.show();
    }

    /**
     * Signs in with the credential, then fetches a freshly issued ID token, because
     * getIdToken(true) forces a refresh, and hands the token to the page. A stale attempt id stops
     * it before any Firebase call.
     */
    private void signInPhoneCredential(String request, PhoneAuthCredential credential) {
        if (!request.equals(phoneAuthRequest)) return;
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnSuccessListener(result -> {
                    FirebaseUser user = result.getUser();
                    if (user == null) {
                        completePhoneAuth(request, null, "Firebase nepotvrdil telefónny účet.");
                        return;
                    }
                    user.getIdToken(true).addOnSuccessListener(token ->
                            completePhoneAuth(request, token.getToken(), null)
                    ).addOnFailureListener(error ->
                            completePhoneAuth(request, null, "Nepodarilo sa získať Firebase token: "
                                    + error.getLocalizedMessage()));
                })
                .addOnFailureListener(error -> {
                    // A wrong code typed into the open dialog keeps the attempt alive for another
                    // try. Without the dialog, as after automatic verification, the attempt ends
                    // with the error.
                    if (phoneCodeDialog != null && phoneCodeDialog.isShowing()) {
                        phoneCodeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        Toast.makeText(this, "SMS kód sa nepodarilo overiť. Skontroluj ho a skús znova.",
                                Toast.LENGTH_LONG).show();
                    } else {
                        completePhoneAuth(request, null, "SMS kód sa nepodarilo overiť: "
                                + error.getLocalizedMessage());
                    }
                });
    }

    /**
     * Ends the attempt when the id is the current one, then reports to the page whether or not it
     * matched. The page ignores ids it no longer holds.
     */
    private void completePhoneAuth(String request, String token, String error) {
        if (request.equals(phoneAuthRequest)) {
            phoneAuthRequest = null;
            // The dialog is dismissed without cancel, so its cancel listener does not report a
            // second result.
            if (phoneCodeDialog != null && phoneCodeDialog.isShowing()) phoneCodeDialog.dismiss();
            phoneCodeDialog = null;
        }
        if (webView != null && !isDestroyed() && isTrustedChatPage()) {
            webView.evaluateJavascript("window.torvitorAndroid?.completePhoneAuth(" + JSONObject.quote(request) +
                    "," + (token == null ? "null" : JSONObject.quote(token)) +
                    "," + (error == null ? "null" : JSONObject.quote(error)) + ")", null);
        }
    }

    /**
     * Applies the page theme to the window and saves it, so the next cold start opens in the same
     * colors. Dark uses dark backgrounds with light bar icons. Light uses the light background
     * with dark icons.
     */
    private void applyWindowTheme(boolean dark) {
        windowBackground = dark ? COLOR_BACKGROUND_DARK : COLOR_BACKGROUND;
        rootContainer.setBackgroundColor(windowBackground);
        webView.setBackgroundColor(windowBackground);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            int lightBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS |
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            // The mask limits the change to the two light-bar bits. Dark clears them, and light
            // sets both.
            if (controller != null) controller.setSystemBarsAppearance(dark ? 0 : lightBars, lightBars);
        } else {
            View decor = getWindow().getDecorView();
            // The light status bar bit is cleared and then set again only for the light theme, so
            // the other visibility flags stay as they were.
            int flags = decor.getSystemUiVisibility() &
                    ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (!dark) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                if (!dark) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                // Before O the navigation bar icons cannot be darkened, so the light theme gets an
                // opaque dark navigation bar behind the light icons.
                getWindow().setNavigationBarColor(
                        dark ? Color.TRANSPARENT : Color.rgb(32, 38, 51));
            }
            decor.setSystemUiVisibility(flags);
        }
        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
                .putBoolean("dark_window", dark).apply();
    }

    /**
     * Unregisters push, turns off Firebase Messaging auto-init and stores the opt-out, then
     * updates the page's cached flag and calls its permission-result hook with (false, true).
     */
    private void disableNotifications() {
        PushRegistration.clear(this);
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
                .putBoolean("notifications_enabled", false).apply();
        if (webView != null)
            webView.evaluateJavascript("window.torvitorAndroid?.setNotificationsEnabled(false);window.androidNotificationsPermissionResult?.(false,true)", null);
    }

    /**
     * Package-private so update code outside the class can report status. It logs every message,
     * forwards it to the chat page when loaded, and adds a toast only while in the foreground.
     */
    void updateNotice(String message) {
        Log.i("TorvitorChat", "Android update status: " + message);
        if (webView != null && !isDestroyed() && isTrustedChatPage()) {
            webView.evaluateJavascript(
                    "window.androidAppUpdateStatus?.(" + JSONObject.quote(message) + ")", null);
        }
        if (resumed && !isDestroyed()) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Lets update code hold background work until the activity is in the foreground.
     */
    boolean isUpdateForeground() { return resumed && !isDestroyed(); }
    /**
     * Non-null while the update prompt is shown. The dismiss listener clears it, and onPause
     * dismisses it.
     */
    private AlertDialog updateDialog;
    boolean hasUpdateDialog() { return updateDialog != null; }

    /**
     * Offers an install only when the page is idle. A script asks the page whether a call, a file
     * transfer, a pending outgoing message or an operation is active, and the dialog is shown only
     * when the reply is exactly the string "false".
     */
    void offerUpdate(String latestVersion, Runnable install, Runnable later) {
        if (!resumed || isDestroyed() || updateDialog != null || !isTrustedChatPage()) return;
        webView.evaluateJavascript(
                "Boolean(window.lanClient?.call || window.lanClient?.fileTransfer || " +
                        "window.lanClient?.fileDestinationPending || " +
                        "(typeof outgoingMessages!=='undefined' && " +
                        "[...outgoingMessages.values()].some(message=>message.state==='pending')) || " +
                        "(typeof operating!=='undefined' && operating))",
                result -> {
                    // State is checked again because the reply is asynchronous. A reply of "true",
                    // "null" or a script error shows no dialog.
                    if (!resumed || isDestroyed() || updateDialog != null || !"false".equals(result)) return;
                    updateDialog = new AlertDialog.Builder(this)
                            .setTitle("Nová verzia Torvitor Chat " + latestVersion)
                            .setMessage("Aktualizácia je stiahnutá a overená. Otvor inštaláciu a potvrď aktualizáciu v Androide. Údaje chatu zostanú zachované.")
                            .setPositiveButton("Inštalovať", (dialog, which) -> install.run())
                            .setNegativeButton("Neskôr", (dialog, which) -> later.run())
                            .setOnCancelListener(dialog -> later.run()).create();
                    updateDialog.setOnDismissListener(dialog -> updateDialog = null);
                    updateDialog.show();
                });
    }

    /**
     * A null URL becomes an empty string, which has no scheme and is never trusted.
     */
    private boolean isTrustedChatPage() {
        return isTrustedChatUri(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()));
    }

    /**
     * For example https on CHAT_HOST with no port or with port 443 passes, while http, another
     * host or port 8443 fails.
     */
    private static boolean isTrustedChatUri(Uri uri) {
        // Only HTTPS on the chat host's default port counts as the chat origin.
        return "https".equalsIgnoreCase(uri.getScheme()) &&
                CHAT_HOST.equalsIgnoreCase(uri.getHost()) &&
                (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * True only on the chat page with a saved opt-in and, on Android 13 and later, the
     * notification permission still granted. A permission revoked in settings turns notifications
     * off without changing the preference.
     */
    private boolean notificationsEnabled() {
        if (!isTrustedChatPage()) return false;
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        return preferences.getBoolean("notifications_enabled", false) &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                                PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Asks about notifications once per install. It is skipped if a choice has already been saved
     * or onboarding has already been seen, and it waits while another opt-in or media permission
     * request is running.
     */
    private void requestInitialNotificationPermission() {
        if (!resumed || !isTrustedChatPage() || pendingNotificationOptIn ||
                pendingPermissionRequest != null) return;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (preferences.contains("notifications_enabled") ||
                preferences.getBoolean("notification_onboarding_seen", false)) return;
        // Mark the onboarding as seen before asking; stop if that cannot be saved.
        if (!preferences.edit().putBoolean("notification_onboarding_seen", true).commit()) return;
        requestNotificationPermission();
    }

    /**
     * Starts an opt-in. Below Android 13, or when the permission is already granted, it completes
     * at once. Otherwise the system dialog is shown, and onRequestPermissionsResult completes it.
     */
    private void requestNotificationPermission() {
        if (!isTrustedChatPage()) return;
        if (pendingNotificationOptIn) return;
        pendingNotificationOptIn = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED) {
            completeNotificationOptIn(true);
            return;
        }
        requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                NOTIFICATION_PERMISSION_REQUEST);
    }

    /**
     * Always clears the pending flag. An approval also saves the opt-in and creates the channel. A
     * refusal changes no stored value. Both cases tell the page.
     */
    private void completeNotificationOptIn(boolean approved) {
        pendingNotificationOptIn = false;
        if (approved) {
            getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
                    .putBoolean("notifications_enabled", true).apply();
            createNotificationChannel();
        }
        if (webView != null && isTrustedChatPage()) {
            webView.evaluateJavascript("window.torvitorAndroid?.setNotificationsEnabled(" + approved +
                    ");window.androidNotificationsPermissionResult && window.androidNotificationsPermissionResult(" +
                    approved + ")", null);
        }
    }

    /**
     * Recreating a channel with the same id is allowed and keeps user changes, so it can run
     * before every notification.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                "Torvitor Chat", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Upozornenia na správy a hovory počas aktívneho pripojenia.");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    /**
     * Shows a local notification for the page. Message alerts, id 1, are skipped while push is
     * bound, while call alerts, id 2, are still shown.
     */
    private void showChatNotification(String title, int notificationId) {
        if (!notificationsEnabled()) return;
        if (notificationId == 1 && PushRegistration.bound(this)) return;
        createNotificationChannel();
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, NOTIFICATION_CHANNEL)
                : new Notification.Builder(this);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one immutable intent that opens this
        // activity.
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText("Otvorte Torvitor Chat.")
                .setContentIntent(intent)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(notificationId, builder.build());
    }

    /**
     * Decides a web camera or microphone request. Untrusted origins, odd resource sets and
     * requests arriving while another is pending are denied. Already granted OS permissions are
     * granted straight away. Permanently refused ones lead to the settings dialog, and the rest go
     * to the system dialog.
     */
    private void handleMediaPermission(PermissionRequest request) {
        Uri requestOrigin = Uri.parse(request.getOrigin().toString());
        String[] approvedResources = approvedMediaResources(request.getResources());
        if (!isTrustedChatUri(requestOrigin) || pendingPermissionRequest != null ||
                approvedResources.length == 0) {
            request.deny();
            return;
        }
        boolean audio = contains(approvedResources, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        boolean video = contains(approvedResources, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // A resource that was not requested counts as granted, so a microphone-only request does
        // not need the camera permission.
        boolean audioGranted = !audio ||
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        boolean videoGranted = !video ||
                checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (audioGranted && videoGranted) {
            request.grant(approvedResources);
            return;
        }
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // A permission asked for before and now without rationale is permanently denied.
        boolean audioDenied = audio &&
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                        PackageManager.PERMISSION_GRANTED &&
                preferences.getBoolean("requested_microphone", false) &&
                !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
        boolean videoDenied = video &&
                checkSelfPermission(Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED &&
                preferences.getBoolean("requested_camera", false) &&
                !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
        // The system dialog would not appear again, so the request is denied and the user is
        // pointed to the app settings instead.
        if (audioDenied || videoDenied) {
            request.deny();
            showMediaPermissionSettings(audio, video);
            return;
        }
        // Held until onRequestPermissionsResult. onPermissionRequestCanceled or onDestroy may also
        // clear it.
        pendingPermissionRequest = request;
        String[] permissions;
        // Only the OS permissions matching the approved resources are asked for.
        if (audio && video)
            permissions = new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA };
        else
            permissions = new String[] { audio ? Manifest.permission.RECORD_AUDIO : Manifest.permission.CAMERA };
        requestPermissions(permissions, MEDIA_PERMISSION_REQUEST);
    }

    /**
     * Explains how to enable the permission and offers to open this app's settings page. At most
     * one such dialog is shown, and none once the activity is finishing.
     */
    private void showMediaPermissionSettings(boolean audio, boolean video) {
        if (isFinishing() || isDestroyed() || mediaSettingsDialogVisible) return;
        mediaSettingsDialogVisible = true;
        // The wording names the microphone, the camera or both, according to what was refused.
        String target = audio && video ? "mikrofón a kameru" : audio ? "mikrofón" : "kameru";
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Povolenie pre " + target)
                .setMessage("Android nepovolil " + target + ". Otvor nastavenia aplikácie " +
                        "Torvitor Chat, vyber Povolenia a povoľ prístup. Potom sa vráť do " +
                        "chatu a spusti nahrávanie alebo hovor znova. Ak má telefón vypnutý " +
                        "systémový prístup k mikrofónu, zapni ho aj v rýchlych nastaveniach.")
                .setPositiveButton("Otvoriť nastavenia", (managedDialog, which) -> {
                    try {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName())));
                    } catch (ActivityNotFoundException exception) {
                        Log.e("TorvitorChat", "Application permission settings unavailable", exception);
                        Toast.makeText(this, "Otvor Nastavenia telefónu / Aplikácie / Torvitor Chat / Povolenia.",
                                Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Zrušiť", null)
                .create();
        dialog.setOnDismissListener(managedDialog -> mediaSettingsDialogVisible = false);
        dialog.show();
    }

    // Accepts only requests for exactly audio, video, or both; anything else yields nothing.
    private static String[] approvedMediaResources(String[] requested) {
        boolean audio = contains(requested, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        boolean video = contains(requested, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // For example [AUDIO, VIDEO] yields both. [AUDIO, AUDIO] has length 2 while only audio is
        // present, so it yields none, and so does [AUDIO, MIDI_SYSEX].
        if (!audio && !video || requested.length != (audio && video ? 2 : 1))
            return new String[0];
        if (audio && video) {
            return new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE };
        }
        return new String[] { audio ? PermissionRequest.RESOURCE_AUDIO_CAPTURE
                : PermissionRequest.RESOURCE_VIDEO_CAPTURE };
    }

    /**
     * Linear search by equality. A null element never matches, and a null expected value would
     * throw.
     */
    private static boolean contains(String[] values, String expected) {
        for (String value : values) if (expected.equals(value)) return true;
        return false;
    }

    /**
     * Finishes either a notification opt-in or the held media request. Results with another code,
     * or a media result with nothing held, are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            // A result that arrives after the opt-in has already been settled counts as refused.
            completeNotificationOptIn(pendingNotificationOptIn && grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED);
            return;
        }
        if (requestCode != MEDIA_PERMISSION_REQUEST || pendingPermissionRequest == null) return;
        // Records which permissions have been asked for once. handleMediaPermission needs this to
        // tell a permanent refusal from a first request.
        SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit();
        if (contains(permissions, Manifest.permission.RECORD_AUDIO))
            editor.putBoolean("requested_microphone", true);
        if (contains(permissions, Manifest.permission.CAMERA))
            editor.putBoolean("requested_camera", true);
        editor.apply();
        // An empty result array, as after an interrupted dialog, counts as denied. Every entry
        // must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
        PermissionRequest request = pendingPermissionRequest;
        pendingPermissionRequest = null;
        if (!granted) {
            request.deny();
            showMediaPermissionSettings(contains(request.getResources(), PermissionRequest.RESOURCE_AUDIO_CAPTURE),
                    contains(request.getResources(), PermissionRequest.RESOURCE_VIDEO_CAPTURE));
            return;
        }
        // The origin and resource set are checked again before granting the held request.
        Uri requestOrigin = Uri.parse(request.getOrigin().toString());
        String[] approvedResources = approvedMediaResources(request.getResources());
        if (!isTrustedChatUri(requestOrigin) || approvedResources.length == 0) {
            request.deny();
            return;
        }
        request.grant(approvedResources);
    }

    /**
     * Routes file-save results to the attachment saver and chooser results to the held WebView
     * callback. The callback is cleared before it is answered, and any failure answers with null
     * so the page's file input is released.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_SAVE_REQUEST) { attachmentSaver.selected(resultCode, data); return; }
        if (requestCode != FILE_CHOOSER_REQUEST || fileChooserCallback == null) return;
        ValueCallback<Uri[]> callback = fileChooserCallback;
        fileChooserCallback = null;
        Uri[] results = null;
        if (resultCode == RESULT_OK && data != null) {
            try {
                // parseResult reads single or multiple picked URIs from the intent. A read failure
                // leaves results null and shows a toast.
                results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            } catch (RuntimeException exception) {
                Log.e("TorvitorChat", "Could not read selected attachment.", exception);
                Toast.makeText(this, "Vybraný súbor sa nepodarilo načítať.", Toast.LENGTH_LONG).show();
            }
        }
        callback.onReceiveValue(results);
    }

    /**
     * Builds the offline panel in code: a message, a retry button and a hint. Its colors are fixed
     * light values whatever the current window theme.
     */
    private View createErrorPanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(28), dp(24), dp(28), dp(24));
        panel.setBackgroundColor(COLOR_BACKGROUND);

        TextView message = new TextView(this);
        message.setText(R.string.connection_error);
        message.setTextColor(Color.rgb(41, 50, 70));
        message.setTextSize(16);
        message.setGravity(Gravity.CENTER);
        panel.addView(message, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button retry = new Button(this);
        retry.setText(R.string.retry);
        retry.setOnClickListener(view -> retryConnection());
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        retryParams.topMargin = dp(16);
        panel.addView(retry, retryParams);

        TextView hint = new TextView(this);
        hint.setText(R.string.connection_retry_hint);
        hint.setTextColor(Color.rgb(91, 101, 120));
        hint.setTextSize(14);
        hint.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = dp(12);
        panel.addView(hint, hintParams);
        return panel;
    }

    /**
     * Hides the error panel, shows progress and reloads the chat page from the start. The button,
     * back handling, network return and renderer restart all use it.
     */
    private void retryConnection() {
        if (errorPanel != null) errorPanel.setVisibility(View.GONE);
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        webView.loadUrl(CHAT_URL);
    }

    private void showConnectionError() {
        // Posted through runOnUiThread, so it runs on the main thread whichever thread reports the
        // error.
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            errorPanel.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Runs the page's recovery hook at most once per pause, and only once resumed with the chat
     * page loaded.
     */
    private void recoverConnectionIfNeeded() {
        if (!connectionRecoveryPending || !resumed || webView == null || !isTrustedChatPage()) return;
        connectionRecoveryPending = false;
        webView.evaluateJavascript("window.recoverAndroidConnection?.()", null);
    }

    /**
     * Takes plain text from a send intent, trims it and queues it. For example 9 990 queued
     * characters plus 10 new ones need 9 990 + 10 + 1 = 10 001, which is over 10 000, so the new
     * text is refused and the queue is kept.
     */
    private void captureSharedText(Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction()) ||
                !"text/plain".equals(intent.getType()))
            return;
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        String shared = text == null ? "" : text.toString().trim();
        if (shared.isEmpty())
            return;
        if (shared.length() > 10_000 || pendingSharedText != null &&
                pendingSharedText.length() + shared.length() + 1 > 10_000) {
            Toast.makeText(this, "Zdieľaný text prekračuje limit správy.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        pendingSharedText = pendingSharedText == null ? shared
                : pendingSharedText + "\n" + shared;
        deliverSharedTextIfReady();
    }

    private void deliverSharedTextIfReady() {
        // Otherwise the text stays queued and is delivered on the next resume or after a later
        // chat page finishes loading. Android pauses the activity around onNewIntent.
        if (pendingSharedText == null || !resumed || webView == null ||
                webView.getProgress() < 100 || !isTrustedChatPage())
            return;
        // Cleared before the call, so the same text is never inserted twice. A failed insert drops
        // it and tells the user to share again.
        String text = pendingSharedText;
        pendingSharedText = null;
        // The page answers "true" only when its composer hook exists and returns true. Any other
        // reply shows the failure toast.
        webView.evaluateJavascript("window.composer?.insertSharedText?.(" + JSONObject.quote(text) + ") === true",
                response -> {
                    if ("true".equals(response))
                        Toast.makeText(this,
                                "Text je pripravený v koncepte. Pred odoslaním ho skontroluj.",
                                Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(this,
                                "Text sa nepodarilo vložiť do rozhovoru. Vyber rozhovor a zdieľaj ho znova.",
                                Toast.LENGTH_LONG).show();
                });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so a later getIntent sees the newest share.
        setIntent(intent);
        captureSharedText(intent);
    }

    @Override
    protected void onStart() {
        // Registers the back callback and the network watcher, each only if not already
        // registered. onStop removes both, so they stay active only while the activity is visible.
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backInvokedCallback == null) {
            // Android 13 and later route back gestures through this callback, and older releases
            // use onBackPressed. Both lead to handleBackPressed.
            backInvokedCallback = this::handleBackPressed;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, backInvokedCallback);
        }
        if (connectivityManager == null || networkCallback != null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            // Called off the main thread when a default network appears. If the error panel is up,
            // the page is reloaded. Otherwise a loaded chat page is asked to recover its
            // connection.
            @Override public void onAvailable(Network network) {
                runOnUiThread(() -> {
                    if (errorPanel != null && errorPanel.getVisibility() == View.VISIBLE)
                        retryConnection();
                    else if (resumed && webView != null && isTrustedChatPage())
                        webView.evaluateJavascript("window.recoverAndroidConnection?.()", null);
                });
            }
        };
        // If registration throws, the field is reset so a later onStart can try again.
        try { connectivityManager.registerDefaultNetworkCallback(networkCallback); }
        catch (RuntimeException exception) {
            networkCallback = null;
            Log.e("TorvitorChat", "Could not monitor network availability.", exception);
        }
    }

    @Override
    protected void onStop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backInvokedCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backInvokedCallback);
            backInvokedCallback = null;
        }
        if (connectivityManager != null && networkCallback != null) {
            // An already-removed callback throws IllegalArgumentException. That is logged, and the
            // field is still cleared.
            try { connectivityManager.unregisterNetworkCallback(networkCallback); }
            catch (IllegalArgumentException exception) {
                Log.w("TorvitorChat", "Network monitor was already unregistered.", exception);
            }
            networkCallback = null;
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Marks the activity as paused so callbacks skip foreground work, and queues a connection
        // recovery for the next resume. It also stops the hourly check and closes the update
        // prompt.
        resumed = false;
        connectionRecoveryPending = true;
        updateHandler.removeCallbacks(updateCheck);
        if (updateDialog != null) updateDialog.dismiss();
        // Shared static flag telling push handling whether the app is in the foreground.
        PushRegistration.foreground = false;
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PushRegistration.foreground = true;
        if (webView != null) webView.onResume();
        resumed = true;
        // If the chat page is already loaded, the work that otherwise waits for onPageFinished
        // runs now.
        if (webView != null && webView.getProgress() == 100 && isTrustedChatPage()) {
            requestInitialNotificationPermission();
            recoverConnectionIfNeeded();
            deliverSharedTextIfReady();
        }
        // Removing before posting keeps exactly one hourly chain. The first check runs right after
        // resume.
        updateHandler.removeCallbacks(updateCheck);
        updateHandler.post(updateCheck);
    }

    /**
     * Converts dp to pixels with rounding. For example 3 dp at density 2.75 gives 8.25, rounded to
     * 8 px.
     */
    private int dp(int value) {
        return Math.round(value *
                getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the back stack so onCreate can restore it after recreation.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // Pre-Android 13 entry point, sharing the same logic as the registered callback.
        handleBackPressed();
    }

    /**
     * Back leaves fullscreen first, then retries when the error panel is up. Otherwise the page
     * may handle it through window.handleAndroidBack. If the page does not, WebView history is
     * used, and the activity's default back runs last.
     */
    private void handleBackPressed() {
        if (fullscreenView != null) hideFullscreenVideo();
        else if (errorPanel.getVisibility() == View.VISIBLE) retryConnection();
        else webView.evaluateJavascript("window.handleAndroidBack ? window.handleAndroidBack() : false",
                result -> {
                    // Only the string "true" counts as handled. A missing hook yields "false", and
                    // a script error yields "null".
                    if (Boolean.parseBoolean(result)) return;
                    if (webView.canGoBack()) webView.goBack();
                    else MainActivity.super.onBackPressed();
                });
    }

    /**
     * Answers every pending callback so no WebView request is left waiting: the file chooser gets
     * null and the media request is denied. Then it stops the timer and helpers and destroys the
     * WebView.
     */
    @Override
    protected void onDestroy() {
        hideFullscreenVideo();
        updateHandler.removeCallbacks(updateCheck);
        if (appUpdater != null) appUpdater.destroy();
        if (attachmentSaver != null) attachmentSaver.destroy();
        if (fileChooserCallback != null) {
            fileChooserCallback.onReceiveValue(null);
        }
        if (pendingPermissionRequest != null) {
            pendingPermissionRequest.deny();
        }
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }
}
