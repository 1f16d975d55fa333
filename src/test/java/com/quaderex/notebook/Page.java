package com.quaderex.notebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Plays the loaded web page's part: calls the WebView's clients and bridge as the page would;
 * and installs the other apps that the page's actions reach.
 */
final class Page {

    final WebView webView;

    Page(Activity activity) {
        webView = activity.findViewById(R.id.base_overlay_webview);
    }

    ShadowWebView web() {
        return shadowOf(webView);
    }

    /** Calls a method of the AndroidBridge object, then waits for the share it starts. */
    void callBridge(String method, String... args) throws Exception {
        Object bridge = web().getJavascriptInterface("AndroidBridge");
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("h5-share-image")) {
                thread.join(20000);
            }
        }
        idle();
    }

    /** An {@code <input type=file>} with these accept types; returns what its callback receives. */
    List<Uri[]> chooseFile(String... acceptTypes) {
        List<Uri[]> received = new ArrayList<>();
        web().getWebChromeClient().onShowFileChooser(webView, received::add,
                new WebChromeClient.FileChooserParams() {
                    @Override
                    public int getMode() {
                        return MODE_OPEN;
                    }

                    @Override
                    public String[] getAcceptTypes() {
                        return acceptTypes;
                    }

                    @Override
                    public boolean isCaptureEnabled() {
                        return false;
                    }

                    @Override
                    public CharSequence getTitle() {
                        return null;
                    }

                    @Override
                    public String getFilenameHint() {
                        return null;
                    }

                    @Override
                    public Intent createIntent() {
                        return null;
                    }
                });
        return received;
    }

    /** The labels of the upload sheet's actions, in order. */
    static List<String> sheetActions() {
        ViewGroup sheet = (ViewGroup) sheetAction("Cancel").getParent();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < sheet.getChildCount(); i++) {
            labels.add(((TextView) sheet.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    static void tapSheetAction(String label) {
        sheetAction(label).performClick();
        idle();
    }

    private static View sheetAction(String label) {
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /** Installs another app whose activity takes the filter's intents. */
    static void installApp(Activity activity, IntentFilter filter) {
        ComponentName app = new ComponentName("com.example.other", "com.example.other.Main");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** FileProvider keeps its roots for the process's life; Robolectric gives each test new folders. */
    static void forgetFileProviderRoots() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
