/*
 * Drives the upload path. page.chooseFile calls the chrome client's onShowFileChooser, the
 * activity shows a sheet whose actions depend on the accept types, and a tap leads to the camera,
 * the media picker or cancel. The camera needs the CAMERA permission and an app that takes
 * ACTION_IMAGE_CAPTURE, and writes to a file exposed through the FileProvider. Each chooser ends
 * with one callback value: a Uri array on success, or null on cancel, refusal, a missing app, or
 * being replaced by a newer chooser. setUp clears FileProvider roots and builds a fresh activity
 * for every test.
 */
package com.quaderex.notebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private MainActivity activity;
    private Page page;

    @Before
    public void setUp() throws Exception {
        Page.forgetFileProviderRoots();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new Page(activity);
    }

    @Test
    public void sheetOffersActionsForTheAcceptedTypes() {
        page.chooseFile("image/*", "video/*");
        assertEquals(Arrays.asList("Take Photo", "Choose Photo or Video", "Cancel"), Page.sheetActions());
        page.chooseFile("video/mp4");
        assertEquals(Arrays.asList("Choose Video", "Cancel"), Page.sheetActions());
        page.chooseFile("image/png");
        assertEquals(Arrays.asList("Take Photo", "Choose from Gallery", "Cancel"), Page.sheetActions());
        page.chooseFile();
        assertEquals(Arrays.asList("Take Photo", "Choose Photo or Video", "Cancel"), Page.sheetActions());
        page.chooseFile("*/*");
        assertEquals(Arrays.asList("Take Photo", "Choose Photo or Video", "Cancel"), Page.sheetActions());
    }

    @Test
    public void cancelOrASecondChooserHandsThePageNull() {
        // Opening a second chooser answers the first with null at once; cancelling the sheet then
        // answers the second with null.
        List<Uri[]> first = page.chooseFile("image/*");
        List<Uri[]> second = page.chooseFile("image/*");
        assertEquals(1, first.size());
        assertNull(first.get(0));

        Page.tapSheetAction("Cancel");
        assertEquals(1, second.size());
        assertNull(second.get(0));
    }

    @Test
    public void cameraNeedsPermissionAndACameraApp() {
        List<Uri[]> refused = page.chooseFile("image/*");
        Page.tapSheetAction("Take Photo");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // A denied permission shows a toast and hands the page null, so the page is not left
        // waiting.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission is required", ShadowToast.getTextOfLatestToast());
        assertEquals(1, refused.size());
        assertNull(refused.get(0));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the permission granted but no app resolving ACTION_IMAGE_CAPTURE, the page also
        // gets null after a toast.
        List<Uri[]> noCamera = page.chooseFile("image/*");
        Page.tapSheetAction("Take Photo");
        assertEquals("No camera app found", ShadowToast.getTextOfLatestToast());
        assertEquals(1, noCamera.size());
        assertNull(noCamera.get(0));
    }

    @Test
    public void cameraPhotoIsHandedToThePage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Installing an app that takes the capture intent lets the activity start the camera for a
        // result.
        Page.installApp(activity, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        List<Uri[]> received = page.chooseFile("image/*");
        Page.tapSheetAction("Take Photo");

        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // EXTRA_OUTPUT is a FileProvider URI for a file that already exists in the external
        // Pictures folder, named JPEG_*.jpg, before the camera returns.
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.quaderex.notebook.fileprovider", photo.getAuthority());
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                photo.getLastPathSegment());
        assertTrue(file.exists() && file.getName().startsWith("JPEG_") && file.getName().endsWith(".jpg"));

        // The camera's result carries no data; the page receives the URI the activity created for
        // EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(1, received.size());
        assertArrayEquals(new Uri[]{photo}, received.get(0));
    }

    @Test
    public void galleryPicksTheAcceptedMediaForThePage() {
        List<Uri[]> picked = page.chooseFile("video/*");
        Page.tapSheetAction("Choose Video");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker uses ACTION_PICK_IMAGES with the accept type as its intent type, and its
        // result data URI goes to the page as a one-element array.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertEquals("video/*", picker.getType());
        Uri video = Uri.parse("content://media/picker/0/video/7");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(video));
        assertEquals(1, picked.size());
        assertArrayEquals(new Uri[]{video}, picked.get(0));

        List<Uri[]> cancelled = page.chooseFile("image/*");
        Page.tapSheetAction("Choose from Gallery");
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", picker.getType());
        // A cancelled picker hands the page null.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
    }
}
