/*
 * Drives a barcode scanner through the activity lifecycle. onStart puts a camera preview under the
 * web view, onResume and onPause start and stop the camera, and onStop removes the preview. Each
 * preview frame goes to decode, which reads it with ZXing and posts new codes to the handler as
 * ScannedBarcode messages. Calls must come in lifecycle order, because onResume and onPause use
 * the camera that onStart creates and onStop discards.
 */
package com.jalvitia.shared;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.jalvitia.dev.MainActivity;

import java.util.EnumMap;
import java.util.Map;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.view.CameraView;

import org.apache.cordova.CordovaWebView;

// The "mlkit" scanner: the back camera's preview behind the (transparent) web view, each preview
// frame decoded as a barcode. A code is posted to the handler once when it comes into view; it is
// posted again only after a frame without it.
public class FprBarcodeScanner implements ScannerInterface {
    static String TAG = "FprBarcodeScanner";
    static final String SOURCE = "mlkit";

    private final CordovaWebView webView;
    private final Handler handler;
    private final MainActivity mainActivity;
    private final MultiFormatReader reader = new MultiFormatReader();

    private CameraView cameraView = null;
    private Fotoapparat fotoapparat = null;
    /**
     * The code posted last; while it is null, the next code read is posted even if it repeats an
     * earlier one.
     */
    private String lastCode = null;

    public FprBarcodeScanner(CordovaWebView webView, Handler handler, MainActivity mainActivity) {
        this.webView = webView;
        this.handler = handler;
        this.mainActivity = mainActivity;

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    @Override
    public void onStart() {
        // The preview goes under the web view, in the same parent
        FrameLayout parent = (FrameLayout) webView.getView().getParent();
        cameraView = new CameraView(mainActivity);
        // Index 0 draws the preview below the web view; the cast assumes the web view's parent is
        // a FrameLayout.
        parent.addView(cameraView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        fotoapparat = new Fotoapparat(mainActivity, cameraView, LensPositionSelectorsKt.back(),
                ScaleType.CenterCrop, this::decode);
    }

    @Override
    public void onResume() {
        // Cleared so that a code still in view after a pause is posted again.
        lastCode = null;
        fotoapparat.start();
    }

    @Override
    public void onPause() {
        fotoapparat.stop();
    }

    @Override
    public void onStop() {
        ((ViewGroup) cameraView.getParent()).removeView(cameraView);
        cameraView = null;
        fotoapparat = null;
    }

    private void decode(Frame frame) {
        int width = frame.getSize().width;
        int height = frame.getSize().height;
        // Only the luminance plane is read, which is the first width times height bytes; the crop
        // covers the whole frame and nothing is mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                frame.getImage(), width, height, 0, 0, width, height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            lastCode = null;
            return;
        } catch (ReaderException e) {
            Log.w(TAG, "unreadable code: " + e);
            return;
        } finally {
            // Clears the reader's per-frame state however decoding ended.
            reader.reset();
        }

        String code = result.getText();
        if (code.equals(lastCode)) {
            return;
        }
        lastCode = code;

        Message msg = handler.obtainMessage();
        msg.obj = new ScannedBarcode(code, result.getBarcodeFormat().name(), SOURCE);
        handler.sendMessage(msg);
    }
}
