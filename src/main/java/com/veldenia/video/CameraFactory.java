/*
 * Opens and configures a camera through the older android.hardware.Camera API. getCameraInstance
 * scans the camera ids for the requested facing, then opens the first match. From the display
 * rotation and sensor orientation it computes image and display rotations, and it applies preview
 * size, formats, JPEG quality and rotation. getNearestSize chooses the preview size, and
 * makePreviewCallbackBuffer sizes a frame buffer from the resulting parameters. Logging goes to
 * both slf4j and standard output.
 */
package com.veldenia.video;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CameraFactory {

	private static Logger logger = LoggerFactory.getLogger(CameraFactory.class);

	/**
	 * Result of getCameraInstance: camera is null when no camera with the requested facing exists,
	 * and info then holds the data of the last camera queried.
	 */
	public static class CameraInstance {
		public Camera camera;
		public Camera.CameraInfo info;
		public int imageRotation;
		public int displayRotation;
	}

	/**
	 * equivalent to {@code getCameraInstance(ctx, Camera.CameraInfo.CAMERA_FACING_FRONT, 0, 0)}
	 */
	public static CameraInstance getCameraInstance(Context ctx) {
		return getCameraInstance(ctx, Camera.CameraInfo.CAMERA_FACING_FRONT, 0, 0);
	}

	/**
	 * equivalent to {@code getCameraInstance(ctx, Camera.CameraInfo.CAMERA_FACING_FRONT, width, height)}
	 */
	public static CameraInstance getCameraInstance(Context ctx, int approxWidth, int approxHeight) {
		return getCameraInstance(ctx, Camera.CameraInfo.CAMERA_FACING_FRONT, approxWidth, approxHeight);
	}

	/**
	 * @param cameraFacing Camera.CameraInfo.CAMERA_FACING_BACK or Camera.CameraInfo.CAMERA_FACING_FRONT
	 * @param approxWidth  the approximate desired width. See {@link #getNearestSize(int, int, java.util.List)}
	 * @param approxHeight the approximate desired height. See {@link #getNearestSize(int, int, java.util.List)}
	 */
	public static CameraInstance getCameraInstance(Context ctx, int cameraFacing, int approxWidth, int approxHeight) {
		System.out.println(">>>> CameraFactory getCameraInstance enters..");
		CameraInstance cameraInstance = new CameraInstance();
		System.out.println(">>>> CameraFactory got cameraInstance ? " + (cameraInstance != null));

		cameraInstance.info = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		System.out.println(">>>> CameraFactory got cameraCount " + cameraCount);

		// Read once before the loop; the rotations below use it and do not follow later device
		// turns.
		int degrees = getRotationDegrees(ctx);

		// The same CameraInfo object is refilled for each id, so after a match it describes the
		// opened camera.
		for (int camId = 0; camId < cameraCount; camId++) {
			Camera.getCameraInfo(camId, cameraInstance.info);
			System.out.println(">>>> CameraFactory got cameraInfo for camId [" + camId + "]");

			if (cameraInstance.info.facing == cameraFacing) {
				System.out.println(">>>> CameraFactory got camera facing " + cameraFacing);

				try {

					cameraInstance.camera = Camera.open(camId);
					System.out.println(">>>> CameraFactory got camera open");

					// Front example: orientation 270 at device rotation 0 gives imageRotation 270
					// and displayRotation (360 - 270) % 360 = 90. Back example: orientation 90 at
					// device rotation 90 gives (90 - 90 + 360) % 360 = 0 for both.
					if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						// the front camera preview is mirrored, so the display rotation is the reverse of the image rotation
						cameraInstance.imageRotation = (cameraInstance.info.orientation + degrees) % 360;
						System.out.println(">>>> CameraFactory facing 1 set imageRotation " + cameraInstance.imageRotation);

						cameraInstance.displayRotation = (360 - cameraInstance.imageRotation) % 360;
						System.out.println(">>>> CameraFactory facing 1 set displayRotation " + cameraInstance.displayRotation);
					} else {
						cameraInstance.imageRotation = (cameraInstance.info.orientation - degrees + 360) % 360;
						cameraInstance.displayRotation = cameraInstance.imageRotation;
						System.out.println(">>>> CameraFactory facing " + cameraFacing + " set imageRotation " + cameraInstance.imageRotation);
					}

					Camera.Parameters params = cameraInstance.camera.getParameters();
					System.out.println(">>>> CameraFactory got parameters...");
					// A preview size is chosen only when both dimensions are positive; the
					// two-argument overloads pass 0 and keep the camera's default size.
					if (approxWidth > 0 && approxHeight > 0) {
						Camera.Size optimalSize = getNearestSize(approxWidth, approxHeight, params.getSupportedPreviewSizes());
						System.out.println(">>>> CameraFactory getCameraInstance got valid previewSize ? " + (optimalSize != null));
						logger.debug("nearest supported size to ({}x{}) is ({}x{})", approxWidth, approxHeight, optimalSize.width, optimalSize.height);
						System.out.printf("nearest supported size to (%dx%d) is (%dx%d)\n", approxWidth, approxHeight, optimalSize.width, optimalSize.height);
						params.setPreviewSize(optimalSize.width, optimalSize.height);
						System.out.println(">>>> CameraFactory previewSize set");
					}
					// NV21 preview frames and full-quality JPEG stills; setRotation makes captured
					// JPEGs carry imageRotation.
					params.setPictureFormat(ImageFormat.JPEG);
					System.out.printf(">>> CameraFactory getCameraInstance pic format set to jpeg\n");
					params.setPreviewFormat(ImageFormat.NV21);
					System.out.printf(">>> CameraFactory getCameraInstance preview format set to nv21\n");
					params.setJpegQuality(100);
					System.out.printf(">>> CameraFactory getCameraInstance jpeg quality set to 100\n");
					params.setRotation(cameraInstance.imageRotation);
					System.out.printf(">>> CameraFactory getCameraInstance rotation set to " + cameraInstance.imageRotation + "\n");
					// Parameters apply only through setParameters; display orientation is set
					// separately because it affects only the on-screen preview, not the frame
					// data.
					cameraInstance.camera.setParameters(params);
					System.out.printf(">>> CameraFactory getCameraInstance parameters set\n");
					cameraInstance.camera.setDisplayOrientation(cameraInstance.displayRotation);
					System.out.printf(">>> CameraFactory getCameraInstance display orientation set to " + cameraInstance.displayRotation + "\n");
					// Re-read so the log shows the values the camera actually accepted.
					params = cameraInstance.camera.getParameters();
					logger.debug("new values: rate = {}, quality = {}, pictureFormat = {}, previewFormat = {}",
							params.getPreviewFrameRate(),
							params.getJpegQuality(),
							params.getPictureFormat(),
							params.getPreviewFormat());
					System.out.printf(">>> CameraFactory getCameraInstance new values: rate = %d, quality = %d, pictureFormat = %d, previewFormat = %d\n",
							params.getPreviewFrameRate(),
							params.getJpegQuality(),
							params.getPictureFormat(),
							params.getPreviewFormat());
				} catch (RuntimeException e) {
					// Any runtime failure after open releases the camera before rethrowing, so the
					// device is not left held.
					logger.error("Camera failed to open: {}", e.getLocalizedMessage());
					if (cameraInstance.camera != null)
						cameraInstance.camera.release();
					System.out.println(">>>> CameraFactory getCameraInstance camera failed to open " + e.getLocalizedMessage());
					e.printStackTrace();
					throw e;
				}
				// Stops at the first camera with the requested facing, even if later ones also
				// match.
				break;
			}
		}
		System.out.println(">>>> CameraFactory getCameraInstance exits...");
		return cameraInstance;
	}

	/**
	 * Returns the facing opposite to the given one; unknown values map to the front camera
	 */
	public static int getOppositeFacing(int cameraFacing) {
		switch (cameraFacing) {
			case Camera.CameraInfo.CAMERA_FACING_BACK:
				return Camera.CameraInfo.CAMERA_FACING_FRONT;
			case Camera.CameraInfo.CAMERA_FACING_FRONT:
				return Camera.CameraInfo.CAMERA_FACING_BACK;
		}
		return Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	/**
	 * A candidate replaces the current best only when it is at least as close in both width and
	 * height, and ties go to the later entry. E.g. for 640x480 over [1280x720, 640x480, 320x240]:
	 * start 1280x720 (off by 640, 240), 640x480 (0, 0) wins, and 320x240 (320, 240) loses. An
	 * empty list throws at get(0).
	 */
	protected static Camera.Size getNearestSize(int width, int height, List<Camera.Size> supportedSizes) {
		System.out.println(">>>> CameraFactory getNearestSize enters...");
		Camera.Size nearestSize = supportedSizes.get(0);
		for (Camera.Size size : supportedSizes) {
			if (Math.abs(size.width - width) <= Math.abs(nearestSize.width - width) &&
					Math.abs(size.height - height) <= Math.abs(nearestSize.height - height))
				nearestSize = size;
		}
		System.out.println(">>>> CameraFactory getNearestSize exits...");
		return nearestSize;
	}

	public static byte[] makePreviewCallbackBuffer(Camera camera) {
		System.out.println(">>>> CameraFactory makePreviewCallbackBuffer enters....");
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size previewSize = parameters.getPreviewSize();
		// Bytes for one frame: pixels times bits per pixel over 8; NV21 has 12 bits per pixel, so
		// 640x480 needs 460800 bytes.
		int bufSize = ((int) (previewSize.width * previewSize.height * ((float) ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8)));
		System.out.println(">>>> CameraFactory makePreviewCallbackBuffer exiting with " + bufSize);
		return new byte[bufSize];
	}

	/**
	 * Returns the android device rotation in degrees
	 *
	 * @return one of these: {0, 90, 180, 270}
	 */
	protected static int getRotationDegrees(Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
		// Any rotation outside the four Surface constants falls through as 0.
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		return degrees;
	}
}
