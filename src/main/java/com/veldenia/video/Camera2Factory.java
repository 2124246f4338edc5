/*
 * Selects, opens and streams from a device camera through the camera2 API, keeping every handle in
 * a CameraInstance that the static methods fill in step by step. getCameraInfo picks the first
 * camera with the wanted facing and a stream configuration map, and records its id and image
 * rotation. The caller then fills cameraHandler and surfaces and calls openCamera. The open
 * callback creates a capture session on those surfaces, and the session callback starts a
 * repeating preview request to all of them. Checked camera errors are rethrown wrapped in
 * RuntimeException.
 */
package com.veldenia.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Size;
import android.view.Surface;

import com.veldenia.util.OrientationHelper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(21)
public class Camera2Factory {

	private static Logger logger = LoggerFactory.getLogger(CameraFactory.class);

	/**
	 * Mutable state passed through the whole open sequence; each stage reads what the previous one
	 * stored, so cameraId, cameraHandler and surfaces must be set before openCamera runs.
	 */
	public static class CameraInstance {
		public CameraManager cameraManager;
		public StreamConfigurationMap streamConfigurationMap;
		public CameraDevice camera;
		public String cameraId;
		public CameraCharacteristics cameraCharacteristics;
		public CameraCaptureSession captureSession;
		public Handler cameraHandler;
		public int imageRotation;
		public List<Surface> surfaces = new ArrayList<Surface>();
	}

	/**
	 * Defaults to the front-facing lens.
	 */
	public static void getCameraInfo(final CameraInstance instance, final Context context) {
		getCameraInfo(instance, context, CameraCharacteristics.LENS_FACING_FRONT);
	}

	/**
	 * If no camera matches, cameraId stays untouched (null on a fresh instance) while
	 * cameraCharacteristics holds whichever camera was examined last.
	 */
	public static void getCameraInfo(final CameraInstance instance, final Context context, final int facing) {
		instance.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		try {
			for (final String cameraId : instance.cameraManager.getCameraIdList()) {
				instance.cameraCharacteristics = instance.cameraManager.getCameraCharacteristics(cameraId);
				if (instance.cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == facing) {
					instance.streamConfigurationMap = instance.cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
					// A matching camera without a stream configuration map is skipped and the
					// search continues with the next id.
					if (instance.streamConfigurationMap == null)
						continue;
					instance.cameraId = cameraId;
					// Rotation is fixed from the device rotation at selection time and is not
					// updated if the device turns later.
					instance.imageRotation = getImageRotation(instance.cameraCharacteristics, OrientationHelper.getRotationDegrees(context));
					break;
				}
			}
		} catch (final CameraAccessException e) {
			logger.error("Camera failed to open: {}", e.getLocalizedMessage());
			System.out.println("Camera failed to open: " + e.getLocalizedMessage());
			// Wrapping lets callers use this without a checked exception, but an access failure
			// aborts the whole selection.
			throw new RuntimeException(e);
		}
	}

	public static void openCamera(final CameraInstance instance) {
		try {
			// The callbacks run on cameraHandler; when it is null, camera2 delivers them on the
			// calling thread's looper.
			instance.cameraManager.openCamera(instance.cameraId, new android.hardware.camera2.CameraDevice.StateCallback() {
				@Override
				public void onOpened(@NonNull CameraDevice camera) {
					instance.camera = camera;
					// The session can only be created once the device handle exists, so this
					// chains the next stage from the open callback.
					Camera2Factory.createCameraCaptureSession(instance);
				}

				@Override
				public void onDisconnected(@NonNull CameraDevice camera) {
					// instance is a captured final parameter here, so the device is closed on
					// disconnect as on error; instance.camera keeps its old reference.
					if (instance != null)
						camera.close();
				}

				@Override
				public void onError(@NonNull CameraDevice camera, int error) {
					if (instance != null)
						camera.close();
				}
			}, instance.cameraHandler);
		} catch (SecurityException e) {
			System.out.println("openCamera SecurityException " + e.getMessage());
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (CameraAccessException e) {
			System.out.println("openCamera CameraAccessException " + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	protected static void createCameraCaptureSession(final CameraInstance instance) {
		try {
			// Every surface in instance.surfaces becomes a session output, and the same list is
			// used as request targets later, so it must not change in between.
			instance.camera.createCaptureSession(instance.surfaces, new CameraCaptureSession.StateCallback() {
				@Override
				public void onConfigured(CameraCaptureSession captureSession) {
					instance.captureSession = captureSession;
					createCameraCaptureRequest(instance);
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession captureSession) {
				}
			}, instance.cameraHandler);
		} catch (CameraAccessException e) {
			System.out.println("createCameraCaptureSession CameraAccessException " + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	protected static void createCameraCaptureRequest(CameraInstance instance) {
		try {
			// A preview template targeting all session surfaces, with continuous autofocus and
			// auto 3A control.
			CaptureRequest.Builder captureRequestBuilder = instance.camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			for (Surface surface : instance.surfaces)
				captureRequestBuilder.addTarget(surface);

			captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
			captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

			// Repeats until the session is closed or replaced; both capture callbacks are empty,
			// so no per-frame result is used.
			instance.captureSession.setRepeatingRequest(captureRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
				@Override
				public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
				}

				@Override
				public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
				}
			}, instance.cameraHandler);

		} catch (CameraAccessException e) {
			e.printStackTrace();
			System.out.println("createCameraCaptureRequest CameraAccessException " + e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Determine the rotation that needs to be applied to the image
	 * based upon the current device rotation and the camera direction
	 *
	 * @return Image rotation
	 */
	protected static int getImageRotation(CameraCharacteristics cameraCharacteristics, int deviceRotationDegrees) {
		int sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
		int lensFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
		// Front lenses add the device rotation and back lenses subtract it, with +360 keeping the
		// value non-negative; e.g. front sensor 270 at device 90 gives 360 % 360 = 0, and back
		// sensor 90 at device 270 gives (90 - 270 + 360) % 360 = 180.
		return (lensFacing == CameraCharacteristics.LENS_FACING_FRONT
				? sensorOrientation + deviceRotationDegrees
				: sensorOrientation - deviceRotationDegrees + 360) % 360;
	}

	public static Size getOrientedSize(Context context, Size size) {
		int orientation = OrientationHelper.getScreenOrientation(context);

		// Portrait and reverse portrait swap width and height, e.g. 1920x1080 becomes 1080x1920;
		// every other orientation returns the same Size object.
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
			return new Size(size.getHeight(), size.getWidth());
		else
			return size;
	}
}
