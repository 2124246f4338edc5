/*
 * Supplies camera preview frames to recognition listeners. start brings up a camera thread through
 * the resource executor and opens the camera there; the preview view is then attached and
 * readiness reported on the foreground executor. Each frame is passed on with mode 2, and the
 * single buffer is handed back to the camera. stop detaches the view and releases the camera on
 * the camera thread, then shuts that thread down and reports release on the foreground executor.
 * Camera errors stop the provider and report FAILED.
 */
package com.veldenia.smma.session.dataprovider;

import android.content.Context;
import android.hardware.Camera;

import com.veldenia.smma.DataDescriptor;
import com.veldenia.smma.ImageDescriptor;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.executors.ResourceExecutor;
import com.veldenia.video.CameraFactory;
import com.veldenia.video.CameraPreview;

import java.util.concurrent.Executor;

public class ImageDataProvider extends
    RecognizerDataProvider implements Camera.ErrorCallback, Camera.PreviewCallback{
  /**
   * Static, so every instance shares it, and startCamera reads it only when it opens a camera; a
   * change made during a session therefore applies on the next start.
   */
  private static int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

  protected ResourceExecutor _cameraExecutor;
  protected Executor _foregroundExecutor;
  protected CameraPreview _preview;
  protected CameraFactory.CameraInstance _camera;
  protected Context _context;
  protected byte[] _imageBuffer;

  public ImageDataProvider(Context context, CameraPreview preview,
                           Executor foregroundExecutor, ResourceExecutor cameraExecutor){
    _context = context.getApplicationContext();
    _preview = preview;
    _foregroundExecutor = foregroundExecutor;
    _cameraExecutor = cameraExecutor;
  }

  @Override
  public int getMode() {
    // GetPermissions maps mode 2 to the camera permission, and onPreviewFrame passes the same mode
    // with each frame.
    return 2;
  }

  @Override
  public DataDescriptor getDataDescriptor() {
    // An empty descriptor is returned before the camera opens, after a failed open and after
    // release.
    return _camera == null ? new ImageDescriptor() :
        SmmaParams.makeImageDescriptor(_camera.camera, _camera.imageRotation);
  }

  @Override
  public void start() {
    try {
      // If initializing or scheduling throws, startCamera never runs, so UNAVAILABLE is the only
      // notification.
      _cameraExecutor.initialize();
      _cameraExecutor.execute(new Runnable() {
        @Override
        public void run() {
          startCamera();
        }
      });
    } catch (Exception e) {
      notifyErrored(DataProviderError.UNAVAILABLE);
    }
  }

  @Override
  public void stop() {
    // The camera is always released on the camera thread, after any pending start; if that thread
    // cannot be used, release is reported at once.
    if (_camera != null) {
      // The view is detached on the calling thread before the release is queued, so the view drops
      // its camera before the camera is released.
      _preview.setCamera(null, null);
    }
    try {
      _cameraExecutor.execute(new Runnable() {
        @Override
        public void run() {
          stopCamera();
        }
      });
    } catch (Exception e) {
      notifyReleased();
    }
  }

  protected void startCamera() {
    try {
      _camera = CameraFactory.getCameraInstance(_context, cameraFacing, 720, 480);

      // One buffer is allocated for the opened camera; with setPreviewCallbackWithBuffer a frame
      // is delivered only while a buffer is queued, so onPreviewFrame has to re-queue it.
      _imageBuffer = CameraFactory.makePreviewCallbackBuffer(_camera.camera);
      _camera.camera.addCallbackBuffer(_imageBuffer);
      _camera.camera.setErrorCallback(ImageDataProvider.this);
      _camera.camera.setPreviewCallbackWithBuffer(ImageDataProvider.this);

      _camera.camera.startPreview();

      // The view is attached on the foreground executor only after the preview has started on the
      // camera thread.
      _foregroundExecutor.execute(new Runnable() {
        @Override
        public void run() {
          startPreview();
        }
      });
    } catch (Exception e) {
      // Released and cleared so that getDataDescriptor and stop treat the camera as not open.
      if (_camera != null && _camera.camera != null) {
        _camera.camera.release();
      }
      _camera = null;
      notifyErrored(DataProviderError.UNAVAILABLE);
    }
  }

  protected void startPreview() {
    try {
      _preview.setCamera(_camera.camera, _camera.info);
      notifyReady();
    } catch(Exception e) {
      notifyErrored(DataProviderError.UNAVAILABLE);
    }
  }

  protected void stopCamera() {
    if (_camera != null){
      // Callbacks are cleared and the preview stopped before release, and _camera is nulled so
      // that onPreviewFrame stops re-queuing the buffer.
      _camera.camera.setPreviewCallbackWithBuffer(null);
      _camera.camera.stopPreview();
      _camera.camera.release();
      _camera = null;
    }

    // This runs even when no camera was open, so each stop ends with the executor shut down and
    // notifyReleased.
    _foregroundExecutor.execute(new Runnable() {
      @Override
      public void run() {
        stopCameraThread();
      }
    });
  }

  protected void stopCameraThread(){
    _cameraExecutor.shutDown();
    notifyReleased();
  }

  public void onPreviewFrame(byte[] data, Camera camera) {
    // The array passed on is the camera's own buffer, and it is re-queued as soon as
    // notifyListeners returns, so the next frame can overwrite it.
    notifyListeners(data, 2);
    // Re-enqueue the buffer

    if (_camera != null) {
      _camera.camera.addCallbackBuffer(_imageBuffer);
    }
  }

  public void onError(int i, Camera camera) {
    // Reported as FAILED, unlike the UNAVAILABLE used for open failures.
    stop();
    notifyErrored(DataProviderError.FAILED);
  }

  /**
   * Sets the camera facing for all sessions.  If called during a session
   * it will take effect the next time the camera is started.
   * @param cameraFacing Must be one of the constants from Camera.CameraInfo:
   *                     See Camera.CameraInfo.CAMERA_FACING_BACK/FRONT.
   */
  public static void setCameraFacing(int cameraFacing) {
    ImageDataProvider.cameraFacing = cameraFacing;
  }
}
