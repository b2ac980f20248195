/*
 * Camera activity that decodes barcodes from live preview frames and returns the first result's
 * text as the extra "result" with result code 101. The camera is opened in onResume and released
 * in onPause, while the SurfaceHolder callbacks record whether the preview surface exists.
 * Whichever of onResume and surfaceCreated runs second attaches the camera to the surface. Every
 * preview frame goes to onPreviewFrame, which tries a full-frame decode and keeps previewing when
 * nothing is found.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.example.barcodelibrary.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * 扫描二维码，扫到后以结果码101返回"result"
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Used as the result code in place of RESULT_OK, so a caller has to compare against this
	 * value.
	 */
	public static final int SCAN_RESULT = 101;
	private SurfaceView surfaceView;
	private Button cancelScanButton;
	private Camera camera;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume attaches the surface only when it
	 * already exists.
	 */
	private boolean hasSurface;
	private MultiFormatReader reader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera);
		initView();
	}

	private void initView() {
		// One reader serves every frame and is reset after each decode attempt.
		reader = new MultiFormatReader();
		surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		cancelScanButton = (Button) findViewById(R.id.btn_cancel_scan);
		surfaceView.getHolder().addCallback(this);
		cancelScanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 打开相机，开始预览
		camera = Camera.open();
		if (hasSurface) {
			setPreviewDisplay(surfaceView.getHolder());
		}
		// The callback fires for every preview frame until it is cleared in onPause.
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 释放相机
		if (camera != null) {
			// The callback is removed before stopPreview and release, so no frame arrives for a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			// Setting the field to null marks the camera as closed, and surfaceCreated checks for
			// that.
			camera = null;
		}
	}

	private void setPreviewDisplay(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// The failure is only logged; the activity keeps running.
			Log.e("CaptureActivity", e.toString());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			setPreviewDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * 解码预览帧（NV21），没有码则继续预览
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The size is read on every frame. NV21 data starts with width*height luminance bytes,
		// which is the only part the decoder reads.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The crop covers the whole frame and is not reversed, so a 640x480 preview decodes all
		// 307200 luminance bytes.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			Result result = reader.decodeWithState(bitmap);
			Intent intent = new Intent();
			intent.putExtra("result", result.getText());
			setResult(SCAN_RESULT, intent);
			// setResult must come before finish for the caller to receive the text.
			finish();
		} catch (ReaderException e) {
			// 本帧没有码
		} finally {
			// Runs whether or not the frame held a code, so the next frame starts from clean
			// decoder state.
			reader.reset();
		}
	}
}
