/*
 * Scans a QR code from the camera preview and returns its text in the code extra with RESULT_OK,
 * or returns RESULT_CANCELED through cancelScan. The camera opens when the preview surface
 * changes, or on resume when a surface is already present. It closes on pause or when the surface
 * is lost. Preview frames are requested one at a time and decoded on a separate decoder thread,
 * and autofocus callbacks post further work to the main handler two seconds later. The camera
 * field also acts as a liveness flag: callbacks and controls do nothing once it is null.
 */
package com.wellelix.android.athena.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.wellelix.android.athena.IdResources;
import com.wellelix.android.athena.LayoutResources;

public class ScanActivity extends Activity implements 
AutoFocusCallback, PreviewCallback, SurfaceHolder.Callback {

	private Camera camera = null;
	private boolean hasSurface = false;
	private Handler decoderHandler = null;
	Handler mainHandler = null;

	/**
	 * Returns the decoded text, or null when zxing finds no code or throws. The frame is read as a
	 * full width by height luminance plane with no crop.
	 */
	final String decodeFrame(byte[] frame, int width, int height) {
		String result = null;
		try {
			// decode barcode
		    QRCodeReader reader = new QRCodeReader();
		    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
		    // get result
		    result = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (Exception e) {
			// do nothing
		}
		return result;
	}
	
	/**
	 * Runs on every surfaceChanged. Releasing first closes any earlier camera and decoder thread,
	 * so repeated calls do not stack them. The exceptions thrown below are caught by
	 * surfaceChanged, which then finishes the activity.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void startCamera() {
		// release resources
		releaseCamera();

		// create decoder
		HandlerThread decoder = new HandlerThread("Decoder");
		decoder.start();
		decoderHandler = new Handler(decoder.getLooper());

		// open camera
		camera = Camera.open();
		// Camera.open() returns null when there is no back-facing camera, so cameras are then
		// tried by index. Reflection keeps this path working where those methods are absent.
		if (camera == null) {
			// fall back to opening cameras by index via reflection
			try {
				int cameras = ((Integer)Class.forName("android.hardware.Camera").getMethod("getNumberOfCameras").invoke(null)).intValue();
				for (int i = 0; i < cameras; i++) {
					camera = (Camera)Class.forName("android.hardware.Camera").getMethod("open", new Class[] {Integer.TYPE}).invoke(null, new Object[] { Integer.valueOf(i) });
					if (camera != null) {
						break;
					}
				}
			} catch (Exception e) {
				// reset camera (just in case)
				camera = null;
			}
		}
		if (camera == null) {
			throw new NullPointerException();
		}

		// get display size (in native orientation)
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// Swaps the values when needed so width is the longer side; for example 720x1280 becomes
		// 1280x720, matching the landscape orientation set in onCreate.
		if (width < height) {
			width = display.getHeight();
			height = display.getWidth();
		}

		// get preview sizes
		Parameters params = camera.getParameters();
		Size previewSize = null;
		for (Size s : params.getSupportedPreviewSizes()) {
			// Keeps the largest-area supported size that fits the display. For a 1280x720 display,
			// sizes 1920x1080, 1280x720 and 640x480 give 1280x720. If no size fits, the camera's
			// default preview size stays.
			if ((s.width <= width) && (s.height <= height)) {
				if (previewSize == null) {
					previewSize = s;
				} else {
					int area = s.width * s.height;
					int bestArea = previewSize.width * previewSize.height;
					if (area > bestArea) { previewSize = s; }
				}
			}
		}

		// set preview size
		if (previewSize != null) {
			params.setPreviewSize(previewSize.width, previewSize.height);
		}
		camera.setParameters(params);

		// set preview surface
		try {
			SurfaceView surfaceView = (SurfaceView)findViewById(IdResources.scan_preview);
			camera.setPreviewDisplay(surfaceView.getHolder());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		// start preview frames
		camera.startPreview();
		// These calls start the frame and focus callbacks. The 60-second ScanRefreshRunnable
		// posted after them is removed by releaseCamera along with all other pending main handler
		// work.
		requestPreviewFrame();
		requestAutoFocus();

		// set cancel timer
		mainHandler.postDelayed(new ScanRefreshRunnable(this), 1000 * 60);
	}

	final void returnCode(String code) {
		// A null camera means the scan has already been torn down, and a late decode result is
		// then dropped.
		if (camera != null) {
			// return code
			Intent intent = getIntent();
			intent.putExtra("code", code);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	private void releaseCamera() {
		// release camera
		if (camera != null) {
			camera.cancelAutoFocus();
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		// release decoder
		if (decoderHandler != null) {
	    	// Quitting the looper stops the decoder thread and discards any decodes still queued
	    	// on it.
	    	decoderHandler.getLooper().quit();
			decoderHandler = null;
		}
		// clean-up pending actions
		mainHandler.removeCallbacksAndMessages(null);
	}

	// -- CONTROLS ----------------------------------------------------------------------------------
	
	final void requestAutoFocus() {
		if (camera != null) {
			try {
				camera.autoFocus(this);
			} catch (Exception e) {
				e.printStackTrace();
				mainHandler.postDelayed(new ScanRestartRunnable(this), 2 * 1000);
			}
		}
	}

	final void requestPreviewFrame() {
		if (camera != null) {
			try {
				camera.setOneShotPreviewCallback(this);
			} catch (Exception e) {
				e.printStackTrace();
				mainHandler.postDelayed(new ScanDetectRunnable(this), 2 * 1000);
			}
		}
	}

	final void cancelScan() {
		if (camera != null) {
			this.setResult(Activity.RESULT_CANCELED);
			this.finish();
		}
	}
	
	// -- CALLBACKS ----------------------------------------------------------------------------------

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// The success argument is not checked: every completed focus attempt, successful or not,
		// posts ScanStartRunnable two seconds later while the camera is open.
		if (this.camera != null) {
			mainHandler.postDelayed(new ScanStartRunnable(this), 2 * 1000);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (StubActivity.launched == false) {
			this.finish();
			return;
		}

		// initialize window
		final Window window = getWindow();
		// Must come before setContentView below, since window features cannot be requested after
		// content is set.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// initialize views
		this.setContentView(LayoutResources.scan);

		// create handlers
		mainHandler = new Handler();

		// initialize preview surface
		SurfaceHolder preview = ((SurfaceView)this.findViewById(IdResources.scan_preview)).getHolder();
		// Push-buffer surfaces are what the legacy camera preview needs on older Android releases.
		preview.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		preview.addCallback(this);

		// finish initialization
		this.findViewById(IdResources.scan_footer).setOnClickListener(new ScanCloseListener(this));
	}

	@Override
	public void onPause() {
		// release resources
		releaseCamera();
		// finish up
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A surface that outlived the pause gets no new surfaceChanged, so the camera opens here.
		if (hasSurface) {
			surfaceChanged(null, 0, 0, 0);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames that arrive after release are ignored. The size is read from the current
		// parameters because the callback supplies only the bytes.
		if (this.camera != null) {
			// frame properties
			Size previewSize = this.camera.getParameters().getPreviewSize();
			// decode later on separate thread
			decoderHandler.post(new ScanDecodeRunnable(this, data, previewSize.width, previewSize.height));
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		try {
			// Any failure while opening or configuring the camera closes the activity instead of
			// crashing it.
			startCamera();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared before release so that onResume does not reopen the camera for a surface that is
		// gone.
		hasSurface = false;
		releaseCamera();
	}

}
