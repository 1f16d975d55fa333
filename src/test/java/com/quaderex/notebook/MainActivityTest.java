package com.quaderex.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String APP_URL = "https://webapp.example/app/page.html?app_v=1";

    @Test
    public void opensTheWebAppOverItsHiddenPage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.base_overlay_webview);
        ShadowWebView web = shadowOf(webView);
        assertEquals(APP_URL, web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("AndroidBridge"));
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled()
                && settings.getAllowFileAccess() && settings.getAllowContentAccess());

        ViewGroup page = activity.findViewById(R.id.base_content_container);
        assertEquals(View.GONE, page.getVisibility());
        assertEquals(1, page.getChildCount());

        assertTrue(web.wasClearCacheCalled());
        assertEquals(1, activity.getSharedPreferences("webview_cache_prefs", Context.MODE_PRIVATE)
                .getInt("last_loaded_version_code", -1));

        View progress = activity.findViewById(R.id.base_web_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        web.getWebChromeClient().onProgressChanged(webView, 30);
        assertEquals(View.GONE, progress.getVisibility());

        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        controller.resume();
        assertTrue(web.wasOnResumeCalled());

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(shadowOf((WebView) next.findViewById(R.id.base_overlay_webview)).wasClearCacheCalled());
    }
}
