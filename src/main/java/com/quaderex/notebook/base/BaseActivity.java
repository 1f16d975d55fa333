/*
 * Hosts a WebView over a layout supplied by the subclass, which is inflated into a hidden
 * container, and loads one fixed web page into that WebView. The page's file inputs open a bottom
 * sheet that leads to the camera, the system photo picker or a content chooser, and the chosen Uri
 * goes back through the pending file chooser callback. Page scripts call a JavaScript bridge to
 * share text, or to share images that are written into a cache folder and exposed through a
 * FileProvider. If the activity is destroyed while a pick is under way, the WebView and its
 * chooser state are parked in static fields. The next instance reattaches them, so the page
 * history and the pending callback survive. Subclasses supply the layout and three init hooks, and
 * those hooks run after the WebView is set up.
 */
package com.quaderex.notebook.base;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.quaderex.notebook.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * All pages use the same WebView overlay + media file chooser + share bridge.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Preference file and key holding the cache marker that clearWebViewCacheOnAppUpgrade compares
     * and writes.
     */
    private static final String WEB_CACHE_PREFS = "webview_cache_prefs";
    private static final String KEY_LAST_LOADED_VERSION = "last_loaded_version_code";
    /**
     * Bundle keys written by onSaveInstanceState and read back by initWebViewOverlay and
     * restoreFileChooserState.
     */
    private static final String KEY_WEBVIEW_STATE = "key_webview_state";
    private static final String KEY_CAMERA_IMAGE_URI = "key_camera_image_uri";
    private static final String KEY_PICKER_ACTION_STARTED = "key_picker_action_started";
    /**
     * Request code that onRequestPermissionsResult matches to resume the camera flow after the
     * permission prompt.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 1001;

    /**
     * Static hand-off slots. retainWebViewForFileChooser fills them in onDestroy, and either
     * reattachRetainedWebViewIfNeeded drains and resets them in the next onCreate or
     * clearStaleRetainedWebView releases them. Being static, they outlive the activity instance
     * and hold at most one retained set at a time.
     */
    private static WebView sRetainedWebView;
    private static ValueCallback<Uri[]> sRetainedFilePathCallback;
    private static Uri sRetainedCameraImageUri;
    private static boolean sRetainedPickerActionStarted;

    private FrameLayout mContentContainer;
    private WebView mOverlayWebView;
    private ProgressBar mWebProgressBar;

    /**
     * Pending file input callback from the page. It is set in onShowFileChooser and nulled after a
     * result or a null is delivered, so each input is answered once.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Content Uri the camera app writes into. It is non-null only from startCamera until the pick
     * is delivered or cancelled.
     */
    private Uri mCameraImageUri;
    /**
     * Set when a sheet action that leaves this screen is tapped. The dismiss listener uses it to
     * tell such a tap from a real cancel, and onDestroy uses it to decide whether to retain the
     * WebView.
     */
    private boolean mPickerActionStarted;

    /**
     * Registered in onCreate because activity result launchers must be registered before the
     * activity is started.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> mPhotoPickerLauncher;
    private ActivityResultLauncher<Intent> mGalleryLauncher;
    private ActivityResultLauncher<Intent> mCameraLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls super directly so the host layout becomes the content view; the subclass layout is
        // placed inside its container below.
        super.setContentView(R.layout.layout_base_webview_host);

        mContentContainer = findViewById(R.id.base_content_container);
        mOverlayWebView = findViewById(R.id.base_overlay_webview);
        mWebProgressBar = findViewById(R.id.base_web_progress);

        // The subclass views are inflated and then hidden at once, so the overlay WebView is what
        // shows; the views still exist for initViews to look up.
        LayoutInflater.from(this).inflate(getLayoutResId(), mContentContainer, true);
        mContentContainer.setVisibility(View.GONE);

        // Launchers and the WebView are ready before the subclass hooks run, so the hooks see a
        // configured page.
        initWebViewLaunchers();
        initWebViewOverlay(savedInstanceState);
        initViews();
        setListener();
        initData();
    }

    private void initWebViewLaunchers() {
        mPhotoPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(),
                this::handlePhotoPickerResult);

        mGalleryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleGalleryResult);

        mCameraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleCameraResult);
    }

    /**
     * PickVisualMedia yields a null Uri when the user backs out, and that is treated as a cancel
     * so the page's input is not left waiting.
     */
    private void handlePhotoPickerResult(Uri uri) {
        if (uri != null) {
            deliverFileChooserResult(new Uri[]{uri});
        } else {
            cancelFileChooser();
        }
    }

    /**
     * A result counts only with RESULT_OK and a non-null data Uri; any other outcome cancels the
     * input.
     */
    private void handleGalleryResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && result.getData() != null
                && result.getData().getData() != null) {
            deliverFileChooserResult(new Uri[]{result.getData().getData()});
        } else {
            cancelFileChooser();
        }
    }

    /**
     * The photo is read from mCameraImageUri because the camera writes to EXTRA_OUTPUT rather than
     * returning data. If no callback survived, for example after a restore from a Bundle, the
     * photo cannot reach the page, so the state is reset and the user is asked to choose again.
     */
    private void handleCameraResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && mCameraImageUri != null) {
            if (mFilePathCallback != null) {
                deliverFileChooserResult(new Uri[]{mCameraImageUri});
            } else {
                Toast.makeText(this, "Photo captured, please choose again", Toast.LENGTH_SHORT).show();
                mCameraImageUri = null;
                mPickerActionStarted = false;
            }
        } else {
            cancelFileChooser();
        }
    }

    /**
     * Takes one of three paths: reattach a parked WebView as it stands, restore from the saved
     * Bundle, or do a fresh load. Settings, clients and the upgrade cache check apply only to the
     * last two paths.
     */
    private void initWebViewOverlay(Bundle savedInstanceState) {
        if (reattachRetainedWebViewIfNeeded()) {
            return;
        }

        applyWebViewSettings(mOverlayWebView);
        bindWebViewClients(mOverlayWebView);
        clearWebViewCacheOnAppUpgrade();

        // Only the camera Uri and the flag come back from the Bundle; a callback object cannot be
        // stored there, so handleCameraResult takes its no-callback branch.
        if (savedInstanceState != null) {
            restoreFileChooserState(savedInstanceState);
            Bundle state = savedInstanceState.getBundle(KEY_WEBVIEW_STATE);
            if (state != null) {
                // restoreState brings back the page history, so loading the URL again is skipped.
                mOverlayWebView.restoreState(state);
                return;
            }
        }
        loadWebViewUrl(false);
    }

    /**
     * Reuse the same WebView after returning from camera so history stays on this page.
     */
    private boolean reattachRetainedWebViewIfNeeded() {
        if (sRetainedWebView == null) {
            return false;
        }

        // Records the placeholder WebView's slot and layout params so the parked WebView takes
        // exactly that position in the new hierarchy.
        ViewGroup parent = (ViewGroup) mOverlayWebView.getParent();
        int index = parent.indexOfChild(mOverlayWebView);
        ViewGroup.LayoutParams params = mOverlayWebView.getLayoutParams();

        parent.removeView(mOverlayWebView);
        // The freshly inflated placeholder is never used after this, so it is destroyed.
        mOverlayWebView.destroy();

        // Each static slot is moved into its instance field and then cleared, so no later onCreate
        // can reattach the same WebView.
        mOverlayWebView = sRetainedWebView;
        sRetainedWebView = null;
        mFilePathCallback = sRetainedFilePathCallback;
        sRetainedFilePathCallback = null;
        mCameraImageUri = sRetainedCameraImageUri;
        sRetainedCameraImageUri = null;
        mPickerActionStarted = sRetainedPickerActionStarted;
        sRetainedPickerActionStarted = false;

        // addView throws on a child that still has a parent, so any leftover parent is detached
        // first.
        if (mOverlayWebView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mOverlayWebView.getParent()).removeView(mOverlayWebView);
        }
        parent.addView(mOverlayWebView, index, params);

        // The old bridge and clients are inner objects of the destroyed activity. Rebinding them
        // points callbacks at this instance's fields and views.
        mOverlayWebView.removeJavascriptInterface("AndroidBridge");
        mOverlayWebView.addJavascriptInterface(new WebAppBridge(), "AndroidBridge");
        bindWebViewClients(mOverlayWebView);
        return true;
    }

    private void applyWebViewSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webView.setBackgroundColor(Color.WHITE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setTextZoom(100);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Exposes the bridge to page scripts as the global AndroidBridge; reattachment replaces it
        // under the same name.
        webView.addJavascriptInterface(new WebAppBridge(), "AndroidBridge");
    }

    private void bindWebViewClients(WebView webView) {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (mWebProgressBar != null) {
                    // The bar shows while loading and hides when progress reaches 100.
                    mWebProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grants every requested resource only when the request origin matches the app
                // page's scheme, host and port; every other origin is denied.
                if (isAppWebOrigin(request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // A new file input arriving while one is pending answers the old one with null
                // first, because only one callback is tracked.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                MediaAccept accept = parseMediaAccept(fileChooserParams);
                showMediaPickerDialog(accept);
                // Returning true tells the WebView the app owns the chooser and will invoke the
                // callback later.
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based and the string-based overloads both route through handleUri.
                return handleUri(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUri(Uri.parse(url));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Resets the cache mode after each load, undoing the LOAD_NO_CACHE that a forced
                // reload sets in loadWebViewUrl.
                view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            }
        });
    }

    /**
     * Compares against the URL built without cache busting. getPort is -1 when no port is written,
     * so an origin that spells out :443 gives 443 and does not match.
     */
    private boolean isAppWebOrigin(Uri origin) {
        if (origin == null) {
            return false;
        }
        Uri appUri = Uri.parse(buildWebViewUrl(false));
        return TextUtils.equals(appUri.getScheme(), origin.getScheme())
                && appUri.getHost() != null
                && appUri.getHost().equalsIgnoreCase(origin.getHost())
                && appUri.getPort() == origin.getPort();
    }

    private void restoreFileChooserState(Bundle savedInstanceState) {
        String uriString = savedInstanceState.getString(KEY_CAMERA_IMAGE_URI);
        // An empty string is treated the same as an absent key.
        if (uriString != null && !uriString.isEmpty()) {
            mCameraImageUri = Uri.parse(uriString);
        }
        mPickerActionStarted = savedInstanceState.getBoolean(KEY_PICKER_ACTION_STARTED, false);
    }

    /**
     * The default -1 on first launch, or any stored value other than 1, clears the WebView cache
     * including disk files once and then stores 1, so later launches skip the clear.
     */
    private void clearWebViewCacheOnAppUpgrade() {
        SharedPreferences prefs = getSharedPreferences(WEB_CACHE_PREFS, Context.MODE_PRIVATE);
        int lastVersion = prefs.getInt(KEY_LAST_LOADED_VERSION, -1);
        if (lastVersion != 1) {
            mOverlayWebView.clearCache(true);
            prefs.edit().putInt(KEY_LAST_LOADED_VERSION, 1).apply();
        }
    }

    /**
     * Picks "?" or "&" depending on whether the URL already has a query. A page without a query
     * gets "?app_v=1", and with bustCache it also gets "&_t=" plus the current millis, which makes
     * each forced reload's URL unique.
     */
    private String buildWebViewUrl(boolean bustCache) {
        String url = "https://webapp.example/app/page.html";
        String separator = url.contains("?") ? "&" : "?";
        StringBuilder builder = new StringBuilder(url);
        builder.append(separator).append("app_v=1");
        if (bustCache) {
            builder.append("&_t=").append(System.currentTimeMillis());
        }
        return builder.toString();
    }

    private void loadWebViewUrl(boolean bustCache) {
        if (mOverlayWebView == null) {
            return;
        }
        // A forced reload clears the cache and switches to LOAD_NO_CACHE; onPageFinished switches
        // back to LOAD_DEFAULT.
        if (bustCache) {
            mOverlayWebView.clearCache(true);
            mOverlayWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        mOverlayWebView.loadUrl(buildWebViewUrl(bustCache));
    }

    /** Call from subclass to clear cache and reload the H5 page. */
    public void clearWebViewPageCacheAndReload() {
        loadWebViewUrl(true);
        Toast.makeText(this, "Cache cleared!", Toast.LENGTH_SHORT).show();
    }

    private boolean handleUri(Uri uri) {
        String scheme = uri.getScheme();
        // http and https links stay inside the WebView by returning false.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        // Other schemes, such as tel:, go to the system as ACTION_VIEW. A missing handler is
        // ignored, and true is returned either way, so the WebView never tries to load them
        // itself.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
        }
        return true;
    }

    private void shareFromH5(String text, String title) {
        // Empty text only shows a toast. A title, when present, becomes both the subject and the
        // chooser title, otherwise the chooser title is "Share".
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this, "Share link is empty", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        if (!TextUtils.isEmpty(title)) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        startActivity(Intent.createChooser(sendIntent,
                TextUtils.isEmpty(title) ? "Share" : title));
    }

    /**
     * Runs on the UI thread through the bridge. The file work moves to a background thread because
     * it may download, and all UI work is posted back with runOnUiThread and skipped once the
     * activity is finishing.
     */
    private void shareImageFromH5(String imageSource, String text) {
        if (TextUtils.isEmpty(imageSource)) {
            Toast.makeText(this, "Share image is empty", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, "Preparing share...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            File cacheFile = null;
            try {
                cacheFile = resolveShareImageFile(imageSource.trim());
                if (cacheFile == null || !cacheFile.exists()) {
                    runOnUiThread(() -> {
                        if (!isFinishing()) {
                            Toast.makeText(BaseActivity.this, "Failed to prepare image",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                // The MIME type comes from the cached file's suffix, with the source text as a
                // fallback.
                String mimeType = guessImageMimeType(cacheFile.getName(), imageSource);
                // getUriForFile throws IllegalArgumentException for a file outside the provider's
                // configured paths; the catch below then deletes the file and reports a failure.
                Uri shareUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider", cacheFile);
                runOnUiThread(() -> {
                    if (isFinishing()) {
                        return;
                    }
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType(mimeType);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                    if (!TextUtils.isEmpty(text)) {
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    // The read grant lets the receiving app open the content Uri.
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(sendIntent, "Share"));
                });
            } catch (Exception e) {
                // The file is deleted only once resolveShareImageFile has returned it; files from
                // successful shares stay in the share cache folder.
                if (cacheFile != null) {
                    cacheFile.delete();
                }
                runOnUiThread(() -> {
                    if (!isFinishing()) {
                        Toast.makeText(BaseActivity.this, "Failed to share image",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, "h5-share-image").start();
    }

    /**
     * Accepts only data:image URLs and http or https URLs, and anything else throws, which the
     * caller reports as a failed share. The share folder under the cache dir is created on demand.
     */
    private File resolveShareImageFile(String imageSource) throws IOException {
        File shareDir = new File(getCacheDir(), "share");
        if (!shareDir.exists() && !shareDir.mkdirs()) {
            throw new IOException("Unable to create share cache");
        }
        if (imageSource.startsWith("data:image")) {
            return writeBase64ImageToCache(imageSource, shareDir);
        }
        if (imageSource.startsWith("http://") || imageSource.startsWith("https://")) {
            return downloadImageToCache(imageSource, shareDir);
        }
        throw new IOException("Unsupported image source");
    }

    private File writeBase64ImageToCache(String dataUrl, File shareDir) throws IOException {
        // Splits at the first comma: the header, e.g. "data:image/png;base64", picks the extension
        // and the rest is decoded. Image types other than png, webp and gif fall back to .jpg.
        int comma = dataUrl.indexOf(',');
        if (comma < 0) {
            throw new IOException("Invalid data image");
        }
        String meta = dataUrl.substring(0, comma);
        String base64 = dataUrl.substring(comma + 1);
        String extension = ".jpg";
        if (meta.contains("image/png")) {
            extension = ".png";
        } else if (meta.contains("image/webp")) {
            extension = ".webp";
        } else if (meta.contains("image/gif")) {
            extension = ".gif";
        }
        // Base64.decode throws IllegalArgumentException on malformed input, and shareImageFromH5's
        // catch turns that into a failure toast.
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        File target = new File(shareDir, "share_" + System.currentTimeMillis() + extension);
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(data);
            out.flush();
        }
        return target;
    }

    private File downloadImageToCache(String imageUrl, File shareDir) throws IOException {
        HttpURLConnection connection = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            connection.connect();

            int status = connection.getResponseCode();
            // Any status outside 200 to 299 throws, carrying the status in the message.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status);
            }

            // The extension comes from the Content-Type header first and from the URL second.
            String extension = extensionFromMimeOrUrl(connection.getContentType(), imageUrl);
            File target = new File(shareDir, "share_" + System.currentTimeMillis() + extension);
            in = connection.getInputStream();
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            // Copies the body in 8 KB chunks until read returns -1.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return target;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String extensionFromMimeOrUrl(String contentType, String imageUrl) {
        if (contentType != null) {
            String type = contentType.toLowerCase(Locale.ROOT);
            if (type.contains("png")) {
                return ".png";
            }
            if (type.contains("webp")) {
                return ".webp";
            }
            if (type.contains("gif")) {
                return ".gif";
            }
            if (type.contains("jpeg") || type.contains("jpg")) {
                return ".jpg";
            }
        }
        String lower = imageUrl.toLowerCase(Locale.ROOT);
        int query = lower.indexOf('?');
        if (query >= 0) {
            lower = lower.substring(0, query);
        }
        if (lower.endsWith(".png")) {
            return ".png";
        }
        if (lower.endsWith(".webp")) {
            return ".webp";
        }
        if (lower.endsWith(".gif")) {
            return ".gif";
        }
        return ".jpg";
    }

    /**
     * Checks png, webp and gif in that order, each matched by the file suffix or by a MIME string
     * in the source, and falls back to image/jpeg.
     */
    private String guessImageMimeType(String fileName, String imageSource) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png") || imageSource.contains("image/png")) {
            return "image/png";
        }
        if (lower.endsWith(".webp") || imageSource.contains("image/webp")) {
            return "image/webp";
        }
        if (lower.endsWith(".gif") || imageSource.contains("image/gif")) {
            return "image/gif";
        }
        return "image/jpeg";
    }

    /**
     * Media kinds the picker sheet offers; both being true means no restriction.
     */
    private static final class MediaAccept {
        final boolean allowImage;
        final boolean allowVideo;

        MediaAccept(boolean allowImage, boolean allowVideo) {
            this.allowImage = allowImage;
            this.allowVideo = allowVideo;
        }

        static MediaAccept all() {
            return new MediaAccept(true, true);
        }
    }

    private MediaAccept parseMediaAccept(WebChromeClient.FileChooserParams params) {
        if (params == null) {
            return MediaAccept.all();
        }
        String[] acceptTypes = params.getAcceptTypes();
        if (acceptTypes == null || acceptTypes.length == 0) {
            return MediaAccept.all();
        }

        boolean wantsImage = false;
        boolean wantsVideo = false;
        boolean hasSpecificType = false;

        for (String accept : acceptTypes) {
            if (accept == null || accept.isEmpty()) {
                continue;
            }
            String normalized = accept.toLowerCase(Locale.ROOT).trim();
            if ("*/*".equals(normalized) || ".".equals(normalized)) {
                return MediaAccept.all();
            }
            hasSpecificType = true;
            if (normalized.startsWith("image")) {
                wantsImage = true;
            } else if (normalized.startsWith("video")) {
                wantsVideo = true;
            }
        }

        if (!hasSpecificType || (!wantsImage && !wantsVideo)) {
            return MediaAccept.all();
        }
        return new MediaAccept(wantsImage, wantsVideo);
    }

    private void showMediaPickerDialog(MediaAccept accept) {
        // The flag is reset per sheet. Each leaving action sets it before dismiss, because
        // dismissal from any cause (action, Cancel row, back or outside tap) runs the listener
        // below.
        mPickerActionStarted = false;
        BottomSheetDialog dialog = new BottomSheetDialog(this);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int padding = dpToPx(20);
        container.setPadding(padding, padding, padding, padding);

        // Take Photo is offered only when images are allowed.
        if (accept.allowImage) {
            container.addView(createSheetAction("Take Photo", v -> {
                mPickerActionStarted = true;
                dialog.dismiss();
                startCameraWithPermissionCheck();
            }));
        }

        String galleryTitle;
        if (accept.allowImage && accept.allowVideo) {
            galleryTitle = "Choose Photo or Video";
        } else if (accept.allowVideo) {
            galleryTitle = "Choose Video";
        } else {
            galleryTitle = "Choose from Gallery";
        }

        container.addView(createSheetAction(galleryTitle, v -> {
            mPickerActionStarted = true;
            dialog.dismiss();
            openGalleryPicker(accept);
        }));

        container.addView(createSheetAction("Cancel", v -> dialog.dismiss()));

        dialog.setContentView(container);
        // The single place where closing the sheet without a leaving action cancels the page's
        // input.
        dialog.setOnDismissListener(d -> {
            if (!mPickerActionStarted) {
                cancelFileChooser();
            }
        });
        dialog.show();
    }

    /**
     * Builds a full-width plain TextView row with 16dp vertical padding and 18sp black text.
     */
    private TextView createSheetAction(String text, View.OnClickListener listener) {
        TextView item = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        item.setLayoutParams(params);
        int pad = dpToPx(16);
        item.setPadding(0, pad, 0, pad);
        item.setText(text);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        item.setTextColor(ContextCompat.getColor(this, android.R.color.black));
        item.setOnClickListener(listener);
        return item;
    }

    private void openGalleryPicker(MediaAccept accept) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType;
            if (accept.allowImage && accept.allowVideo) {
                mediaType = ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE;
            } else if (accept.allowVideo) {
                mediaType = ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE;
            } else {
                mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;
            }
            mPhotoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(mediaType)
                    .build());
            return;
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (accept.allowImage && accept.allowVideo) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        } else if (accept.allowVideo) {
            intent.setType("video/*");
        } else {
            intent.setType("image/*");
        }
        String title = galleryLabel(accept);
        mGalleryLauncher.launch(Intent.createChooser(intent, title));
    }

    /**
     * Returns the same labels as the sheet rows; the two must change together.
     */
    private String galleryLabel(MediaAccept accept) {
        if (accept.allowImage && accept.allowVideo) {
            return "Choose Photo or Video";
        }
        return accept.allowVideo ? "Choose Video" : "Choose from Gallery";
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * Without the permission, the flow resumes in onRequestPermissionsResult. The flag is already
     * set, so dismissing the sheet doesn't cancel the input while the prompt is open.
     */
    private void startCameraWithPermissionCheck() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    private void startCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // No activity can handle image capture, so the pending input is cancelled.
        if (takePictureIntent.resolveActivity(getPackageManager()) == null) {
            Toast.makeText(this, "No camera app found", Toast.LENGTH_SHORT).show();
            cancelFileChooser();
            return;
        }

        try {
            // The file exists before the camera launches, so the camera app writes straight into
            // it through the content Uri.
            File photoFile = createImageFile();
            mCameraImageUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Grant flags cover an intent's data and ClipData but not EXTRA_OUTPUT, so the Uri is
            // also placed in ClipData, and each resolving package gets an explicit grant below.
            takePictureIntent.setClipData(
                    ClipData.newRawUri("", mCameraImageUri));
            grantCameraUriPermissions(takePictureIntent, mCameraImageUri);
            mCameraLauncher.launch(takePictureIntent);
        } catch (IOException ex) {
            Toast.makeText(this, "Failed to create image file", Toast.LENGTH_SHORT).show();
            cancelFileChooser();
        }
    }

    /**
     * Grants read and write on the Uri to every activity package that resolves the intent with
     * MATCH_DEFAULT_ONLY.
     */
    private void grantCameraUriPermissions(Intent intent, Uri uri) {
        for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            grantUriPermission(resolveInfo.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * Creates a timestamped temp file in the app's external Pictures folder. That folder is null
     * when unavailable, and the IOException this throws makes startCamera cancel the input.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date());
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null) {
            throw new IOException("Picture directory unavailable");
        }
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }

    /**
     * Delivery and cancel both end the pick by clearing the callback, the flag and the camera Uri;
     * they differ only in the value passed.
     */
    private void deliverFileChooserResult(Uri[] results) {
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        }
        mPickerActionStarted = false;
        mCameraImageUri = null;
    }

    private void cancelFileChooser() {
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
        }
        mPickerActionStarted = false;
        mCameraImageUri = null;
    }

    /**
     * Retains the WebView only when the activity is torn down without finishing, as in a
     * recreation while the camera is open, and a pick is under way.
     */
    private boolean shouldRetainWebViewForFileChooser() {
        return !isFinishing() && mOverlayWebView != null
                && (mCameraImageUri != null || mPickerActionStarted);
    }

    /**
     * Detaches the WebView so it can join the next activity's hierarchy. mOverlayWebView is nulled
     * so destroyOverlayWebView and the lifecycle forwards leave it alone.
     */
    private void retainWebViewForFileChooser() {
        ViewGroup parent = (ViewGroup) mOverlayWebView.getParent();
        if (parent != null) {
            parent.removeView(mOverlayWebView);
        }
        sRetainedWebView = mOverlayWebView;
        sRetainedFilePathCallback = mFilePathCallback;
        sRetainedCameraImageUri = mCameraImageUri;
        sRetainedPickerActionStarted = mPickerActionStarted;
        mOverlayWebView = null;
        mFilePathCallback = null;
    }

    private void destroyOverlayWebView() {
        if (mOverlayWebView == null) {
            return;
        }
        // Replaces the page with about:blank and unsets the clients before destroy, so late
        // callbacks do not reach this activity.
        mOverlayWebView.loadUrl("about:blank");
        mOverlayWebView.stopLoading();
        mOverlayWebView.setWebChromeClient(null);
        mOverlayWebView.setWebViewClient(null);
        mOverlayWebView.destroy();
        mOverlayWebView = null;
    }

    /**
     * Releases anything parked that was never reattached, answering its callback with null so the
     * page sees a cancel; errors are ignored so teardown continues.
     */
    private void clearStaleRetainedWebView() {
        if (sRetainedWebView != null) {
            try {
                sRetainedWebView.stopLoading();
                sRetainedWebView.setWebChromeClient(null);
                sRetainedWebView.setWebViewClient(null);
                sRetainedWebView.destroy();
            } catch (Exception ignored) {
            }
            sRetainedWebView = null;
        }
        if (sRetainedFilePathCallback != null) {
            try {
                sRetainedFilePathCallback.onReceiveValue(null);
            } catch (Exception ignored) {
            }
            sRetainedFilePathCallback = null;
        }
        sRetainedCameraImageUri = null;
        sRetainedPickerActionStarted = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the WebView history, the camera Uri and the flag; the callback itself cannot be
        // saved.
        super.onSaveInstanceState(outState);
        if (mOverlayWebView != null) {
            Bundle webViewState = new Bundle();
            mOverlayWebView.saveState(webViewState);
            outState.putBundle(KEY_WEBVIEW_STATE, webViewState);
        }
        if (mCameraImageUri != null) {
            outState.putString(KEY_CAMERA_IMAGE_URI, mCameraImageUri.toString());
        }
        outState.putBoolean(KEY_PICKER_ACTION_STARTED, mPickerActionStarted);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history before leaving the activity.
        if (mOverlayWebView != null && mOverlayWebView.canGoBack()) {
            mOverlayWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mOverlayWebView != null) {
            // Forwards the resume and pause lifecycle to the WebView, which only happens while
            // this instance owns one.
            mOverlayWebView.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mOverlayWebView != null) {
            mOverlayWebView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Either parks the WebView for the next instance, or cancels a pending input on a
        // non-finishing teardown, releases stale parked state and destroys its own WebView.
        if (shouldRetainWebViewForFileChooser()) {
            retainWebViewForFileChooser();
        } else {
            if (mFilePathCallback != null && !isFinishing()) {
                cancelFileChooser();
            }
            clearStaleRetainedWebView();
            destroyOverlayWebView();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // An empty grantResults, as on an interrupted request, counts as denied and cancels
            // the input.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Toast.makeText(this, "Camera permission is required", Toast.LENGTH_SHORT).show();
                cancelFileChooser();
            }
        }
    }

    /**
     * JavaScript interface methods are not called on the UI thread, so each posts to it. The four
     * entry points map onto two helpers, with null for any argument the page did not pass.
     */
    private final class WebAppBridge {
        @JavascriptInterface
        public void share(String text) {
            runOnUiThread(() -> shareFromH5(text, null));
        }

        @JavascriptInterface
        public void shareWithTitle(String text, String title) {
            runOnUiThread(() -> shareFromH5(text, title));
        }

        @JavascriptInterface
        public void shareImage(String imageSource) {
            runOnUiThread(() -> shareImageFromH5(imageSource, null));
        }

        @JavascriptInterface
        public void shareImageWithText(String imageSource, String text) {
            runOnUiThread(() -> shareImageFromH5(imageSource, text));
        }
    }

    /**
     * Layout inflated into the hidden content container during onCreate.
     */
    protected abstract int getLayoutResId();

    /**
     * Hooks called once each, in the order initViews, setListener, initData, after the WebView is
     * set up.
     */
    protected abstract void initViews();

    protected abstract void setListener();

    protected abstract void initData();
}
