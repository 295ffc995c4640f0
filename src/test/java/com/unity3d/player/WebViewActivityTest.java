/*
 * Drives WebViewActivity under Robolectric as the game would, checking page loading, link routing,
 * pop-up tabs, keys, the exit dialog, file and camera requests, safe-area margins and the stored
 * last URL. setUp clears the activity's static currentInstance and gives UnityPlayer a fresh game
 * activity, so each test's start builds a new screen and reads back its main WebView. The helpers
 * work through shadows: they pull started intents, feed permission and chooser results back, open
 * pop-ups through the chrome client, and advance the main looper for timed work. State kept in
 * WebViewActivity's statics, such as tab counts and visibility, is read through its public static
 * methods.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static final String PAGE = "https://example.com/a";
    /**
     * These are the Intent extras that carry runtime permission names and their grant results.
     * answerPermissions fills them in the way the system's permission reply does.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private Activity game;
    /**
     * The controller is kept so tests can drive the lifecycle further after start: pause,
     * recreate, newIntent and configurationChange.
     */
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // Each test is a fresh process of the game: no screen is alive yet
        Field instance = WebViewActivity.class.getDeclaredField("currentInstance");
        // The field is private and static. Without this reset it would still hold a screen built
        // by an earlier test in the same sandbox.
        instance.setAccessible(true);
        instance.set(null, null);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
    }

    private void start(String url) {
        Intent intent = new Intent(game, WebViewActivity.class).putExtra("url", url);
        // setup() runs create, start and resume, so by the time this returns the page has been
        // loaded and any start-up requests have been queued.
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        activity = controller.get();
        webView = (WebView) root().getChildAt(0);
    }

    private ViewGroup root() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The shadow returns the client WebViewActivity installed, so tests call its callbacks
     * directly instead of loading real pages.
     */
    private WebViewClient client(WebView view) {
        return shadowOf(view).getWebViewClient();
    }

    private WebView openTab() {
        return openTab(webView);
    }

    private WebView openTab(WebView opener) {
        // This imitates a page calling window.open. The opener's chrome client must accept the
        // request by returning true and must put the new WebView into the transport. That WebView
        // is then read back at once, without advancing the looper.
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true, message));
        return transport.getWebView();
    }

    private Intent nextStarted() {
        // Returns the oldest intent the screen started, or null when none are left; tests use null
        // to show that nothing was launched.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void idle(long millis) {
        // Advances the paused main looper by this much time, running the posted and delayed work
        // that falls due. The dialog fade and forceRestoreWebView are only checked after this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void key(int keyCode) {
        // Both halves of the press are sent, so the screen sees a complete key press whichever
        // action it handles.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    // Answers the oldest pending runtime permission request as the system does
    private void answerPermissions(int result) {
        // Robolectric records requestPermissions as a start for result, and the oldest one is
        // taken here. Calls must therefore follow the order in which the screen asked. Every
        // requested name gets the same result: for example, two names with PERMISSION_DENIED give
        // {-1, -1}.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, names).putExtra(RESULTS, results));
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture, used to call the request-based
        // shouldOverrideUrlLoading overload on tab clients.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Records how the screen answered the page. granted stays null until grant or deny is called,
     * so null means the request is still pending. By default only the camera is asked for.
     */
    private static class PageRequest extends PermissionRequest {
        Boolean granted;
        String[] resources = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        List<String> grantedResources;
        public Uri getOrigin() { return Uri.parse(PAGE); }
        public String[] getResources() { return resources; }
        /**
         * The exact array passed in is kept, so tests can check which of the asked resources were
         * actually granted.
         */
        public void grant(String[] resources) { granted = true; grantedResources = Arrays.asList(resources); }
        public void deny() { granted = false; }
    }

    // Runs the game's ending with System.exit trapped; returns the status asked for
    private static int trapExit(Runnable ending) {
        int[] status = {-1};
        // checkExit records the code and then throws, which stops System.exit from ending the test
        // JVM. The two checkPermission overrides let every other check pass while the manager is
        // installed.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkPermission(Permission perm, Object context) {}
            @Override public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            // If the SecurityException escapes run, the finally block still removes the manager
            // and the exception fails the test. A return of -1 means exit was never asked for.
            ending.run();
        } finally {
            System.setSecurityManager(null);
        }
        return status[0];
    }

    @Test
    public void opensThePageFullScreenAndReloadsTheSavedUrlAfterRecreation() {
        start(PAGE);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // Full screen here means the system bars show only briefly after a swipe. In portrait, the
        // safe area is kept clear as a positive top margin.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());
        assertTrue(((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).topMargin > 0);
        WebSettings settings = webView.getSettings();
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());

        // The URL loaded here must survive recreate. The new activity has a new WebView, found
        // again through root(), and that view must load /b rather than the PAGE held in the
        // Intent.
        webView.loadUrl("https://example.com/b");
        controller.recreate();
        activity = controller.get();
        assertEquals("https://example.com/b", shadowOf((WebView) root().getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void newIntentFromTheGameLoadsItsUrl() {
        start(PAGE);
        // A url extra delivered to the running screen through newIntent is loaded into the
        // existing WebView; no second screen is built.
        controller.newIntent(new Intent().putExtra("url", "https://example.com/new"));
        assertEquals("https://example.com/new", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void mainPageRoutesLinks() {
        start(PAGE);
        WebViewClient client = client(webView);
        // A false return lets the WebView load the link itself; same-site pages and about:blank
        // stay inside.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/next"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "about:blank"));

        // Other hosts and non-web schemes are handed off: each returns true and starts an
        // ACTION_VIEW intent whose data is the link unchanged.
        for (String outside : new String[]{"https://partner.example/pay", "https://diia.app/sign", "tel:123"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, outside));
            Intent view = nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(outside, view.getDataString());
        }

        String app = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end";
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.scanner";
        info.activityInfo.name = "Scan";
        // The resolve info is registered for the intent the link should parse into: scheme zxing,
        // package com.example.scanner, category BROWSABLE. This lets the package manager find the
        // app, so the screen starts it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("zxing://scan/")).setPackage("com.example.scanner").addCategory(Intent.CATEGORY_BROWSABLE), info);
        assertTrue(client.shouldOverrideUrlLoading(webView, app));
        assertEquals("com.example.scanner", nextStarted().getPackage());

        String fallback = "intent://x/#Intent;scheme=nope;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Ffb;end";
        assertTrue(client.shouldOverrideUrlLoading(webView, fallback));
        assertEquals("https://example.com/fb", shadowOf(webView).getLastLoadedUrl());

        String internal = "intent://x/#Intent;scheme=nope;component=com.unity3d.player/.WebViewActivity;end";
        // Earlier starts are cleared first, so a null from nextStarted proves that a link naming a
        // component of this package is consumed without launching anything.
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(client.shouldOverrideUrlLoading(webView, internal));
        assertNull(nextStarted());
    }

    @Test
    public void intentLinkWithNoAppAndNoFallbackDoesNothing() {
        start(PAGE);
        shadowOf(activity).clearNextStartedActivities();
        // With neither an app nor a fallback, the link is still consumed, nothing starts, and the
        // page already loaded stays loaded.
        assertTrue(client(webView).shouldOverrideUrlLoading(webView, "intent://x/#Intent;scheme=nope;end"));
        assertNull(nextStarted());
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void paymentReturnReloadsTheRememberedPage() {
        start("https://neon54.example/lobby");
        WebViewClient client = client(webView);
        // Navigation to the gateway is allowed. Later, a /payment/ result URL is intercepted and
        // the start page is loaded again in place of the shop's URL.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://gateway.example/checkout"));
        webView.loadUrl("https://gateway.example/checkout");
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://shop.example/payment/success"));
        assertEquals("https://neon54.example/lobby", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void paymentReturnWithNoRememberedPageIsLeftToTheWebView() {
        start(PAGE);
        // With no gateway visit before it, no page is remembered, so the result URL is left to the
        // WebView and nothing else is loaded.
        assertFalse(client(webView).shouldOverrideUrlLoading(webView, "https://shop.example/payment/failed"));
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void popUpWindowsOpenAndCloseAsTabs() {
        start(PAGE);
        WebView tab = openTab();
        assertNotNull(tab);
        // Opening a pop-up makes two tabs and pushes the main view onto the tab history, giving a
        // size of one. Only the newest tab stays visible.
        assertEquals(2, WebViewActivity.getTabCount());
        assertEquals(1, WebViewActivity.getTabHistorySize());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, tab.getVisibility());
        WebSettings settings = tab.getSettings();
        // The tab gets the same file-access and mixed-content limits as the main page.
        assertFalse(settings.getAllowUniversalAccessFromFileURLs() || settings.getAllowFileAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());

        tab.loadUrl("https://neon54.example/slots");
        WebViewClient tabClient = client(tab);
        // The payment rule holds inside a tab too: once a gateway request is allowed, the fail URL
        // is intercepted and the tab reloads its own page, /slots.
        assertFalse(tabClient.shouldOverrideUrlLoading(tab, request("https://api.gateway.example/pay")));
        assertTrue(tabClient.shouldOverrideUrlLoading(tab, request("https://shop.example/payment/fail")));
        assertEquals("https://neon54.example/slots", shadowOf(tab).getLastLoadedUrl());

        // Closing the tab destroys its WebView, drops the count back to one and shows the main
        // view again.
        shadowOf(tab).getWebChromeClient().onCloseWindow(tab);
        assertEquals(1, WebViewActivity.getTabCount());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(shadowOf(tab).wasDestroyCalled());

        // A tab closed while hidden behind its own pop-up is not shown again by back
        WebView opener = openTab();
        WebView popUp = openTab(opener);
        shadowOf(opener).getWebChromeClient().onCloseWindow(opener);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, popUp.getVisibility());
    }

    @Test
    public void tabTurnsTelegramLinksIntoAppLinks() {
        start(PAGE);
        WebView tab = openTab();
        String[][] links = {
            {"t.me/channel", "https://t.me/channel"},
            {"tg:resolve?domain=channel", "tg://resolve?domain=channel"},
            {"tg://resolve?domain=channel", "tg://resolve?domain=channel"},
        };
        for (String[] link : links) {
            assertTrue(client(tab).shouldOverrideUrlLoading(tab, request(link[0])));
            Intent view = nextStarted();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link[1], view.getDataString());
        }
    }

    @Test
    public void backAndForwardKeys() {
        start(PAGE);
        // Two history entries let back reach goBack and forward reach goForward, once each.
        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory("https://example.com/b");
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        key(KeyEvent.KEYCODE_FORWARD);
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());
        // This moves the main view to its first entry, so it can no longer go back, and the final
        // back press below opens the exit dialog.
        webView.goBack();

        WebView tab = openTab();
        // The tab has no page history, so back returns to the previous tab: the main view shows,
        // the tab is hidden and the tab history empties.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, tab.getVisibility());
        assertEquals(0, WebViewActivity.getTabHistorySize());

        key(KeyEvent.KEYCODE_BACK);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void exitDialogStaysOrQuits() {
        start(PAGE);
        key(KeyEvent.KEYCODE_BACK);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog content holds a message first and then a row of buttons, where the first
        // button stays and the second quits. After one second the page behind it has faded to
        // alpha 0.
        ViewGroup content = (ViewGroup) shadowOf(dialog).getView();
        assertFalse(((android.widget.TextView) content.getChildAt(0)).getText().toString().isEmpty());
        ViewGroup buttons = (ViewGroup) content.getChildAt(1);
        idle(1000);
        assertEquals(0f, webView.getAlpha(), 0.01f);

        // Staying closes the dialog and brings the page back to full alpha within a second.
        buttons.getChildAt(0).performClick();
        idle(1000);
        assertFalse(dialog.isShowing());
        assertEquals(1f, webView.getAlpha(), 0.01f);

        key(KeyEvent.KEYCODE_BACK);
        // A second back press shows the same dialog object again, so the buttons found earlier
        // still belong to it.
        assertTrue(dialog.isShowing());
        // Quitting asks for exit status 0, which trapExit catches. It also leaves the current URL
        // stored under lastUrl, the WebView destroyed and the screen marked hidden.
        assertEquals(0, trapExit(() -> buttons.getChildAt(1).performClick()));
        assertFalse(dialog.isShowing());
        assertEquals(PAGE, SharedPreferencesHelper.loadString("lastUrl", null));
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertFalse(WebViewActivity.isWebViewVisible());
    }

    @Test
    public void fileUploadHandsTheChosenFilesToThePage() throws Exception {
        start(PAGE);
        Uri chosen = Uri.parse("content://media/external/images/1");
        // FileChooserParams.parseResult goes through WebViewFactory's provider to its Statics
        // object. The provider proxy answers every call with the Statics proxy, and that proxy
        // answers with the data Uri of the result intent (args[1]), which is a single picked file.
        Object statics = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> new Uri[]{((Intent) args[1]).getData()});
        Object provider = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) -> statics);
        Field instance = WebViewFactory.class.getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        // The proxy is put into the private static provider field and set back to null in the
        // finally block, so other tests run without it.
        instance.set(null, provider);
        try {
            List<Uri[]> received = new ArrayList<>();
            // onShowFileChooser must return true and keep the callback. The chosen Uri must then
            // reach that callback exactly once.
            assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, received::add, chooser()));
            Intent picker = chooserRequest();
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
            assertEquals(1, received.size());
            assertEquals(chosen, received.get(0)[0]);
        } finally {
            instance.set(null, null);
        }
    }

    @Test
    public void cancelledFileChooserHandsNullToThePage() {
        start(PAGE);
        List<Uri[]> received = new ArrayList<>();
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, received::add, chooser());
        shadowOf(activity).receiveResult(chooserRequest(), Activity.RESULT_CANCELED, null);
        // On cancel the callback still receives exactly one value, null, so the page is not left
        // waiting.
        assertEquals(Collections.singletonList(null), received);
    }

    private Intent chooserRequest() {
        ShadowActivity.IntentForResult request;
        // This skips other starts for result, such as the start-up permission request, until it
        // reaches request code 1003. If none is queued, the next call returns null and reading
        // requestCode throws, which fails the test.
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (request.requestCode != 1003);
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        return request.intent;
    }

    /**
     * A single-file image request. createIntent supplies the ACTION_GET_CONTENT intent that
     * chooserRequest expects to find.
     */
    private static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }

    @Test
    public void pageCameraRequestIsGrantedWhenHeldOrAllowed() {
        start(PAGE);
        // The start-up permission request is answered first, so the camera request made below is
        // the next one pending.
        answerPermissions(PackageManager.PERMISSION_DENIED);
        PageRequest asked = new PageRequest();
        shadowOf(webView).getWebChromeClient().onPermissionRequest(asked);
        // CAMERA is not held, so the page's request stays pending while the screen asks the system
        // for CAMERA alone; granting it then grants the page.
        assertNull(asked.granted);
        assertEquals(Arrays.asList("android.permission.CAMERA"),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        assertTrue(asked.granted);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        PageRequest held = new PageRequest();
        // Once CAMERA is held, the page is answered at once and only video capture is granted; the
        // protected media ID in the same request is left out.
        held.resources = new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID};
        shadowOf(webView).getWebChromeClient().onPermissionRequest(held);
        assertEquals(Arrays.asList(PermissionRequest.RESOURCE_VIDEO_CAPTURE), held.grantedResources);
    }

    @Test
    public void pageCameraRequestIsDeniedWhenTheUserRefuses() {
        start(PAGE);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        PageRequest asked = new PageRequest();
        shadowOf(webView).getWebChromeClient().onPermissionRequest(asked);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        // The user's refusal calls deny, so granted turns false rather than staying null.
        assertFalse(asked.granted);
    }

    @Test
    public void startUpRequestsEveryPermissionNotYetGrantedOnce() {
        // With CAMERA already granted, start-up asks for only the missing permissions, and does so
        // in one request: exactly one start for result is queued.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        start(PAGE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        List<String> asked = Arrays.asList(request.requestedPermissions);
        assertTrue(asked.contains("android.permission.RECORD_AUDIO"));
        assertTrue(asked.contains("android.permission.POST_NOTIFICATIONS"));
        assertFalse(asked.contains("android.permission.CAMERA"));
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void rotationAppliesTheSafeAreaToEveryTab() {
        start(PAGE);
        WebView tab = openTab();
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange with +land keeps the same activity (checked by assertSame), so the
        // screen handles rotation itself. In landscape the safe area moves from the top to the
        // right side, on the main view and on the open tab alike. The log line is matched by its
        // prefix only.
        controller.configurationChange();
        assertSame(activity, controller.get());
        ViewGroup.MarginLayoutParams main = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        ViewGroup.MarginLayoutParams opened = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
        assertTrue(main.rightMargin > 0 && main.topMargin == 0);
        assertTrue(opened.rightMargin > 0 && opened.topMargin == 0);
        assertTrue(ShadowLog.getLogsForTag("WebViewActivity").stream()
                .anyMatch(log -> log.msg.startsWith("Landscape SafeArea applied successfully")));
    }

    @Test
    public void lastUrlIsStoredReadAndRestored() {
        // saveLastUrl works before any screen exists, and getLastUrl reads the value back.
        WebViewActivity.saveLastUrl("https://example.com/before");
        assertEquals("https://example.com/before", WebViewActivity.getLastUrl());

        start(PAGE);
        // Starting the screen replaces the stored value with the page it loaded.
        assertEquals(PAGE, WebViewActivity.getLastUrl());
        // Pausing writes the current URL to preferences under lastUrl.
        controller.pause();
        assertEquals(PAGE, SharedPreferencesHelper.loadString("lastUrl", null));

        WebViewActivity.saveLastUrl("https://example.com/saved");
        // restoreLastUrl loads the stored URL into the WebView on screen.
        WebViewActivity.restoreLastUrl();
        assertEquals("https://example.com/saved", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void gameNavigationCallsActOnTheCurrentTab() {
        start(PAGE);
        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory("https://example.com/b");
        // The static navigation calls act on the visible tab; with two history entries, each
        // reaches the main WebView once.
        WebViewActivity.goBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        WebViewActivity.goForward();
        assertEquals(1, shadowOf(webView).getGoForwardInvocations());

        WebView tab = openTab();
        assertEquals(2, WebViewActivity.getTabCount());
        assertTrue(WebViewActivity.canGoBackToPreviousTab());
        // With a pop-up open, reload goes to the tab. goBackToPreviousTab then hides the tab,
        // shows the main view and empties the tab history.
        WebViewActivity.reload();
        assertEquals(1, shadowOf(tab).getReloadInvocations());
        WebViewActivity.goBackToPreviousTab();
        assertEquals(0, WebViewActivity.getTabHistorySize());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, tab.getVisibility());
    }

    @Test
    public void forceRestoreBringsBackThePageSavedWhenMinimised() {
        start(PAGE);
        shadowOf(webView).pushEntryToHistory(PAGE);
        webView.scrollTo(0, 300);
        // Minimising records the current entry and the scroll of 300. After the page moves on and
        // is hidden, forceRestoreWebView brings back that URL and scroll and shows the view within
        // 200 ms of looper time.
        controller.pause().stop().start().resume();
        shadowOf(webView).pushEntryToHistory("https://example.com/b");
        webView.scrollTo(0, 0);
        webView.setVisibility(View.GONE);
        WebViewActivity.forceRestoreWebView();
        idle(200);
        assertEquals(PAGE, webView.copyBackForwardList().getCurrentItem().getUrl());
        assertEquals(300, webView.getScrollY());
        assertTrue(WebViewActivity.isWebViewVisible());

        shadowOf(webView).pushEntryToHistory("https://example.com/c");
        // With no new minimise in between, a second restore leaves the newer page /c in place.
        WebViewActivity.forceRestoreWebView();
        idle(200);
        assertEquals("https://example.com/c", webView.copyBackForwardList().getCurrentItem().getUrl());
    }

    @Test
    public void closeApplicationEndsLikeQuit() {
        start(PAGE);
        // closeApplication ends with the same results as the dialog's quit button: exit status 0,
        // the URL stored, the WebView destroyed and the screen marked hidden.
        assertEquals(0, trapExit(WebViewActivity::closeApplication));
        assertEquals(PAGE, SharedPreferencesHelper.loadString("lastUrl", null));
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertFalse(WebViewActivity.isWebViewVisible());
    }
}
