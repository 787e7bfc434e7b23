/*
 * Runs the plugin's scanner and selfie camera against a Robolectric MainActivity, with Fotoapparat
 * fed a fixed lens image, and checks what the WebView is told to load. The scanner test puts a
 * generated QR code before the lens and idles the main looper so frames get decoded. The
 * permission test walks the plugin's cameraPermissionStatus through denial, retry and grant by
 * answering each request. The selfie test clicks the camera screen's buttons and reads back the
 * JPEG whose path the page is sent.
 */
package com.jalvitia.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalvitia.dev.R;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.view.CameraView;

import javax.imageio.ImageIO;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Camera permission, the barcode scanner and the selfie camera through the plugin. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraJobsTest extends PluginTestBase {
    /**
     * Runs after every test, because the lens image is static and would otherwise feed frames into
     * the next test.
     */
    @After
    public void coverTheLens() {
        Fotoapparat.setLensImage(null);
    }

    /**
     * Encodes the text as a 400x400 QR matrix and paints its set modules black on a white 640x480
     * bitmap. The offsets centre it: (640-400)/2 = 120 and (480-400)/2 = 40, and the white erase
     * leaves a blank margin around the code.
     */
    private static Bitmap qrCode(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                if (matrix.get(x, y)) {
                    bitmap.setPixel(120 + x, 40 + y, Color.BLACK);
                }
            }
        }
        return bitmap;
    }

    /**
     * Moves the main looper's clock forward by the given span and runs the delayed tasks that fall
     * due in it, which is what lets camera frames be processed.
     */
    private void runCamera(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Nulls the shadow WebView's record of the last loaded URL through reflection, so a later null
     * from lastUrl() proves nothing was loaded after this point.
     */
    private void clearLastUrl() {
        ReflectionHelpers.setField(Shadows.shadowOf((WebView) activity.fprPlugin.webView.getView()), "lastUrl", null);
    }

    @Test
    public void openScannerDecodesTheCameraFramesAndCloseScannerEndsIt() throws Exception {
        start();
        // Granted before the call, so openScanner raises no permission request that would need
        // answering.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        awaitJson(call(activity.fprPlugin, "getEnvironment", "{}"));

        // Set before opening, so the very first frames carry the code.
        Fotoapparat.setLensImage(qrCode("4006381333931"));
        PluginResult opened = await(call(activity.fprPlugin, "openScanner", "{\"args\": {}}"));
        assertEquals(PluginResult.Status.OK.ordinal(), opened.getStatus());
        View webView = activity.fprPlugin.webView.getView();
        // The preview must be the first child of the WebView's parent, beneath it, and the WebView
        // transparent so the preview shows through.
        assertTrue(((android.view.ViewGroup) webView.getParent()).getChildAt(0) instanceof CameraView);
        assertEquals(Color.TRANSPARENT, Shadows.shadowOf((WebView) webView).getBackgroundColor());
        runCamera(300);
        // The decoded text, the format name and 'mlkit' reach the page as one excDidScanCode call.
        assertEquals("javascript:excDidScanCode('4006381333931', 'QR_CODE', 'mlkit')", lastUrl());

        // A frame with no code in it loads nothing
        clearLastUrl();
        Bitmap blank = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        Fotoapparat.setLensImage(blank);
        runCamera(300);
        assertNull(lastUrl());

        // After closing, the preview is removed and the background is white again, and a code held
        // before the lens loads nothing, so frame decoding has stopped.
        await(call(activity.fprPlugin, "closeScanner"));
        assertFalse(((android.view.ViewGroup) webView.getParent()).getChildAt(0) instanceof CameraView);
        assertEquals(Color.WHITE, Shadows.shadowOf((WebView) webView).getBackgroundColor());
        Fotoapparat.setLensImage(qrCode("4006381333931"));
        runCamera(300);
        assertNull(lastUrl());
    }

    @Test
    public void cameraPermissionIsAskedOnceAndADenialAnswersWithThePermissionsError() throws Exception {
        start();
        // Without permission this call starts a CAMERA request, which stays unanswered until
        // answerPermissions.
        Reply first = call(activity.fprPlugin, "openScanner", "{\"args\": {}}");
        assertEquals(Manifest.permission.CAMERA, Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Because a rationale can be shown, the denial is held as retryable
        // (DENIED_READY_TO_RETRY) and not as permanent.
        Shadows.shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        answerPermissions(false);
        assertEquals(JalviTiaCordovaPlugin.CAMERA_PERMISSIONS_FAILURE, await(first).getStrMessage());
        assertEquals(JalviTiaCordovaPlugin.CameraPermissionStatus.DENIED_READY_TO_RETRY, activity.fprPlugin.cameraPermissionStatus);

        // Later uses answer at once; getEnvironment asks once more (code 101), and a grant then sticks
        assertEquals(JalviTiaCordovaPlugin.CAMERA_PERMISSIONS_FAILURE, await(call(activity.fprPlugin, "openScanner", "{\"args\": {}}")).getStrMessage());
        // Only getEnvironment asks again, under CAMERA_RETRY_REQUEST_CODE, and the status moves to
        // DENIED_RETRYING until the answer comes.
        awaitJson(call(activity.fprPlugin, "getEnvironment", "{}"));
        assertEquals(JalviTiaCordovaPlugin.CAMERA_RETRY_REQUEST_CODE, Shadows.shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(JalviTiaCordovaPlugin.CameraPermissionStatus.DENIED_RETRYING, activity.fprPlugin.cameraPermissionStatus);
        answerPermissions(true);
        assertEquals(JalviTiaCordovaPlugin.CameraPermissionStatus.GRANTED, activity.fprPlugin.cameraPermissionStatus);

        // Without a rationale to show, a denial is permanent
        Shadows.shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // start() builds a new activity; with the permission denied and no rationale, its plugin's
        // denial becomes DENIED_PERMANENTLY.
        Shadows.shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        start();
        call(activity.fprPlugin, "openCamera");
        answerPermissions(false);
        assertEquals(JalviTiaCordovaPlugin.CameraPermissionStatus.DENIED_PERMANENTLY, activity.fprPlugin.cameraPermissionStatus);
    }

    @Test
    public void openCameraShutterAndUsePhotoSaveA640SquareJpeg() throws Exception {
        start();
        // A non-square 800x600 frame, so the saved 640 by 640 size cannot simply be the frame's
        // own size.
        Bitmap face = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.BLUE);
        Fotoapparat.setLensImage(face);
        Reply opened = call(activity.fprPlugin, "openCamera");
        answerPermissions(true);
        assertEquals(PluginResult.Status.OK.ordinal(), await(opened).getStatus());
        runCamera(500);

        // Shutter first, then the right button to keep the photo, with looper time after each so
        // the camera work can finish.
        activity.findViewById(R.id.shutter_button).performClick();
        runCamera(500);
        activity.findViewById(R.id.right_button).performClick();
        runCamera(500);
        // Captures the .jpg path handed to fprSaveSelfiePhoto; the file is then read with ImageIO
        // to check its size.
        Matcher saved = Pattern.compile("javascript:fprSaveSelfiePhoto\\('(.+\\.jpg)'\\)").matcher(lastUrl());
        assertTrue(lastUrl(), saved.matches());
        BufferedImage jpeg = ImageIO.read(new File(saved.group(1)));
        assertEquals(640, jpeg.getWidth());
        assertEquals(640, jpeg.getHeight());
        // The shutter button being gone shows the camera screen was removed after the photo was
        // used.
        assertNull(activity.findViewById(R.id.shutter_button));

        // Cancel closes the camera without a reply
        clearLastUrl();
        // Permission is already granted, so this time the call answers without answerPermissions.
        await(call(activity.fprPlugin, "openCamera"));
        runCamera(500);
        // The left button cancels.
        activity.findViewById(R.id.left_button).performClick();
        runCamera(500);
        assertNull(activity.findViewById(R.id.shutter_button));
        assertNull(lastUrl());
    }
}
