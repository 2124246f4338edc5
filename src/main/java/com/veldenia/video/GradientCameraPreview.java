/*
 * Draws a gradient image layer over its background, with an optional flat colour overlay view
 * added on top. On each size change it builds a gradient for the current colours and size. That
 * gradient is cached as a PNG in the cache directory, so later sizes or instances with the same
 * values reuse the file. The bitmap is recycled on detach and rebuilt on reattach when the view
 * already has a size.
 */
package com.veldenia.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.veldenia.smma.ImageContainer;
import com.veldenia.smma.ImageDescriptor;
import com.veldenia.smma.ImageUtils;
import com.veldenia.smma.smma;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.slf4j.LoggerFactory;

public class GradientCameraPreview extends FrameLayout {

	ImageView _gradientView;
	Bitmap _gradientBitmap;
	int _gradientColor = Color.BLACK;
	int _overlayColor = 0x00000000;
	int _centerColor = 0x00000000;
	FrameLayout _overlayView;

	public int getGradientColor() {
		return _gradientColor;
	}

	/**
	 * Changes the background at once, but the gradient image picks up a new colour only on the
	 * next makeGradientOverlay; the overlay and centre colour setters behave the same way.
	 */
	public void setGradientColor(int _gradientColor) {
		this._gradientColor = _gradientColor;
		setBackgroundColor(_gradientColor);
	}

	public int getOverlayColor() {
		return _overlayColor;
	}

	public void setOverlayColor(int _overlayColor) {
		this._overlayColor = _overlayColor;
	}

	public int getCenterColor() {
		return _centerColor;
	}

	public void setCenterColor(int _backgroundColor) {
		this._centerColor = _backgroundColor;
	}

	public GradientCameraPreview(Context context) {
		this(context, null);
	}

	public GradientCameraPreview(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GradientCameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// smma.init runs only when smma.isInitialized is false.
		if (!smma.isInitialized)
			smma.init(context);
		_gradientView = new ImageView(getContext());
		addView(_gradientView);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		makeGradientOverlay(w, h);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Rebuilds only when a size is known and the bitmap is missing or was recycled by
		// onDetachedFromWindow.
		if (getWidth() > 0 && getHeight() > 0 && (_gradientBitmap == null || _gradientBitmap.isRecycled()))
			makeGradientOverlay(getWidth(), getHeight());
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (_gradientBitmap != null)
			_gradientBitmap.recycle();
		_gradientView.setImageBitmap(null);
	}

	/**
	 * Rows come from height and columns from width; the container's data is copied as ARGB_8888
	 * pixels and written out as PNG.
	 */
	protected void saveGradient(int width, int height, File f) throws IOException {
		ImageContainer container = ImageUtils.makeCenterGradientImage(height, width, _gradientColor, _centerColor);
		ImageDescriptor desc = container.getImageDescriptor();
		_gradientBitmap = Bitmap.createBitmap(desc.getCols(), desc.getRows(), Bitmap.Config.ARGB_8888);
		_gradientBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(container.getData()));

		OutputStream fileOutputStream = new FileOutputStream(f);
		_gradientBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
		fileOutputStream.close();
	}

	protected void makeGradientOverlay(int width, int height) {

		try {
			// The name keys the cache on both colours and size, e.g. black with centre 0 at
			// 1080x1920 gives gradient_0xff000000_0x0_1080x1920.png; an existing file skips
			// generation.
			File f = new File(getContext().getCacheDir(), String.format("gradient_0x%x_0x%x_%dx%d.png", _gradientColor, _centerColor, width, height));
			if (!f.exists())
				saveGradient(width, height, f);

			// Any bitmap left from saveGradient or an earlier call is recycled, and the image is
			// always taken from the decoded file.
			if (_gradientBitmap != null)
				_gradientBitmap.recycle();
			_gradientBitmap = BitmapFactory.decodeFile(f.toString());
			_gradientView.setImageBitmap(_gradientBitmap);
		} catch (Exception e) {
			// Failures are only logged, and the overlay colour below is still applied.
			LoggerFactory.getLogger(getClass()).error("{}", e);
		}
		// A fully transparent overlay color (0) adds no view. Otherwise one overlay view is
		// added once and reused on later calls.
		if (_overlayColor != 0) {
			if (_overlayView == null) {
				_overlayView = new FrameLayout(getContext());
				addView(_overlayView);
			}
			_overlayView.setForeground(new ColorDrawable(_overlayColor));
		}
	}
}
