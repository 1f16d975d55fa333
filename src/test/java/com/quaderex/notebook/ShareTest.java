/*
 * Checks the bridge's share methods end to end: text shares wrapped in a system chooser, and image
 * shares written under cache/share and exposed through the FileProvider with a read grant. Image
 * data comes from a data URL or is downloaded from a local HTTP server that setUp starts on a free
 * loopback port. The server's /photo path returns the fixed bytes as image/webp and /missing.png
 * returns 404. Page.callBridge waits for the share worker thread and idles the main looper, so
 * results are in place when assertions run.
 */
package com.quaderex.notebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * The same bytes are sent as a data URL and served over HTTP. Since the content never changes,
     * the expected type and extension can only come from the data URL's mime or the server's
     * Content-Type.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    private MainActivity activity;
    private Page page;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Page.forgetFileProviderRoots();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new Page(activity);
        // Port 0 lets the system pick a free port; tests read it back through server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/photo", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/webp");
            // The declared length is IMAGE.length, so the client receives exactly those bytes.
            exchange.sendResponseHeaders(200, IMAGE.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(IMAGE);
            }
        });
        server.createContext("/missing.png", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void sharesTextWithAndWithoutTitle() throws Exception {
        // With a title, the chooser carries it as its own title and the send intent repeats it as
        // the subject, with the text as plain text.
        page.callBridge("shareWithTitle", "https://webapp.example/n/1", "My note");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("My note", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://webapp.example/n/1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("My note", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // Without a title, the chooser falls back to "Share" and no subject extra is set.
        page.callBridge("share", "hello");
        chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(send.hasExtra(Intent.EXTRA_SUBJECT));

        // Empty text only shows a toast, and no chooser is started.
        page.callBridge("share", "");
        assertEquals("Share link is empty", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sharesDataUrlAndDownloadedImagesThroughTheFileProvider() throws Exception {
        // NO_WRAP keeps the base64 on one line so the data URL has no line breaks.
        page.callBridge("shareImage", "data:image/png;base64," + Base64.encodeToString(IMAGE, Base64.NO_WRAP));
        assertSharedImage("image/png", ".png", null);

        page.callBridge("shareImageWithText",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/photo", "Look");
        assertSharedImage("image/webp", ".webp", "Look");
    }

    @Test
    public void reportsImagesThatCannotBeShared() throws Exception {
        page.callBridge("shareImage", "");
        assertEquals("Share image is empty", ShadowToast.getTextOfLatestToast());

        page.callBridge("shareImage", "ftp://webapp.example/a.png");
        assertEquals("Failed to share image", ShadowToast.getTextOfLatestToast());

        // Reset so that the identical toast text below must come from the 404 case, not the
        // earlier ftp one.
        ShadowToast.reset();
        page.callBridge("shareImage", "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.png");
        assertEquals("Failed to share image", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Opens the chooser's inner send intent and checks its stream. The file is looked up in
     * cache/share by the URI's last path segment, so name, extension and bytes must all match.
     */
    private void assertSharedImage(String type, String extension, String text) throws Exception {
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        // The read grant is required for the receiving app to open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.quaderex.notebook.fileprovider", stream.getAuthority());
        File file = new File(new File(activity.getCacheDir(), "share"), stream.getLastPathSegment());
        assertTrue(file.getName().endsWith(extension));
        assertArrayEquals(IMAGE, Files.readAllBytes(file.toPath()));
    }
}
