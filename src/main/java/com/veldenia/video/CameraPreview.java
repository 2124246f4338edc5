/*
 * Shows a legacy Camera preview inside a FrameLayout and can save one still picture. The view owns
 * a child SurfaceView whose holder callbacks drive it. setCamera stores the camera and its preview
 * size, and the preview is attached once both camera and surface exist. The child is then resized
 * to the camera's aspect ratio, centred and fitted inside the available space. If the surface had
 * no width yet, sizing waits for surfaceChanged, which also calls the listener. captureImage
 * writes one JPEG under the app's files directory.
 */
package com.veldenia.video;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.veldenia.util.OrientationHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraPreview extends FrameLayout implements SurfaceHolder.Callback {
	public interface CameraPreviewListener {
		public void onPreviewReady();
	}


	static public Object syncObj = new Object();

	protected Camera mCamera;
	protected Camera.Size mCameraSize;
	protected Camera.CameraInfo mCameraInfo;
	protected CameraSurfaceView mSurfaceView;
	/**
	 * True while a new camera size has not been applied to the surface view yet; whichever of
	 * setPreviewDisplay or surfaceChanged sizes the view first clears it.
	 */
	protected boolean sizeDirty = false;
	protected SurfaceHolder mHolder;
	public CameraPreviewListener _listener;
	private Logger logger = LoggerFactory.getLogger(getClass());
	private String userId;
	/**
	 * shouldTakePic blocks a second request while one is in flight; picTaken stays true
	 * afterwards, so each view instance saves at most one picture.
	 */
	private boolean picTaken = false;
	private boolean shouldTakePic = false;

	private Context context;


	public void setCameraPreviewListener(CameraPreviewListener listener) {
		this._listener = listener;
	}


	public Camera getCamera() {
		return mCamera;
	}

	public Camera.CameraInfo getCameraInfo() {
		return this.mCameraInfo;
	}

	/**
	 * A null camera clears the camera without touching the size; setPreviewDisplay then does
	 * nothing.
	 */
	public void setCamera(Camera cam, Camera.CameraInfo info) {
		mCamera = cam;
		mCameraInfo = info;
		if (mCamera != null) {
			mCameraSize = mCamera.getParameters().getPreviewSize();
			sizeDirty = true;
		}
		setPreviewDisplay();
	}

	/**
	 * Takes one picture with the camera in use and saves it as
	 * files/enrollmentImage/<userId>_capture.jpg; the preview then goes on. Does nothing without a
	 * camera, or once the picture is taken.
	 */
	public void captureImage(String userId) {
		if (mCamera == null || picTaken || shouldTakePic) {
			return;
		}
		this.userId = userId;
		shouldTakePic = true;
		mCamera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// Flags flip before saving, so a failed write still counts as the one picture
				// taken.
				picTaken = true;
				shouldTakePic = false;
				File folder = new File(context.getFilesDir(), "enrollmentImage");
				File picture = new File(folder, CameraPreview.this.userId + "_capture.jpg");
				try {
					folder.mkdirs();
					FileOutputStream out = new FileOutputStream(picture);
					try {
						out.write(data);
					} finally {
						out.close();
					}
				} catch (IOException e) {
					logger.error("Cannot save the picture", e);
				}
				// takePicture stops the preview, so it is restarted here whether or not the file
				// was written.
				camera.startPreview();
			}
		});
	}

	protected void setPreviewDisplay() {
		try {
			if (mCamera != null && mHolder != null) {
				mCamera.setPreviewDisplay(mHolder);
				// Width 0 means the surface is not laid out yet; sizing and the listener call are
				// then left to surfaceChanged, and the listener is not called when sizing happens
				// here.
				if (mSurfaceView.getWidth() > 0) {
					sizeDirty = false;
					mSurfaceView.sizePreviewToFit(mSurfaceView.getWidth(), mSurfaceView.getHeight());
				}
			}
		} catch (IOException e) {
			logger.error("IOException caused by setPreviewDisplay()", e);
		}
	}

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		mSurfaceView = new CameraSurfaceView(context);
		addView(mSurfaceView);
		mHolder = mSurfaceView.getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	protected class CameraSurfaceView extends SurfaceView {

		public CameraSurfaceView(Context context) {
			super(context);
		}

		/**
		 * Example: camera 640x480 in portrait becomes 480x640, aspect 0.75; in a 1080x1920 space
		 * the vertical fit needs 1440 wide, more than 1080, so it fits horizontally at 1080x1440,
		 * centred by the gravity. mCameraSize must be set before this runs.
		 */
		public void sizePreviewToFit(int width, int height) {
			int previewWidth = 0;
			int previewHeight = 0;
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(previewWidth, previewHeight, Gravity.CENTER);

			int orientation = OrientationHelper.getScreenOrientation(getContext());
			if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
				previewWidth = mCameraSize.height;
				previewHeight = mCameraSize.width;
			} else {
				previewWidth = mCameraSize.width;
				previewHeight = mCameraSize.height;
			}

			float aspectRatio = previewWidth / (float) previewHeight;
			int widthIfFitVertically = (int) Math.round((double) height * aspectRatio);
			int heightIfFitHorizontally = (int) Math.round((double) width / aspectRatio);

			if (widthIfFitVertically <= width) {    // fit vertically
				lp.width = widthIfFitVertically;
				lp.height = height;
			} else {                                // fit horizontally
				lp.width = width;
				lp.height = heightIfFitHorizontally;
			}

			logger.debug("sizing to {}x{}", width, height);
			logger.debug("camera    {}x{} ({})", mCameraSize.width, mCameraSize.height, ((float) mCameraSize.width) / mCameraSize.height);
			logger.debug("preview   {}x{} ({})", previewWidth, previewHeight, aspectRatio);
			logger.debug("surface   {}x{} ({})", lp.width, lp.height, ((float) lp.width) / lp.height);
			this.setLayoutParams(lp);
			this.requestLayout();
		}

	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		setPreviewDisplay();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only stops the preview; the camera object is not released here.
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera != null) {
			// The listener fires only on the call that applies a pending size, not on every
			// surface change.
			if (sizeDirty) {
				sizeDirty = false;
				mSurfaceView.sizePreviewToFit(width, height);
				if (_listener != null) {
					_listener.onPreviewReady();
				}
			}
		}
	}
}
