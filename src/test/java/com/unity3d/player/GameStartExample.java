/*
 * Starts WebViewActivity the way the game would and prints what the screen ends up showing. It
 * makes no assertions, so it never fails on content. Robolectric records the Intent the game
 * starts instead of launching it, and the test replays that Intent into a WebViewActivity it
 * builds itself.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

// The game's part, played under Robolectric: the game's activity starts WebViewActivity
// with the page in the Intent extra "url", then asks the screen what it shows.
// Run: mvn -q test -Dtest=GameStartExample -Durl=https://example.com/
@RunWith(RobolectricTestRunner.class)
public class GameStartExample {
    @Test
    public void startScreen() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // This must be set before the screen starts, because SharedPreferencesHelper reaches its
        // preferences through this field.
        UnityPlayer.currentActivity = game;

        Intent start = new Intent(game, WebViewActivity.class);
        start.putExtra("url", System.getProperty("url", "https://example.com/"));
        game.startActivity(start);

        // The recorded Intent is passed to buildActivity unchanged, so the url extra reaches the
        // screen exactly as the game sent it.
        Intent started = Shadows.shadowOf(game).getNextStartedActivity();
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        // The WebView is taken as the first child of the first view in the content frame, so this
        // depends on the order in WebViewActivity's layout.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) root.getChildAt(0);

        System.out.println("Loaded URL: " + Shadows.shadowOf(webView).getLastLoadedUrl());
        System.out.println("WebView visible: " + WebViewActivity.isWebViewVisible());
        System.out.println("Tabs: " + WebViewActivity.getTabCount());
        System.out.println("Last URL: " + WebViewActivity.getLastUrl());
    }
}
