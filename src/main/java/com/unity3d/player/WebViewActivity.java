package com.unity3d.player;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class WebViewActivity extends ComponentActivity {
    private static final String PREF_LAST_URL = "lastUrl";
    private static final int FILE_CHOOSER_REQUEST_CODE = 1003;
    private static final int REQUEST_CAMERA = 1001;
    private static final int REQUEST_NOTIFICATIONS = 1002;
    private static final int REQUEST_LOCATION = 1003;
    private static final int REQUEST_MICROPHONE = 1004;
    private static final int REQUEST_STORAGE = 1005;
    private static final int REQUEST_PHONE = 1006;
    private static final int REQUEST_SMS = 1007;
    private static final int REQUEST_CONTACTS = 1008;
    private static final int REQUEST_CALENDAR = 1009;
    private static final int REQUEST_SENSORS = 1010;
    private static final int REQUEST_ACTIVITY_RECOGNITION = 1011;
    private static final int REQUEST_BODY_SENSORS = 1012;
    private static final int REQUEST_CALL_LOG = 1013;
    private static final int REQUEST_READ_EXTERNAL_STORAGE = 1014;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1015;
    private static final int REQUEST_READ_MEDIA_IMAGES = 1016;
    private static final int REQUEST_READ_MEDIA_VIDEO = 1017;
    private static final int REQUEST_READ_MEDIA_AUDIO = 1018;
    
    private static final String CAMERA_PERMISSION = "android.permission.CAMERA";
    private static final String MICROPHONE_PERMISSION = "android.permission.RECORD_AUDIO";
    private static final String LOCATION_PERMISSION = "android.permission.ACCESS_FINE_LOCATION";
    private static final String STORAGE_PERMISSION = "android.permission.READ_EXTERNAL_STORAGE";
    private static final String PHONE_PERMISSION = "android.permission.CALL_PHONE";
    private static final String SMS_PERMISSION = "android.permission.SEND_SMS";
    private static final String CONTACTS_PERMISSION = "android.permission.READ_CONTACTS";
    private static final String CALENDAR_PERMISSION = "android.permission.READ_CALENDAR";
    private static final String SENSORS_PERMISSION = "android.permission.BODY_SENSORS";
    private static final String ACTIVITY_RECOGNITION_PERMISSION = "android.permission.ACTIVITY_RECOGNITION";
    private static final String BODY_SENSORS_PERMISSION = "android.permission.BODY_SENSORS";
    private static final String CALL_LOG_PERMISSION = "android.permission.READ_CALL_LOG";
    private static final String READ_EXTERNAL_STORAGE_PERMISSION = "android.permission.READ_EXTERNAL_STORAGE";
    private static final String WRITE_EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String READ_MEDIA_IMAGES_PERMISSION = "android.permission.READ_MEDIA_IMAGES";
    private static final String READ_MEDIA_VIDEO_PERMISSION = "android.permission.READ_MEDIA_VIDEO";
    private static final String READ_MEDIA_AUDIO_PERMISSION = "android.permission.READ_MEDIA_AUDIO";
    
    private static final int SAFE_AREA_BACKGROUND_COLOR = Color.parseColor("#000000");
    private static final int WEBVIEW_BACKGROUND_COLOR = Color.parseColor("#000000");
    
    private WebView webView;
    private TabManager tabManager;
    private ValueCallback<Uri[]> filePathCallback;
    private AlertDialog exitDialog;
    private android.webkit.PermissionRequest pendingPermissionRequest;
    private String[] pendingPermissionResources;
    private boolean firstLoadShown = false;
    private boolean waitingFor100 = false;
    private boolean webViewPositionSet = false;
    private static WebViewActivity currentInstance = null;
    private String backupUrl = null;
    private boolean stayLoad = false;
    private String savedNeon54Url = null;
    private boolean isRotating = false;
    private Bundle webViewState = null;
    private String savedUrl = null;
    private int savedScrollX = 0;
    private int savedScrollY = 0;
    private boolean isAppMinimized = false;
    
    private final String[] exitLines = {
        "🎰 The reels are hot right now – don't miss your spin!",
        "🍀 It could be your lucky moment – why stop now?",
        "⚡️ Big wins are hitting more often today – stay in the game.",
        "🕒 This is prime time – the best players play now.",
        "🔥 Your winning streak could be one spin away.",
        "🚀 Jackpots are more active tonight – stay and try your luck.",
        "🎲 Every spin counts – the next one could be yours.",
        "⭐️ Players right now are winning – don't walk away yet.",
        "🏆 Only those who stay in the game win the prize.",
        "⚡️ Momentum is everything – keep spinning for your chance."
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        currentInstance = this;
        
        if (savedInstanceState != null) {
            isAppMinimized = savedInstanceState.getBoolean("isAppMinimized", false);
            webViewState = savedInstanceState;
            savedUrl = savedInstanceState.getString("savedUrl");
        }
        
        setupBackButtonHandling();
        
        isRotating = false;
        
        createWebView();
        
        Window window = getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            if (decorView != null) {
                decorView.post(new Runnable() {
                    @Override
                    public void run() {
                        applyFullscreen();
                    }
                });
            } else {
                applyFullscreen();
            }
        } else {
            applyFullscreen();
        }
        
        checkPermissions();
        
        if (savedInstanceState != null && savedUrl != null && !savedUrl.isEmpty()) {
            loadUrl(savedUrl);
        } else {
            String url = getIntent().getStringExtra("url");
            if (url != null) {
                loadUrl(url);
            }
        }
        
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    webView.setVisibility(View.VISIBLE);
                    webView.setAlpha(1.0f);
                    webView.requestFocus();
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setWebViewLandscapePosition();
                    } else {
                        setWebViewTopMargin();
                    }
                    webView.requestLayout();
                    webView.invalidate();
                    Log.d("WebViewActivity", "WebView created and SafeArea applied");
                }
            }
        });
    }
    
    private void createWebView() {
        ViewGroup rootLayout = new LinearLayout(this);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        rootLayout.setBackgroundColor(SAFE_AREA_BACKGROUND_COLOR);
        
        tabManager = new TabManager(this, rootLayout);
        
        webView = new WebView(this);
        ViewGroup.LayoutParams webViewParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        webView.setLayoutParams(webViewParams);
        rootLayout.addView(webView);
        
        tabManager.setInitialTab(webView);
        
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);
        
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();
        webView.setClickable(true);
        webView.setEnabled(true);
        webView.setHapticFeedbackEnabled(true);
        webView.setSoundEffectsEnabled(true);
        
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        
        try {
            
            checkGooglePayRequirements();
            
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setAllowFileAccess(true);
            webSettings.setSupportMultipleWindows(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowContentAccess(true);
            webSettings.setGeolocationEnabled(true);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setBlockNetworkImage(false);
            webSettings.setBlockNetworkLoads(false);
            
            if (WebViewFeature.isFeatureSupported(WebViewFeature.PAYMENT_REQUEST)) {
                WebSettingsCompat.setPaymentRequestEnabled(webSettings, true);
            }
        } catch (Exception e) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccessFromFileURLs(false);
        }
        
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }
            
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                waitingFor100 = true;  
                
                if (firstLoadShown) {
                    stayLoad = true;
                }
                
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                
                if (firstLoadShown && stayLoad) {
                    stayLoad = false;
                }
                
                if (waitingFor100) {
                    waitingFor100 = false;
                    firstLoadShown = true;
                }
                
                view.evaluateJavascript("console.log('WebView JavaScript test - page loaded successfully');", null);
                
                view.evaluateJavascript("document.addEventListener('click', function(e) { console.log('Click detected on element:', e.target); });", null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrlLoading(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return handleUrlLoading(url);
            }
            
            private boolean handleUrlLoading(String url) {
                checkAndSaveNeon54Url(url);
                
                if (checkPaymentRedirect(url)) {
                    return true;
                }
                
                if (url.startsWith("intent://")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            if (fallbackUrl != null) {
                                webView.loadUrl(fallbackUrl);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                
                // These destinations are handed to an external app
                if (url.startsWith("https://partner.example/") || url.contains("diia.app")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                
                if (!url.startsWith("http") && !url.startsWith("about:blank")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                
                return false;
            }
        });
        
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
            
            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }
            
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                try {
                    WebView newTab = tabManager.createNewTab();
                    if (newTab != null) {
                        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                        transport.setWebView(newTab);
                        resultMsg.sendToTarget();
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
            
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                finish();
            }
            
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (fileChooserParams.getAcceptTypes().length > 0 && 
                    fileChooserParams.getAcceptTypes()[0].contains("camera")) {
                    if (checkSelfPermission(CAMERA_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{CAMERA_PERMISSION}, REQUEST_CAMERA);
                    }
                }
                WebViewActivity.this.filePathCallback = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
                return true;
            }
            
            @Override
            public void onPermissionRequest(android.webkit.PermissionRequest request) {
                pendingPermissionRequest = request;
                String[] requestedResources = request.getResources();
                List<String> permissionsToRequest = new ArrayList<>();
                List<String> resourcesToGrant = new ArrayList<>();
                
                for (String resource : requestedResources) {
                    String permission = null;
                    switch (resource) {
                        case android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                            permission = CAMERA_PERMISSION;
                            break;
                        case android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                            permission = MICROPHONE_PERMISSION;
                            break;
                    }
                    
                    if (permission != null) {
                        resourcesToGrant.add(resource);
                        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            permissionsToRequest.add(permission);
                        }
                    }
                }
                pendingPermissionResources = resourcesToGrant.toArray(new String[0]);
                
                if (!permissionsToRequest.isEmpty()) {
                    requestPermissions(permissionsToRequest.toArray(new String[0]), REQUEST_CAMERA);
                } else if (!resourcesToGrant.isEmpty()) {
                    request.grant(pendingPermissionResources);
                } else {
                    request.deny();
                }
            }
            
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                
                if (firstLoadShown && stayLoad) {
                    if (newProgress >= 100) {
                        stayLoad = false;
                    }
                }
                
                if (waitingFor100) {
                    if (newProgress >= 100) {
                        waitingFor100 = false;
                        firstLoadShown = true;
                    }
                }
            }
            
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                
                return true;
            }
        });
        
        setContentView(rootLayout);
        
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setWebViewLandscapePosition();
        } else {
            setWebViewTopMargin();
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        
        if (webView != null) {
            String newUrl = intent.getStringExtra("url");
            if (newUrl != null && !newUrl.isEmpty()) {
                webView.loadUrl(newUrl);
            }
            
            webView.post(() -> {
                webView.setVisibility(View.VISIBLE);
                webView.setAlpha(1.0f);
                webView.bringToFront();
                webView.setEnabled(true);
                webView.setClickable(true);
                
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setWebViewLandscapePosition();
                } else {
                    setWebViewTopMargin();
                }
                
                Log.d("WebViewActivity", "WebView new intent with SafeArea applied");
            });
        }
    }
    
    private void setWebViewTopMargin() {
        if (webView == null) {
            Log.w("WebViewActivity", "setWebViewTopMargin: webView is null");
            return;
        }
        
        webViewPositionSet = false;
        
        Log.d("WebViewActivity", "setWebViewTopMargin: Starting SafeArea application");
        
        try {
            int statusBarHeight = getStatusBarHeight();
            int minMargin = dpToPx(10);
            int safeAreaTop = Math.max(statusBarHeight, minMargin);
            
            Log.d("WebViewActivity", "setWebViewTopMargin: statusBarHeight=" + statusBarHeight + ", minMargin=" + minMargin + ", safeAreaTop=" + safeAreaTop);
            
            webView.setTranslationX(0f);
            webView.setTranslationY(0f);
            webView.setScaleX(1.0f);
            webView.setScaleY(1.0f);
            webView.setRotation(0.0f);
            
            ViewGroup.LayoutParams params = webView.getLayoutParams();
            if (params != null) {
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                    marginParams.setMargins(0, safeAreaTop, 0, 0);
                    webView.setLayoutParams(marginParams);
                } else {
                    ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 
                        ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    marginParams.setMargins(0, safeAreaTop, 0, 0);
                    webView.setLayoutParams(marginParams);
                }
            } else {
                ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 
                    ViewGroup.LayoutParams.MATCH_PARENT
                );
                marginParams.setMargins(0, safeAreaTop, 0, 0);
                webView.setLayoutParams(marginParams);
            }
            
            webView.setPadding(0, safeAreaTop, 0, 0);
            
            webView.setBackgroundColor(WEBVIEW_BACKGROUND_COLOR);
            
            webViewPositionSet = true;
            
            webView.requestLayout();
            webView.invalidate();
            webView.forceLayout();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                int safeMargin = dpToPx(10);
                ViewGroup.LayoutParams params = webView.getLayoutParams();
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                    marginParams.setMargins(0, safeMargin, 0, 0);
                    webView.setLayoutParams(marginParams);
                } else {
                    ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 
                        ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    marginParams.setMargins(0, safeMargin, 0, 0);
                    webView.setLayoutParams(marginParams);
                }
                webView.setPadding(0, safeMargin, 0, 0);
                webView.setTranslationX(0f);
                webView.setTranslationY(0f);
                webViewPositionSet = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        try {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
            
            if (statusBarHeight == 0) {
                Rect rectangle = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
                if (rectangle.top > 0) {
                    statusBarHeight = rectangle.top;
                }
            }
            
            if (statusBarHeight == 0) {
                try {
                    Rect rectangle = new Rect();
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
                    statusBarHeight = rectangle.top;
                } catch (Exception e) {
                }
            }
            
            if (statusBarHeight == 0) {
                statusBarHeight = dpToPx(24); // Fallback when no height could be measured
            }
        } catch (Exception e) {
        }
        return statusBarHeight;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isRotating = true;
        
        Log.d("WebViewActivity", "Configuration changed - applying SafeArea");
        
        if (webView != null) {
            boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            
            webView.setTranslationX(0f);
            webView.setTranslationY(0f);
            webView.setScaleX(1.0f);
            webView.setScaleY(1.0f);
            webView.setRotation(0.0f);
            
            if (isLandscape) {
                setWebViewLandscapePosition();
            } else {
                setWebViewTopMargin();
            }
            
            if (tabManager != null) {
                tabManager.updateSafeAreaForAllTabs();
            }
            
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.requestLayout();
                    webView.invalidate();
                    webView.forceLayout();
                    
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.requestLayout();
                            webView.invalidate();
                            
                            
                            Log.d("WebViewActivity", "SafeArea after rotation - paddingTop: " + webView.getPaddingTop());
                            
                            isRotating = false;
                        }
                    });
                }
            });
        }
    }
    
    private void setWebViewLandscapePosition() {
        if (webView == null) {
            Log.w("WebViewActivity", "setWebViewLandscapePosition: webView is null");
            return;
        }
        
        webViewPositionSet = false;
        
        Log.d("WebViewActivity", "setWebViewLandscapePosition: Starting landscape SafeArea application");
        
        try {
            webView.setTranslationX(0f);
            webView.setTranslationY(0f);
            webView.setScaleX(1.0f);
            webView.setScaleY(1.0f);
            webView.setRotation(0.0f);
            
            int statusBarHeight = getStatusBarHeight();
            int safeAreaRight = dpToPx(10);
            safeAreaRight = Math.max(statusBarHeight, safeAreaRight);
            
            Log.d("WebViewActivity", "setWebViewLandscapePosition: statusBarHeight=" + statusBarHeight + ", safeAreaRight=" + safeAreaRight);
            
            ViewGroup.LayoutParams params = webView.getLayoutParams();
            if (params != null) {
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                    marginParams.setMargins(0, 0, safeAreaRight, 0);
                    webView.setLayoutParams(marginParams);
                } else {
                    ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 
                        ViewGroup.LayoutParams.MATCH_PARENT
                    );
                    marginParams.setMargins(0, 0, safeAreaRight, 0);
                    webView.setLayoutParams(marginParams);
                }
            } else {
                ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 
                    ViewGroup.LayoutParams.MATCH_PARENT
                );
                marginParams.setMargins(0, 0, safeAreaRight, 0);
                webView.setLayoutParams(marginParams);
            }
            
            webView.setPadding(0, 0, safeAreaRight, 0);
            
            webView.setBackgroundColor(WEBVIEW_BACKGROUND_COLOR);
            
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null && parent instanceof LinearLayout) {
                ViewGroup.MarginLayoutParams parentParams = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
                if (parentParams != null) {
                    parentParams.setMargins(0, 0, 0, 0);
                    parent.setLayoutParams(parentParams);
                }
            }
            
            webViewPositionSet = true;
            
            webView.requestLayout();
            webView.invalidate();
            webView.forceLayout();
            
            ViewGroup.LayoutParams finalParams = webView.getLayoutParams();
            int finalRightMargin = 0;
            if (finalParams instanceof ViewGroup.MarginLayoutParams) {
                finalRightMargin = ((ViewGroup.MarginLayoutParams) finalParams).rightMargin;
            }
            
            Log.d("WebViewActivity", "Landscape SafeArea applied successfully - statusBarHeight: " + statusBarHeight + 
                  ", safeAreaRight: " + safeAreaRight + ", paddingRight: " + webView.getPaddingRight() + 
                  ", marginRight: " + finalRightMargin + ", webViewPositionSet: " + webViewPositionSet);
            
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.requestLayout();
                    webView.invalidate();
                }
            });
            
        } catch (Exception e) {
            Log.e("WebViewActivity", "Error setting landscape position: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    private void setWebViewPortraitPosition() {
        if (webView != null) {
            webViewPositionSet = false;
            try {
                Point size = new Point();
                getWindowManager().getDefaultDisplay().getSize(size);
                int screenWidth = size.x;
                int screenHeight = size.y;
                
                int safeMargin = dpToPx(10);
                
                ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new ViewGroup.LayoutParams(screenWidth, screenHeight);
                } else {
                    layoutParams.width = screenWidth;
                    layoutParams.height = screenHeight;
                }
                
                webView.setLayoutParams(layoutParams);
                webView.setPadding(0, safeMargin, 0, 0);
                webView.setTranslationY(safeMargin);
                
                webView.setTranslationX(0f);
                
                webViewPositionSet = true;
                
                webView.setTranslationX(0f);
                webView.setTranslationY(0f);
                webView.setScaleX(1.0f);
                webView.setScaleY(1.0f);
                webView.setRotation(0.0f);
                
                webView.requestLayout();
                webView.invalidate();
                webView.forceLayout();
            } catch (Exception e) {
            }
        }
    }
    
    // Remembers the page that started a payment so it can be reopened after the gateway redirect
    private void checkAndSaveNeon54Url(String url) {
        WebView currentWebView = getCurrentWebView();
        if (currentWebView != null) {
            String currentUrl = currentWebView.getUrl();
            if (currentUrl != null && 
                currentUrl.contains("neon54") && 
                (url.contains("gateway") || url.contains("api.gateway"))) {
                savedNeon54Url = currentUrl;
            }
        }
    }
    
    private boolean checkPaymentRedirect(String url) {
        if (url.contains("payment/success") || url.contains("payment/failed") || url.contains("payment/fail")) {
            if (savedNeon54Url != null && !savedNeon54Url.isEmpty()) {
                WebView currentWebView = getCurrentWebView();
                if (currentWebView != null) {
                    currentWebView.loadUrl(savedNeon54Url);
                    savedNeon54Url = null;
                    return true;
                }
            }
        }
        return false;
    }
    
    private void checkGooglePayRequirements() {
        try {
            PackageManager pm = getPackageManager();
            try {
                int gmsVersionCode = pm.getPackageInfo("com.google.android.gms", 0).versionCode;
            } catch (Exception e) {
            }
            
            String webViewVersionName = WebView.getCurrentWebViewPackage().versionName;
        } catch (Exception e) {
        }
    }
    
    private void loadUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }
    
    private WebView getCurrentWebView() {
        if (tabManager != null) {
            return tabManager.getCurrentTab();
        }
        return webView;
    }
    
    private void applyFullscreen() {
        try {
            Window window = getWindow();
            if (window != null) {
                View decorView = window.getDecorView();
                if (decorView != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        WindowInsetsController insetsController = window.getInsetsController();
                        if (insetsController != null) {
                            insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                            insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                        }
                    } else {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | 
                                                     View.SYSTEM_UI_FLAG_FULLSCREEN | 
                                                     View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("WebViewActivity", "Error applying fullscreen: " + e.getMessage());
        }
    }
    
    private void setupBackButtonHandling() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    handleBackPress(true);
                }
            });
        }
    }
    
    private void checkPermissions() {
        String[] allPermissionsToCheck = {
            CAMERA_PERMISSION, MICROPHONE_PERMISSION, LOCATION_PERMISSION,
            "android.permission.ACCESS_COARSE_LOCATION",
            STORAGE_PERMISSION, WRITE_EXTERNAL_STORAGE_PERMISSION,
            READ_MEDIA_IMAGES_PERMISSION, READ_MEDIA_VIDEO_PERMISSION,
            READ_MEDIA_AUDIO_PERMISSION, PHONE_PERMISSION, SMS_PERMISSION,
            CONTACTS_PERMISSION, CALENDAR_PERMISSION, BODY_SENSORS_PERMISSION,
            ACTIVITY_RECOGNITION_PERMISSION, CALL_LOG_PERMISSION,
            "android.permission.READ_PHONE_STATE", "android.permission.ACCESS_WIFI_STATE",
            "android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK",
            "android.permission.VIBRATE", "android.permission.USE_FINGERPRINT",
            "android.permission.USE_BIOMETRIC", "android.permission.FOREGROUND_SERVICE",
            "android.permission.POST_NOTIFICATIONS"
        };

        List<String> permissionsToRequest = new ArrayList<>();

        for (String permission : allPermissionsToCheck) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        if (!permissionsToRequest.isEmpty()) {
            requestPermissions(permissionsToRequest.toArray(new String[0]), REQUEST_NOTIFICATIONS);
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingPermissionRequest != null) {
                    pendingPermissionRequest.grant(pendingPermissionResources);
                }
            } else {
                if (pendingPermissionRequest != null) {
                    pendingPermissionRequest.deny();
                }
            }
            pendingPermissionRequest = null;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            Uri[] results = null;
            if (resultCode == RESULT_OK && data != null) {
                results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            }
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            }
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
    
    @Override
    public void onBackPressed() {
        handleBackPress(true);
    }
    
    private void handleBackPress(boolean isFromSystemBack) {
        if (!isFromSystemBack) {
            return;
        }
        
        WebView currentWebView = getCurrentWebView();
        
        if (currentWebView != null && currentWebView.canGoBack()) {
            currentWebView.goBack();
            return;
        }
        
        if (tabManager != null) {
            if (tabManager.canGoBackToPreviousTab()) {
                tabManager.goBackToPreviousTab();
                return;
            }
        }
        
        boolean canGoBack = currentWebView != null && currentWebView.canGoBack();
        boolean canGoBackInTabs = tabManager != null && tabManager.canGoBackToPreviousTab();
        
        if (!canGoBack && !canGoBackInTabs) {
            showExitDialog();
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Act once per press; the matching key-up is consumed too
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                handleBackPress(true);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress(true);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_FORWARD) {
            handleForwardPress();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    private void handleForwardPress() {
        if (webView != null && webView.canGoForward()) {
            webView.goForward();
        }
    }
    
    private void hideWebView() {
        if (webView != null) {
            webView
                    .animate()
                    .alpha(0f)
                    .setDuration(350)
                    .start();
        }
    }
    
    private void showWebView() {
        if (webView != null) {
            webView
                    .animate()
                    .alpha(1f)
                    .setDuration(350)
                    .start();
        }
    }
    
    private void showExitDialog() {
        if (exitDialog != null && exitDialog.isShowing()) {
            return;
        }
        
        hideWebView();
        
        if (exitDialog == null) {
            int pad = dpToPx(20);
            int greenColor = Color.parseColor("#22C25E");
            int whiteBg = Color.parseColor("#F2F4F8");
            int textColor = Color.parseColor("#1F1F26");
            
            LinearLayout container = new LinearLayout(this);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setPadding(pad, pad, pad, pad);
            container.setBackgroundColor(Color.WHITE);
            container.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            
            TextView message = new TextView(this);
            Random rnd = new Random();
            message.setText(exitLines[rnd.nextInt(exitLines.length)]);
            message.setTextColor(textColor);
            message.setTextSize(18);
            message.setPadding(pad, pad, pad, pad);
            
            LinearLayout buttonRow = new LinearLayout(this);
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = (int) (pad * 0.8f);
            buttonRow.setLayoutParams(rowParams);
            
            Button stay = new Button(this);
            stay.setText("Stay");
            stay.setTextColor(Color.WHITE);
            stay.setBackgroundColor(greenColor);
            LinearLayout.LayoutParams stayParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1);
            stay.setLayoutParams(stayParams);
            
            Button quit = new Button(this);
            quit.setText("Quit");
            quit.setTextColor(textColor);
            quit.setBackgroundColor(whiteBg);
            LinearLayout.LayoutParams quitParams = new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1);
            quitParams.leftMargin = (int) (pad * 0.6f);
            quit.setLayoutParams(quitParams);
            
            buttonRow.addView(stay);
            buttonRow.addView(quit);
            
            container.addView(message);
            container.addView(buttonRow);
            
            exitDialog = new AlertDialog.Builder(this)
                    .setView(container)
                    .setCancelable(false) 
                    .create();
            
            stay.setOnClickListener(v -> {
                exitDialog.dismiss();
                showWebView();
            });
            
            quit.setOnClickListener(v -> {
                exitDialog.dismiss();
                closeApplicationCompletely();
            });
        } else {
            ViewGroup decor = exitDialog.findViewById(android.R.id.content);
            if (decor != null && decor.getChildAt(0) instanceof ViewGroup) {
                ViewGroup container = (ViewGroup) decor.getChildAt(0);
                Random rnd = new Random();
                for (int i = 0; i < container.getChildCount(); i++) {
                    if (container.getChildAt(i) instanceof TextView) {
                        ((TextView) container.getChildAt(i)).setText(exitLines[rnd.nextInt(exitLines.length)]);
                        break;
                    }
                }
            }
        }
        
        try {
            exitDialog.show();
        } catch (Exception e) {
        }
    }
    
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
    
    private void closeApplicationCompletely() {
        try {
            forceFinish();
        } catch (Exception e) {
        }
    }
    
    private void safeDestroyWebView() {
        if (webView != null) {
            try {
                webView.stopLoading();
                webView.loadUrl("about:blank");
                webView.clearHistory();
                webView.clearCache(true);
                webView.clearFormData();
                ViewGroup parent = (ViewGroup) webView.getParent();
                if (parent != null) {
                    parent.removeView(webView);
                }
                webView.destroy();
                webView = null;
            } catch (Exception e) {
            }
        }
    }
    
    private void saveWebViewState() {
        if (webView != null) {
            try {
                savedUrl = webView.getUrl();
                savedScrollX = webView.getScrollX();
                savedScrollY = webView.getScrollY();
                
                webViewState = new Bundle();
                webView.saveState(webViewState);
                
                isAppMinimized = true;
            } catch (Exception e) {
                try {
                    savedUrl = webView.getUrl();
                    isAppMinimized = true;
                } catch (Exception ex) {
                }
            }
        }
    }
    
    private void restoreWebViewState() {
        if (webView != null) {
            try {
                if (webViewState != null) {
                    webView.restoreState(webViewState);
                } else if (savedUrl != null && !savedUrl.isEmpty()) {
                    webView.loadUrl(savedUrl);
                }
                
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (savedScrollX != 0 || savedScrollY != 0) {
                            webView.scrollTo(savedScrollX, savedScrollY);
                        }
                        
                        if (webView.getVisibility() != View.VISIBLE) {
                            webView.setVisibility(View.VISIBLE);
                        }
                        
                        if (!webView.hasFocus()) {
                            webView.requestFocus();
                        }
                        
                    }
                }, 100);
                
                isAppMinimized = false;
                
            } catch (Exception e) {
                if (webView != null) {
                    webView.setVisibility(View.VISIBLE);
                    webView.requestFocus();
                }
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        if (webView != null) {
            webView.onPause();
            String currentUrl = webView.getUrl();
            if (currentUrl != null) {
                saveLastUrlToPrefs(currentUrl);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        applyFullscreen();
        
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();

            webView.post(() -> {
                webView.setVisibility(View.VISIBLE);
                webView.setAlpha(1.0f);
                webView.requestFocus();
                
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setWebViewLandscapePosition();
                } else {
                    setWebViewTopMargin();
                }
                
                if (tabManager != null) {
                    tabManager.updateSafeAreaForAllTabs();
                }
                
                webView.requestLayout();
                webView.invalidate();
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                webView.bringToFront();
                webView.setEnabled(true);
                webView.setClickable(true);
                
                Log.d("WebViewActivity", "WebView resumed with SafeArea applied");
            });
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyFullscreen();
        }
    }
    
    public void forceFinish() {
        try {
            // The URL has to be read before the WebView is destroyed
            if (webView != null) {
                String currentUrl = webView.getUrl();
                if (currentUrl != null) {
                    saveLastUrlToPrefs(currentUrl);
                }
            }
            
            safeDestroyWebView();
            
            finishAffinity();
            
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am != null) {
                am.killBackgroundProcesses(getPackageName());
            }
            
            try {
                System.exit(0);
            } catch (Exception e) {
                try {
                    android.os.Process.killProcess(android.os.Process.myPid());
                } catch (Exception e2) {
                    try {
                        Runtime.getRuntime().exit(0);
                    } catch (Exception e3) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } catch (Exception e4) {
                            try {
                                System.exit(0);
                            } catch (Exception e5) {
                            }
                        }
                    }
                }
            }
            
        } catch (Exception ex) {
            try {
                System.exit(0);
            } catch (Exception e) {
            }
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        if (webView != null) {
            webView.post(() -> {
                webView.setVisibility(View.VISIBLE);
                webView.setAlpha(1.0f);
                webView.bringToFront();
                webView.setEnabled(true);
                webView.setClickable(true);
                
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setWebViewLandscapePosition();
                } else {
                    setWebViewTopMargin();
                }
                
                Log.d("WebViewActivity", "WebView started with SafeArea applied");
            });
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        saveWebViewState();
        
        if (webView != null) {
            String currentUrl = webView.getUrl();
            if (currentUrl != null) {
                saveLastUrlToPrefs(currentUrl);
            }
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putBoolean("isAppMinimized", isAppMinimized);
        
        if (webView != null) {
            String currentUrl = webView.getUrl();
            if (currentUrl != null && !currentUrl.isEmpty()) {
                outState.putString("savedUrl", currentUrl);
                saveLastUrlToPrefs(currentUrl);
            }
            
            try {
                webView.saveState(outState);
            } catch (Exception e) {
            }
        }
    }
    
    // Never closes the activity; only navigates back when possible
    @Override
    public void finish() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
    }
    
    @Override
    protected void onDestroy() {
        if (webView != null) {
            String currentUrl = webView.getUrl();
            if (currentUrl != null) {
                saveLastUrlToPrefs(currentUrl);
            }
        }
        
        if (tabManager != null) {
            tabManager.closeAllTabs();
        }
        
        if (currentInstance == this) {
            currentInstance = null;
        }
        
        super.onDestroy();
    }
    
    private void setupGestureHandling() {
    }
    
    public static void goBack() {
        if (currentInstance != null) {
            currentInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView currentWebView = currentInstance.getCurrentWebView();
                    if (currentWebView != null && currentWebView.canGoBack()) {
                        currentWebView.goBack();
                    } else {
                        if (currentInstance.tabManager != null && currentInstance.tabManager.canGoBackToPreviousTab()) {
                            currentInstance.tabManager.goBackToPreviousTab();
                        }
                    }
                }
            });
        }
    }
    
    private void saveLastUrlToPrefs(String url) {
        if (url != null && !url.isEmpty()) {
            SharedPreferencesHelper.saveString(PREF_LAST_URL, url);
        }
    }
    
    public static void closeApplication() {
        if (currentInstance != null) {
            currentInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentInstance.forceFinish();
                }
            });
        }
    }
    
    public static void goForward() {
        if (currentInstance != null) {
            currentInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView currentWebView = currentInstance.getCurrentWebView();
                    if (currentWebView != null && currentWebView.canGoForward()) {
                        currentWebView.goForward();
                    }
                }
            });
        }
    }
    
    public static void reload() {
        if (currentInstance != null) {
            currentInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView currentWebView = currentInstance.getCurrentWebView();
                    if (currentWebView != null) {
                        currentWebView.reload();
                    }
                }
            });
        }
    }
    
    public static boolean canGoBackToPreviousTab() {
        if (currentInstance != null && currentInstance.tabManager != null) {
            return currentInstance.tabManager.canGoBackToPreviousTab();
        }
        return false;
    }
    
    public static void goBackToPreviousTab() {
        if (currentInstance != null) {
            currentInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentInstance.tabManager != null) {
                        currentInstance.tabManager.goBackToPreviousTab();
                    }
                }
            });
        }
    }
    
    public static int getTabCount() {
        if (currentInstance != null && currentInstance.tabManager != null) {
            return currentInstance.tabManager.getTabCount();
        }
        return 0;
    }
    
    public static int getTabHistorySize() {
        if (currentInstance != null && currentInstance.tabManager != null) {
            return currentInstance.tabManager.getTabHistorySize();
        }
        return 0;
    }
    
    public static void forceRestoreWebView() {
        if (currentInstance != null) {
            currentInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentInstance.webView != null) {
                        currentInstance.webView.setVisibility(View.VISIBLE);
                        currentInstance.webView.requestFocus();
                        
                        if (currentInstance.isAppMinimized) {
                            currentInstance.restoreWebViewState();
                        }
                        
                        if (currentInstance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            currentInstance.setWebViewLandscapePosition();
                        } else {
                            currentInstance.setWebViewTopMargin();
                        }
                        
                        currentInstance.webView.requestLayout();
                        currentInstance.webView.invalidate();
                        Log.d("WebViewActivity", "WebView force restored with SafeArea applied");
                    }
                }
            });
        }
    }
    
    public static boolean isWebViewVisible() {
        if (currentInstance != null && currentInstance.webView != null) {
            return currentInstance.webView.getVisibility() == View.VISIBLE;
        }
        return false;
    }
    
    public static void saveLastUrl(String url) {
        SharedPreferencesHelper.saveString(PREF_LAST_URL, url);
    }
    
    public static String getLastUrl() {
        if (currentInstance != null) {
            WebView currentWebView = currentInstance.getCurrentWebView();
            if (currentWebView != null && currentWebView.getUrl() != null) {
                return currentWebView.getUrl();
            }
        }
        return SharedPreferencesHelper.loadString(PREF_LAST_URL, null);
    }
    
    public static void restoreLastUrl() {
        if (currentInstance != null) {
            final String lastUrl = SharedPreferencesHelper.loadString(PREF_LAST_URL, null);
            if (lastUrl != null && !lastUrl.isEmpty()) {
                currentInstance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebView currentWebView = currentInstance.getCurrentWebView();
                        if (currentWebView != null) {
                            currentWebView.loadUrl(lastUrl);
                        }
                    }
                });
            }
        }
    }
}
