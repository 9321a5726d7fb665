/*
 * Shows a live camera preview on a SurfaceView and wraps the camera calls a scanning screen needs:
 * focus, torch, capture and size choice. The camera is opened once in the constructor and tied to
 * the surface callbacks. surfaceCreated attaches and starts the preview, surfaceChanged restarts
 * it with continuous focus, and surfaceDestroyed releases the camera and drops the reference.
 * Nothing in the class opens the camera again, so after release every method that checks camera
 * does nothing. setLayoutSize picks picture and preview sizes and records the dimensions that
 * getCameraWidth and getCameraHeight return.
 */
package com.ixverix.components;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.ixverix.fragment.ScanWineView;
import com.ixverix.utilities.Utils;

import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Null when Utils.getCameraInstance returned none, or after surfaceDestroyed.
	 */
	private Camera camera;
	/**
	 * True only after release in surfaceDestroyed; surfaceCreated sets it false once the preview
	 * starts.
	 */
	private boolean isPaused;
	private boolean isSurfaceCreated;
	/**
	 * Set only when a size is shared by picture and preview, with width taken from the size's
	 * height; both stay zero otherwise.
	 */
	private int cameraWidth, cameraHeight;

	public CameraPreview(Context context) {
		super(context);
		
		// The context must be an Activity because of this cast.
		camera = Utils.getCameraInstance((Activity)context,0,0);
		SurfaceHolder mHolder = getHolder();
		
		mHolder.addCallback(this);
		// Older platform versions need this type for a camera preview surface; later versions set
		// it automatically.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mHolder.setKeepScreenOn(true);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Each step is caught separately, so a failed display attach still lets startPreview be
		// tried.
		if (camera != null) {
			try {
				camera.setPreviewDisplay(holder);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				camera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
	
			isPaused = false;
		}
		isSurfaceCreated = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (holder.getSurface() == null) {
			return;
		}
		
		// The preview is stopped before being reattached and reconfigured; a failure here is
		// ignored.
		try {
			if (camera != null) {
				camera.stopPreview();
			}
		} catch (Exception e) {
			// ignore: tried to stop a non-existent preview
		}
		
		try {
			if (camera != null) {
				camera.setPreviewDisplay(holder);
				Camera.Parameters parameters = camera.getParameters();
				// Continuous picture focus is set only when listed, since setting an unsupported
				// mode makes setParameters throw.
				if (parameters.getSupportedFocusModes().contains(
						Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				}
				camera.setParameters(parameters);
				camera.startPreview();
			}
		} catch (Exception e) {
			Log.d("check", "Error starting camera preview: " + e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.isSurfaceCreated = false;
		if (camera != null) {
			// The preview is stopped before release, and the field is cleared so later calls skip
			// the released camera.
			camera.stopPreview();
			camera.release();
			camera = null;
			isPaused = true;
		}
	}

	public boolean isSurfaceCreated() {
		return isSurfaceCreated;
	}

	public Camera.Size getPreviewSize() {
		if (camera != null) {
			return camera.getParameters().getPreviewSize();
		}
		return null;
	}

	/**
	 * Focus runs only when FOCUS_MODE_AUTO is listed; otherwise the callback is never invoked. Any
	 * pending focus is cancelled first, so the new callback is the one that fires.
	 */
	public void autoFocus(final Camera.AutoFocusCallback mAutoFocusCallback) {
		try {
			if (camera != null) {
				Camera.Parameters params = camera.getParameters();
				if (params.getSupportedFocusModes().contains(
						Camera.Parameters.FOCUS_MODE_AUTO)) {
					camera.cancelAutoFocus();
					camera.autoFocus(mAutoFocusCallback);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * scanWineView serves as the shutter callback. Failures are only logged, and then no callback
	 * fires.
	 */
	public void takePicture(final ScanWineView scanWineView,
									final Camera.PictureCallback raw,
            						Camera.PictureCallback mPictureCallback) {
		try {
			if (camera != null) {
				camera.takePicture(scanWineView, raw, mPictureCallback);
			}
		} catch (Exception e) {
			e.printStackTrace();		
		}
	}

	/**
	 * TORCH keeps the flash lit continuously; false switches it off.
	 */
	public void flashEnable(boolean enable) {
		if (camera != null) {
			if (enable) {
				Camera.Parameters params = camera.getParameters();
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(params);
			} else {
				Camera.Parameters params = camera.getParameters();
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(params);
			}
		}
	}

	public void stopPreview() {
		if (camera != null) {
			camera.stopPreview();
		}
		
	}

	public void startPreview() {
		if (camera != null) {
			camera.startPreview();
		}	
	}

	public boolean isPaused() {
		return isPaused;
	}
	public void setLayoutSize(int width, int height) {
		if (camera != null) {
			initializeCameraSupportParameters();
		
		}	
	}
	
	/**
	 * Sizes are chosen in two ways. If some size is valid for both picture and preview, the
	 * largest such size drives the picture size and the tallest preview size is used for preview.
	 * Otherwise, picture and preview sizes are picked separately by a 1200-pixel rule.
	 */
	private void initializeCameraSupportParameters() {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			if (params.getMaxNumMeteringAreas() > 0){

			}
			// Zoom is reset to none.
			if (params.isZoomSupported()) {
				params.setZoom(0);
			}

			List<String> FocusModes = params.getSupportedFocusModes();
			for (int i = 0; i < FocusModes.size(); i++) {
				if (FocusModes.get(i).equals(
						Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {

				} else if (FocusModes.get(i).equals(
						Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {

				} else if (FocusModes.get(i).equals(
						Camera.Parameters.FOCUS_MODE_AUTO)) {

				} else if (FocusModes.get(i).equals(
						Camera.Parameters.FOCUS_MODE_MACRO)) {

				} else {
				}
			}
			
			Camera.Size result = null;
			Camera.Size result1200 = null;
			// largest size supported for both picture and preview
			for (Camera.Size size : camera.getParameters().getSupportedPictureSizes()) {
				for (Camera.Size sizep : camera.getParameters().getSupportedPreviewSizes()) {
					if (size.height == sizep.height && size.width == sizep.width) { //preview and picture should be same sizes..
						
						if (result == null) {
							result = size;
						} else {
							// A size replaces the current pick only if it is strictly taller and
							// wider. Example: with shared sizes 640x480, 1280x720 and 1920x1080,
							// 1920x1080 wins. A later 1280x960 cannot displace 1280x720, because
							// its width is not larger.
							if (result.height < size.height && result.width < size.width) {
								result = size;
							}
						}
					}
				}
			}
			
			if (result == null) {
				// if not supported preview sizes
				for (Camera.Size size : camera.getParameters().getSupportedPictureSizes()) {
					if (result1200 != null) {
						// Among sizes over 1200 on both sides, the smallest area wins; only while
						// none has been seen does the largest smaller size get tracked. Example:
						// 4000x3000, 1920x1440 and 1024x768 give 1920x1440.
						if (size.height > 1200 && size.width > 1200) {
							//compare size
							int resultArea=result1200.width*result1200.height;
							int newArea=size.width*size.height;
							if(newArea < resultArea)
								result1200=size;
						}
					} else {
						if (size.height > 1200 && size.width > 1200) {
							result1200 = size;
						} else {
							if (result !=null) {
								//compare size
								int resultArea=result.width*result.height;
								int newArea=size.width*size.height;
								if(newArea > resultArea)
									result=size;
							} else {
								result = size;
							}
						}
					}
				}
				
				// A size over 1200 on both sides is preferred; otherwise the largest smaller one
				// is used.
				if(result1200!=null){
					params.setPictureSize(result1200.width, result1200.height);
				} else if(result!=null){
					params.setPictureSize(result.width, result.height);
				}
				
				//optimum preview size
				result = null;
				result1200 = null;
				for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
					if (result1200 != null) {
						if (size.height > 1200 && size.width > 1200) {
							//compare size
							int resultArea=result1200.width*result1200.height;
							int newArea=size.width*size.height;
							if(newArea < resultArea)
								result1200=size;
						}
					} else {
						if (size.height > 1200 && size.width > 1200) {
							result1200 = size;
						} else {
							if (result !=null) {
								//compare size
								int resultArea=result.width*result.height;
								int newArea=size.width*size.height;
								if(newArea > resultArea)
									result=size;
							} else {
								result = size;
							}
						}
					}
				}
				if(result1200!=null){
					params.setPreviewSize(result1200.width, result1200.height);
				} else if(result!=null){
					params.setPreviewSize(result.width, result.height);
				}
			} else {
				// set Parameters Picture Size
				this.cameraWidth = result.height;
				this.cameraHeight = result.width;
	
				DisplayMetrics displaymetrics = new DisplayMetrics();
				((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	
				int height = displaymetrics.heightPixels;
				int width = displaymetrics.widthPixels;
	
				// Example: result 1920x1080 on a 720x1280 screen gives 1080 > 720 and 1280 >=
				// 1280, so the picture size becomes 1280x720. On a 1080x2280 screen the test fails
				// and 1920x1080 stays.
				if (result.height > width && height >= 1280) {
					this.cameraWidth = displaymetrics.widthPixels;
					this.cameraHeight = displaymetrics.heightPixels;
				}
	
				// Preview Size
				int height1 = 0;
				int width1 = 0;
	
				for (Camera.Size size : camera.getParameters()
						.getSupportedPreviewSizes()) {
					
					// Picks the tallest preview size; on equal heights the first one listed is
					// kept.
					if (height1 < size.height) {
						height1 = size.height;
						width1 = size.width;
					}
				}
	
				params.setPictureSize(cameraHeight, cameraWidth);
				params.setPreviewSize(width1, height1);
			}

			params.setPictureFormat(ImageFormat.JPEG);

			// If the camera rejects the chosen sizes, both preview and picture size are set to the
			// tallest preview size and applied again.
			try {
				camera.setParameters(params);
			} catch (Exception e) {
				// Preview Size
				int height1 = 0;

				int width1 = 0;

				for (Camera.Size size : camera.getParameters()
						.getSupportedPreviewSizes()) {
					if (height1 < size.height) {
						height1 = size.height;
						width1 = size.width;
					}
				}

				params.setPreviewSize(width1, height1);

				int height2 = 0;
				int width2 = 0;

				for (Camera.Size size : camera.getParameters()
						.getSupportedPreviewSizes()) {
					if (height2 < size.height) {
						height2 = size.height;
						width2 = size.width;
					}
				}

				params.setPictureSize(width2, height2);

				// A second rejection is not caught and propagates to the caller.
				camera.setParameters(params);
			}
		}
	}

	public void setLayoutSize(FrameLayout mCamera_layout) {
		if (camera != null) {
			initializeCameraSupportParameters();
		}
	}

	public int getCameraWidth() {
		return cameraWidth;
	}
	
	public int getCameraHeight() {
		return cameraHeight;
	}	
}
