/*
 * Keeps several WebViews as tabs in one container, shows exactly one at a time, and keeps a back
 * stack of tabs hidden by opening new ones. Pages open new tabs through the chrome client's
 * onCreateWindow, which calls createNewTab; that pushes the shown tab onto the history, hides it
 * and makes the new tab current. Closing a window removes the tab from both lists and falls back
 * to the last remaining tab, or finishes the activity. Each tab's view client sends intent URIs,
 * some hosts, Telegram links and non-web schemes to external apps, and reloads a saved page when a
 * payment result URL appears. Tabs are inset below the status bar in portrait, or away from the
 * right edge in landscape.
 */
package com.unity3d.player;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TabManager {
    private static final int SAFE_AREA_BACKGROUND_COLOR = Color.parseColor("#000000");
    private static final int WEBVIEW_BACKGROUND_COLOR = Color.parseColor("#000000");
    private WebViewActivity activity;
    private ViewGroup container;
    /**
     * Every WebView owned by this manager, in creation order; closeTab makes the last entry
     * current, so the order matters.
     */
    private List<WebView> tabs;
    private WebView currentTab;
    /**
     * Stack of tabs hidden by opening a new one, with the top at the end of the list. The same tab
     * can appear more than once because saveCurrentTabToHistory never checks, which is why
     * closeTab removes every occurrence.
     */
    private List<WebView> tabHistory;
    /**
     * Page URL captured by checkAndSaveNeon54Url and used once by checkPaymentRedirect, which
     * resets it to null.
     */
    private String savedNeon54Url = null;
    /**
     * Stays null until createLoadingSpinner runs; the show and hide methods both check for null.
     */
    private ProgressBar loadingSpinner;
    
    public TabManager(WebViewActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        this.tabs = new ArrayList<>();
        this.tabHistory = new ArrayList<>();
    }
    
    /**
     * The initial tab becomes current and joins tabs, but it does not pass through setupWebView,
     * so this class gives it no settings or clients.
     */
    public void setInitialTab(WebView initialTab) {
        this.currentTab = initialTab;
        if (initialTab != null) {
            tabs.add(initialTab);
        }
    }
    
    /**
     * Hides the current tab but leaves currentTab unchanged, so the caller must assign the new
     * current tab right after, as createNewTab does.
     */
    public void saveCurrentTabToHistory() {
        if (currentTab != null) {
            tabHistory.add(currentTab);
            currentTab.setVisibility(View.GONE);
        }
    }
    
    public WebView createNewTab() {
        // A WebView must be created and touched on the UI thread. Returning null here makes
        // onCreateWindow refuse the new window.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return null;
        }
        
        WebView newWebView = new WebView(activity);
        
        tabs.add(newWebView);
        // setupWebView leaves the view GONE; it becomes visible below, only after the history has
        // been saved.
        setupWebView(newWebView);
        
        if (container != null) {
            // A fresh WebView has no parent, so it is always added; adding a view that already has
            // a parent would throw IllegalStateException.
            if (newWebView.getParent() == null) {
                applySafeAreaToWebView(newWebView);
                container.addView(newWebView);
            }
        }
        
        // The old tab must be pushed before currentTab is reassigned, or the new tab would be
        // pushed onto its own history.
        saveCurrentTabToHistory();
        currentTab = newWebView;
        
        newWebView.setVisibility(View.VISIBLE);
        newWebView.requestFocus();
        
        return newWebView;
    }
    
    /**
     * Switches the visible tab without touching the history; passing null hides the current tab
     * and leaves nothing shown.
     */
    public void setCurrentTab(WebView tab) {
        if (currentTab != null) {
            currentTab.setVisibility(View.GONE);
        }
        currentTab = tab;
        if (tab != null) {
            tab.setVisibility(View.VISIBLE);
        }
    }
    
    public WebView getCurrentTab() {
        return currentTab;
    }
    
    /**
     * The tab leaves the history first, so goBackToPreviousTab can never bring back a destroyed
     * view. Example: with tabs [A,B,C] and C current, closing C shows B; closing A while C is
     * current only removes A. Closing the last tab finishes the activity. The view is detached and
     * destroyed only after the switch.
     */
    public void closeTab(WebView tab) {
        if (tab == null) return;
        
        tabs.remove(tab);
        tabHistory.removeAll(Collections.singleton(tab));
        
        if (tab == currentTab) {
            if (tabs.size() > 0) {
                WebView newCurrent = tabs.get(tabs.size() - 1);
                setCurrentTab(newCurrent);
            } else {
                currentTab = null;
                activity.finish();
            }
        }
        
        ViewGroup parent = (ViewGroup) tab.getParent();
        if (parent != null) {
            parent.removeView(tab);
        }
        
        tab.destroy();
    }
    
    /**
     * tabHistory is not cleared here; clearTabHistory empties it on its own.
     */
    public void closeAllTabs() {
        for (WebView tab : tabs) {
            ViewGroup parent = (ViewGroup) tab.getParent();
            if (parent != null) {
                parent.removeView(tab);
            }
            tab.destroy();
        }
        tabs.clear();
        currentTab = null;
    }
    
    public int getTabCount() {
        return tabs.size();
    }
    
    public List<WebView> getAllTabs() {
        // Returns a copy, so callers can close tabs while iterating.
        return new ArrayList<>(tabs);
    }
    
    public boolean canGoBackToPreviousTab() {
        return !tabHistory.isEmpty();
    }
    
    /**
     * Pops the newest entry; the tab being left is not pushed, so going back is one-way. Example:
     * A opens B, B opens C, giving history [A,B]; going back shows B and leaves [A].
     */
    public void goBackToPreviousTab() {
        if (!tabHistory.isEmpty()) {
            WebView previousTab = tabHistory.remove(tabHistory.size() - 1);
            
            if (currentTab != null) {
                currentTab.setVisibility(View.GONE);
            }
            
            currentTab = previousTab;
            
            if (previousTab != null) {
                previousTab.setVisibility(View.VISIBLE);
                previousTab.requestFocus();
            }
        }
    }
    
    public void clearTabHistory() {
        tabHistory.clear();
    }
    
    public int getTabHistorySize() {
        return tabHistory.size();
    }
    
    /**
     * Reapplies the insets for the orientation current at call time, for example after a
     * configuration change; only tabs are adjusted.
     */
    public void updateSafeAreaForAllTabs() {
        for (WebView tab : tabs) {
            if (tab != null) {
                applySafeAreaToWebView(tab);
            }
        }
    }
    
    /**
     * File access is on, but file URLs get no cross-origin access. Multiple windows plus automatic
     * window opening are what route window.open calls to onCreateWindow.
     */
    private void setupWebView(WebView webView) {
        if (webView == null) return;
        
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowContentAccess(true);
        settings.setGeolocationEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setBlockNetworkLoads(false);
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Checks run in a fixed order: save the URL, payment redirect, intent URIs, listed
                // hosts, Telegram, then other schemes. Returning true stops the WebView from
                // loading the URL itself; false lets it load.
                String url = request.getUrl().toString();
                
                checkAndSaveNeon54Url(url);
                
                if (checkPaymentRedirect(view, url)) {
                    return true;
                }
                
                if (url.startsWith("intent://")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Adding BROWSABLE and clearing the component and selector stops the
                        // parsed URI from naming an explicit target; only a browsable activity
                        // found by resolution can receive it.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        } else {
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            if (fallbackUrl != null) {
                                view.loadUrl(fallbackUrl);
                            }
                        }
                    } catch (Exception e) {
                    }
                    return true;
                }
                
                // Matching URLs go to an external viewer; if startActivity throws, false is
                // returned and the WebView loads the URL itself.
                if (url.startsWith("https://portal.example/") || url.contains("diia.app")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                
                if (url.startsWith("tg://") || url.startsWith("t.me/") || url.startsWith("https://t.me/") || url.startsWith("tg:")) {
                    try {
                        // Normalize Telegram links to a form an external app can open
                        String telegramUrl = url;
                        if (url.startsWith("t.me/")) {
                            telegramUrl = "https://" + url;
                        } else if (url.startsWith("tg://")) {
                            if (url.contains("://") && url.split("://").length >= 2) {
                                telegramUrl = url;
                            } else {
                                return false;
                            }
                        } else if (url.startsWith("tg:") && !url.startsWith("tg://")) {
                            // replace changes every "tg:" occurrence in the URL, not only the
                            // prefix.
                            telegramUrl = url.replace("tg:", "tg://");
                        } else {
                            telegramUrl = url;
                        }
                        
                        Uri uri = Uri.parse(telegramUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        
                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(intent);
                            return true;
                        } else {
                            // Starts an identical intent even though resolution found nothing; if
                            // that throws, control falls through to the generic scheme check
                            // below.
                            try {
                                Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
                                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent2);
                                return true;
                            } catch (Exception e2) {
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                if (!url.startsWith("http") && !url.startsWith("about:blank")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                return false;
            }
        });
        
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                try {
                    // createNewTab pushes the opener onto the history and makes the new tab
                    // current. The transport hands the tab back to the page, and sendToTarget must
                    // run for the new view to receive its content.
                    WebView newTab = createNewTab();
                    if (newTab != null) {
                        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                        transport.setWebView(newTab);
                        resultMsg.sendToTarget();
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // False tells the WebView that no window was created, for example when the call
                // came off the main thread.
                return false;
            }
            
            @Override
            public void onCloseWindow(WebView window) {
                // A page's window.close() goes through closeTab, which finishes the activity if
                // this was the last tab.
                closeTab(window);
            }
            
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });
        
        // Hidden until createNewTab shows it.
        webView.setVisibility(View.GONE);
    }
    
    /**
     * Reads the current tab's URL, which may not be the view that is navigating. It records that
     * URL only when it contains "neon54" and the target contains "gateway"; a later match
     * overwrites an earlier one.
     */
    private void checkAndSaveNeon54Url(String newUrl) {
        if (currentTab != null) {
            String currentUrl = currentTab.getUrl();
            if (currentUrl != null && currentUrl.contains("neon54")) {
                if (newUrl.contains("gateway") || newUrl.contains("api.gateway")) {
                    savedNeon54Url = currentUrl;
                }
            }
        }
    }
    
    /**
     * "payment/fail" also matches "payment/failed". The saved URL is cleared after one use, so
     * later result URLs load normally; with nothing saved or a null view, this returns false.
     */
    private boolean checkPaymentRedirect(WebView view, String url) {
        if (url.contains("payment/success") || url.contains("payment/failed") || url.contains("payment/fail")) {
            if (savedNeon54Url != null && !savedNeon54Url.isEmpty()) {
                if (view != null) {
                    view.loadUrl(savedNeon54Url);
                    savedNeon54Url = null;
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Inserted at index 0, so later-added tabs draw above it until showLoadingSpinner brings it to
     * the front. The gravity in the LinearLayout params only has an effect if the container lays
     * out LinearLayout params.
     */
    private void createLoadingSpinner() {
        loadingSpinner = new ProgressBar(activity);
        loadingSpinner.setIndeterminate(true);
        loadingSpinner.setVisibility(View.GONE);
        
        int size = dpToPx(50);
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(size, size);
        spinnerParams.gravity = Gravity.CENTER;
        loadingSpinner.setLayoutParams(spinnerParams);
        
        if (container != null) {
            container.addView(loadingSpinner, 0);
        }
    }
    
    /**
     * The cast truncates: 10dp at density 2.75 gives 27.5, which becomes 27 px.
     */
    private int dpToPx(int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }
    
    private void showLoadingSpinner() {
        if (loadingSpinner != null) {
            loadingSpinner.setVisibility(View.VISIBLE);
            loadingSpinner.bringToFront();
        }
    }
    
    private void hideLoadingSpinner() {
        if (loadingSpinner != null) {
            loadingSpinner.setVisibility(View.GONE);
        }
    }
    
    /**
     * Orientation is read at call time; any exception is printed and the view keeps its previous
     * layout.
     */
    private void applySafeAreaToWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        
        try {
            Configuration config = activity.getResources().getConfiguration();
            boolean isLandscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
            
            if (isLandscape) {
                applyLandscapeSafeArea(webView);
            } else {
                applyPortraitSafeArea(webView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void applyPortraitSafeArea(WebView webView) {
        try {
            int statusBarHeight = getStatusBarHeight();
            // The offset is at least 10dp: a 63px status bar against 10dp = 26px at density 2.625
            // gives 63.
            int safeTopOffset = Math.max(statusBarHeight, dpToPx(10));
            
            // Clears leftover translation, scale and rotation so they do not stack with the inset.
            webView.setTranslationX(0f);
            webView.setTranslationY(0f);
            webView.setScaleX(1.0f);
            webView.setScaleY(1.0f);
            webView.setRotation(0f);
            
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
                // Replaces all existing margins. The same offset is applied both as a top margin
                // and as top padding below.
                marginParams.setMargins(0, safeTopOffset, 0, 0);
                webView.setLayoutParams(marginParams);
            } else {
                // When the params are not margin params, new MATCH_PARENT params replace them,
                // dropping any size they held.
                ViewGroup.MarginLayoutParams newParams = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                );
                newParams.setMargins(0, safeTopOffset, 0, 0);
                webView.setLayoutParams(newParams);
            }
            
            webView.setPadding(0, safeTopOffset, 0, 0);
            webView.setBackgroundColor(WEBVIEW_BACKGROUND_COLOR);
            webView.requestLayout();
            webView.invalidate();
            webView.forceLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void applyLandscapeSafeArea(WebView webView) {
        try {
            int statusBarHeight = getStatusBarHeight();
            // In landscape the status bar height is reused as the right-side inset, with the same
            // 10dp floor.
            int safeRightOffset = Math.max(statusBarHeight, dpToPx(10));
            
            webView.setTranslationX(0f);
            webView.setTranslationY(0f);
            webView.setScaleX(1.0f);
            webView.setScaleY(1.0f);
            webView.setRotation(0f);
            
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginParams.setMargins(0, 0, safeRightOffset, 0);
                webView.setLayoutParams(marginParams);
            } else {
                ViewGroup.MarginLayoutParams newParams = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                );
                newParams.setMargins(0, 0, safeRightOffset, 0);
                webView.setLayoutParams(newParams);
            }
            
            webView.setPadding(0, 0, safeRightOffset, 0);
            webView.setBackgroundColor(WEBVIEW_BACKGROUND_COLOR);
            webView.requestLayout();
            webView.invalidate();
            webView.forceLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Tries the system dimension, then the top of the visible display frame, then 24dp. Example:
     * with no dimension and a frame top of 0 before layout, the result is 24dp, which is 66px at
     * density 2.75; any exception also yields 24dp.
     */
    private int getStatusBarHeight() {
        int height = 0;
        try {
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                height = activity.getResources().getDimensionPixelSize(resourceId);
            }
            
            if (height == 0) {
                Rect rectangle = new Rect();
                Window window = activity.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                if (rectangle.top > 0) {
                    height = rectangle.top;
                }
            }
            
            if (height == 0) {
                try {
                    Rect rectangle = new Rect();
                    Window window = activity.getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                    height = rectangle.top;
                } catch (Exception e) {
                }
            }
            
            if (height == 0) {
                height = dpToPx(24);
            }
        } catch (Exception e) {
            height = dpToPx(24);
        }
        return height;
    }
}
