/*
 * Drives MainActivity under Robolectric and checks how it hosts the web app in the overlay WebView
 * it finds by id: what it loads and with which settings, the once-per-version cache clear, the
 * progress bar, link routing, permission grants, back navigation, and keeping state across
 * recreation and restore. Each test builds its own activity with buildActivity().setup(). The test
 * then wraps it in Page, which plays the loaded page by calling the WebView's clients and bridge
 * directly. Robolectric shadows record loads, started activities and toasts, so each assertion
 * reads what the preceding call left behind.
 */
package com.quaderex.notebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Robolectric gives each test a fresh application, so the first launch in a test finds no stored
 * version code and is expected to clear the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The query string is part of the expected URL, so the reload test expects "&_t=" appended
     * after it rather than a new "?".
     */
    static final String APP_URL = "https://webapp.example/app/page.html?app_v=1";

    @Test
    public void opensTheWebAppOverItsHiddenPage() {
        // setup() runs the activity through create, start and resume, so the load, bridge and
        // clients are all in place before the assertions.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.base_overlay_webview);
        ShadowWebView web = shadowOf(webView);
        assertEquals(APP_URL, web.getLastLoadedUrl());
        // The bridge must be registered under exactly this name, because Page.callBridge looks it
        // up by the same name.
        assertNotNull(web.getJavascriptInterface("AndroidBridge"));
        WebSettings settings = webView.getSettings();
        // All four settings are checked together, so turning off any one of them fails this line.
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled()
                && settings.getAllowFileAccess() && settings.getAllowContentAccess());

        // The activity's own container is kept GONE but still holds one child, so the page layout
        // exists while the WebView is what shows.
        ViewGroup page = activity.findViewById(R.id.base_content_container);
        assertEquals(View.GONE, page.getVisibility());
        assertEquals(1, page.getChildCount());

        // With no stored code, the first launch clears the cache and stores version code 1; the -1
        // default tells "never stored" apart from any real code.
        assertTrue(web.wasClearCacheCalled());
        assertEquals(1, activity.getSharedPreferences("webview_cache_prefs", Context.MODE_PRIVATE)
                .getInt("last_loaded_version_code", -1));

        // The bar starts visible, stays visible at 30, hides at 100, and shows again when a new
        // load reports 10.
        View progress = activity.findViewById(R.id.base_web_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        web.getWebChromeClient().onProgressChanged(webView, 30);
        assertEquals(View.VISIBLE, progress.getVisibility());
        web.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
        web.getWebChromeClient().onProgressChanged(webView, 10);
        assertEquals(View.VISIBLE, progress.getVisibility());

        // Pausing and resuming the activity must be forwarded to the WebView.
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        controller.resume();
        assertTrue(web.wasOnResumeCalled());

        // A second launch in the same application now reads the stored 1, which matches, so it
        // skips the clear.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(shadowOf((WebView) next.findViewById(R.id.base_overlay_webview)).wasClearCacheCalled());
    }

    @Test
    public void clearsTheCacheAndReloads() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page page = new Page(activity);
        // The URL must be the app URL, quoted so its "?" and "." match literally, then "&_t=" and
        // one or more digits; cache mode must be LOAD_NO_CACHE and a toast must confirm.
        activity.clearWebViewPageCacheAndReload();
        assertTrue(page.web().getLastLoadedUrl().matches(Pattern.quote(APP_URL) + "&_t=\\d+"));
        assertEquals(WebSettings.LOAD_NO_CACHE, page.webView.getSettings().getCacheMode());
        assertEquals("Cache cleared!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsWebLinksAndHandsOtherSchemesToApps() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page page = new Page(activity);
        WebViewClient client = page.web().getWebViewClient();
        // With activity checking on, starting an intent that no installed activity resolves
        // throws, which is how the mailto case below reaches no app.
        shadowOf(activity.getApplication()).checkActivities(true);
        IntentFilter tel = new IntentFilter(Intent.ACTION_VIEW);
        tel.addDataScheme("tel");
        // Only tel: gets a handler, so tel and mailto take different paths even though both are
        // non-web schemes.
        Page.installApp(activity, tel);

        // Returning false for http and https, through both overloads, lets the WebView load them
        // itself, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, request("https://webapp.example/app/b.html")));
        assertFalse(client.shouldOverrideUrlLoading(page.webView, "http://example.org/"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A scheme with a handler is claimed (true) and sent out as ACTION_VIEW carrying the exact
        // URI.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request("tel:123")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("tel:123"), view.getData());

        // With no handler the URL is still claimed, nothing is recorded as started, and no
        // exception reaches the test.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, request("mailto:a@webapp.example")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void grantsPagePermissionsToTheAppsOriginOnly() {
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        WebChromeClient chrome = page.web().getWebChromeClient();
        // A grant needs an exact origin match: the same host over http, or over https on port
        // 8443, is denied. A grant hands back the requested resources unchanged.
        assertEquals("granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                askPermission(chrome, "https://webapp.example/"));
        assertEquals("denied", askPermission(chrome, "https://other.example/"));
        assertEquals("denied", askPermission(chrome, "http://webapp.example/"));
        assertEquals("denied", askPermission(chrome, "https://webapp.example:8443/"));
    }

    @Test
    public void backGoesBackInTheWebViewThenLeaves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = new Page(activity).web();
        // When the WebView can go back, back steps its history once and keeps the activity.
        // Otherwise, back performs no goBack and finishes the activity.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restoresWebViewStateCameraPhotoAndPickerInANewProcess() throws Exception {
        // FileProvider keeps its roots for the whole process, so they are cleared before this
        // test's fresh folders are used.
        Page.forgetFileProviderRoots();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(first.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Page.installApp(first.get(), new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        Page page = new Page(first.get());
        // The extra history entry is what the restored WebView must reload, proving its state went
        // into the bundle.
        page.web().pushEntryToHistory("https://webapp.example/app/b.html");
        page.chooseFile("image/*");
        Page.tapSheetAction("Take Photo");
        ShadowActivity.IntentForResult camera = shadowOf(first.get()).getNextStartedActivityForResult();
        Bundle saved = new Bundle();
        // The bundle is saved while the camera is still out, as happens when the system ends the
        // process.
        first.saveInstanceState(saved);

        // A separate activity built from the bundle stands for the new process: it reloads the
        // last history entry and has no pending page callback.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        page = new Page(restored);
        assertEquals("https://webapp.example/app/b.html", page.web().getLastLoadedUrl());
        // A camera result arriving after restore cannot reach the old chooser, so the user is
        // asked to choose again.
        shadowOf(restored).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertEquals("Photo captured, please choose again", ShadowToast.getTextOfLatestToast());

        ActivityController<MainActivity> picking = Robolectric.buildActivity(MainActivity.class).setup();
        new Page(picking.get()).chooseFile("video/*");
        Page.tapSheetAction("Choose Video");
        saved = new Bundle();
        picking.saveInstanceState(saved);
        // After a restore with the picker out, a plain recreate keeps that same WebView instance.
        ActivityController<MainActivity> back = Robolectric.buildActivity(MainActivity.class).setup(saved);
        WebView kept = new Page(back.get()).webView;
        assertSame(kept, new Page(back.recreate().get()).webView);
    }

    @Test
    public void keepsTheWebViewAndItsUploadWhileThePickerIsOut() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Page page = new Page(controller.get());
        List<Uri[]> received = page.chooseFile("image/*");
        Page.tapSheetAction("Choose from Gallery");
        ShadowActivity.IntentForResult picker = shadowOf(controller.get()).getNextStartedActivityForResult();

        // Two recreations in a row must keep one WebView object, moved into the newest activity
        // together with its pending upload callback.
        MainActivity recreated = controller.recreate().recreate().get();
        Page again = new Page(recreated);
        assertSame(page.webView, again.webView);
        // The kept WebView's chrome client must drive the new activity's progress bar, not the
        // destroyed one's.
        again.web().getWebChromeClient().onProgressChanged(again.webView, 100);
        assertEquals(View.GONE, recreated.findViewById(R.id.base_web_progress).getVisibility());
        // The bridge on the kept WebView must start activities from the recreated activity.
        again.callBridge("share", "hello");
        assertNotNull(shadowOf(recreated).getNextStartedActivity());

        Uri image = Uri.parse("content://media/picker/0/image/3");
        // The picker result delivered to the recreated activity must reach the callback list
        // captured before recreation, as one array holding the image.
        shadowOf(recreated).callOnActivityResult(picker.requestCode, Activity.RESULT_OK,
                new Intent().setData(image));
        assertEquals(1, received.size());
        assertArrayEquals(new Uri[]{image}, received.get(0));
    }

    /**
     * Records grant or deny in a one-element array that the anonymous request can write to. It
     * returns null if the client answers neither synchronously.
     */
    private static String askPermission(WebChromeClient chrome, String origin) {
        String[] answer = {null};
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return new String[]{RESOURCE_VIDEO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                answer[0] = "granted " + String.join(",", resources);
            }

            @Override
            public void deny() {
                answer[0] = "denied";
            }
        });
        return answer[0];
    }

    /**
     * A main-frame GET with a gesture and no headers, so only the URL varies between the routing
     * checks.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
