package com.telrinia.android.eztoken.barcode;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.telrinia.android.eztoken.handlers.QrCodeScanHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;

/**
 * The QR scanner screen. It shows the back camera and decodes its preview frames with ZXing.
 * Extra scanMode 0 reads a token activation QR (online activation, as the choice of activation
 * type is switched off in this build); 2 reads an offline-transaction QR, which must belong to the
 * account given in the extras uid and gid. The first text read goes to QrCodeScanHandler, which
 * opens the next screen, or shows an alert, and finishes this one.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private int cameraOrientation;
    private boolean scanned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE)));
        // an offline-transaction scan is for one account: its service name is the title
        if (getIntent().getIntExtra("scanMode", 0) == 2) setTitle(getIntent().getStringExtra("svcname"));

        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            openBackCamera();
        } catch (RuntimeException e) {
            // the camera is missing, held by another app or refuses its settings
            if (camera != null) camera.release();
            camera = null;
        }
        if (camera == null) {
            finish();
            return;
        }
        camera.setPreviewCallback(this);
        if (surfaceHolder != null) startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void openBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraOrientation = info.orientation;
                camera = Camera.open(id);
                Camera.Parameters parameters = camera.getParameters();
                if (parameters.getSupportedFocusModes() != null
                        && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    camera.setParameters(parameters);
                }
                return;
            }
        }
    }

    private void startPreview() {
        int displayDegrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
        camera.setDisplayOrientation((cameraOrientation - displayDegrees + 360) % 360);
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (camera != null) camera.stopPreview();
    }

    /**
     * Frames come in the camera's default NV21 format, whose first width x height bytes are the
     * luminance that ZXing reads.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (scanned || data == null) return;
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
        } catch (ReaderException | IllegalArgumentException e) {
            return;
        } finally {
            reader.reset();
        }
        scanned = true;
        frameCamera.setPreviewCallback(null);

        QrCodeScanHandler handler = new QrCodeScanHandler(this);
        if (getIntent().getIntExtra("scanMode", 0) == 2) {
            handler.parseTransactionQRCode(result.getText(), getIntent().getStringExtra("uid"), getIntent().getStringExtra("gid"));
        } else {
            handler.parseActivationQRCode(result.getText(), 0);
        }
    }
}
