/*
 * A host sets the permission flag and an OutputListener, then calls setSurfaceTextureListener.
 * Once the texture is available, openCamera2 picks a camera, reports the output size and opens the
 * device on a background HandlerThread. onOpened leads to startPreview, which builds a session,
 * and then to updatePreview, which starts the repeating request with autofocus and the torch
 * state. flashEnable re-issues that request. takePicture copies the shown frame, saves it on the
 * background thread and posts a result message. When the texture is destroyed, the session, the
 * device and the thread are torn down. cameraDevice, captureSession and previewBuilder are written
 * from camera callbacks on the background thread.
 */
package com.ixverix.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.ixverix.interfaces.OutputListener;
import com.ixverix.utilities.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

/**
 * TextureView that shows the back camera through the Camera2 API. A picture is the frame the
 * preview shows, at the view's size (ScanWineView hands that size on as the preview size), saved
 * as a JPEG under AppConstants.imageDirectory; the outcome reaches the given handler as a message
 * with "path" (the saved file) or "error" set to true, like the older CameraPreview's capture.
 * The flash is the torch, lit while the preview runs.
 */
public class Camera2Preview extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * The activity serves both as the view's context and as the source of the CameraManager.
     */
    private final Activity activity;
    /**
     * Each takePicture call ends in exactly one message to this handler, carrying either a path or
     * the error flag.
     */
    private final Handler resultHandler;
    /**
     * Camera callbacks and JPEG saving run on this thread. It is created lazily and set back to
     * null by stopBackgroundThread.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewBuilder;
    private OutputListener outputListener;
    /**
     * This flag is the only permission check done here; it must be true before the surface becomes
     * available, or openCamera2 reports a denial instead of opening.
     */
    private boolean mPermissionsGranted;
    /**
     * The flag is read on every updatePreview, so setting it before the session exists takes
     * effect once the session is configured.
     */
    private boolean flashOn;

    public Camera2Preview(Activity activity, Handler resultHandler) {
        super(activity);
        this.activity = activity;
        this.resultHandler = resultHandler;
    }

    public boolean ismPermissionsGranted() {
        return mPermissionsGranted;
    }

    public void setmPermissionsGranted(boolean permissionsGranted) {
        mPermissionsGranted = permissionsGranted;
    }

    public void setOutputListener(OutputListener outputListener) {
        this.outputListener = outputListener;
    }

    public void setSurfaceTextureListener() {
        setSurfaceTextureListener(this);
    }

    public void startBackgroundThread() {
        // The guard lets openCamera2 call this on every open without starting a second thread.
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("Camera2Preview");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    public void openCamera2() {
        // The thread exists before openCamera is handed backgroundHandler.
        startBackgroundThread();
        if (!mPermissionsGranted) {
            if (outputListener != null) {
                outputListener.onCameraPermissionDenied();
            }
            return;
        }
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = null;
            // The first id is taken as a fallback, and any back-facing id replaces it. For ids "1"
            // (front) then "0" (back), "1" is taken first and then "0" replaces it. With no back
            // camera, the first listed id is used.
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (cameraId == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) {
                    cameraId = id;
                }
            }
            // An empty camera list ends here with no listener callback.
            if (cameraId == null) {
                return;
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // 640x480 is used only when the map lists no SurfaceTexture sizes.
            Size size = new Size(640, 480);
            if (map != null && map.getOutputSizes(SurfaceTexture.class) != null && map.getOutputSizes(SurfaceTexture.class).length > 0) {
                // The first listed size is taken as listed; the array is not sorted here.
                size = map.getOutputSizes(SurfaceTexture.class)[0];
            }
            if (getSurfaceTexture() != null) {
                getSurfaceTexture().setDefaultBufferSize(size.getWidth(), size.getHeight());
            }
            // A sensor turned a quarter against the portrait screen gives frames whose width is
            // the screen's height.
            boolean swapped = sensorOrientation != null && (sensorOrientation == 90 || sensorOrientation == 270);
            // For a 1920x1080 output with the sensor at 90 degrees, the listener gets width 1080,
            // height 1920 and swapped true.
            if (outputListener != null) {
                outputListener.onOutputSizeDefined(swapped ? size.getHeight() : size.getWidth(),
                        swapped ? size.getWidth() : size.getHeight(), swapped);
            }
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // The device is closed and cleared, so startPreview and closeCamera never use
                    // a dead device.
                    camera.close();
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    camera.close();
                    cameraDevice = null;
                }
            }, backgroundHandler);
        } catch (CameraAccessException | SecurityException e) {
            // A failure here is only logged: no listener callback follows, and the preview stays
            // blank.
            e.printStackTrace();
        }
    }

    private void startPreview() {
        // Without a live texture there is nothing to render into, so no session is built.
        if (cameraDevice == null || getSurfaceTexture() == null) {
            return;
        }
        try {
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            Surface surface = new Surface(getSurfaceTexture());
            previewBuilder.addTarget(surface);
            // Only the preview surface is a target, because a picture is read back from the view
            // with getBitmap rather than from a separate capture stream.
            cameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void updatePreview() {
        // Called before the session exists, as flashEnable may be, this only leaves the stored
        // flag for later.
        if (captureSession == null || previewBuilder == null) {
            return;
        }
        try {
            previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            previewBuilder.set(CaptureRequest.FLASH_MODE, flashOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            // A new repeating request replaces the previous one, so a torch change applies to the
            // frames that follow.
            captureSession.setRepeatingRequest(previewBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void flashEnable(boolean enable) {
        flashOn = enable;
        updatePreview();
    }

    /**
     * Takes the frame the preview shows now; without a preview there is no picture.
     */
    public void takePicture() {
        // The no-argument getBitmap returns the frame at the view's own size; the copy is taken
        // now, and only the compression is deferred.
        final Bitmap frame = isAvailable() ? getBitmap() : null;
        if (frame == null) {
            sendResult(null);
            return;
        }
        // Compression runs on the background thread, and the result message reaches
        // resultHandler's own thread.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                savePicture(frame);
            }
        });
    }

    private void savePicture(Bitmap frame) {
        // The file name is "winepic" plus a random number from 0 to 9999, e.g. winepic4821.jpg.
        File file = new File(AppConstants.imageDirectory + "/winepic" + new Random().nextInt(10000) + ".jpg");
        try {
            // If the directory cannot be created, opening the stream throws an IOException and an
            // error message is sent instead.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // JPEG at quality 90 out of 100.
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            sendResult(file.getPath());
        } catch (IOException e) {
            sendResult(null);
        }
    }

    private void sendResult(String path) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        if (path != null) {
            bundle.putString("path", path);
        } else {
            // An error message carries only this flag and no "path", so receivers can tell the two
            // outcomes apart by which key is present.
            bundle.putBoolean("error", true);
        }
        msg.setData(bundle);
        resultHandler.sendMessage(msg);
    }

    public void closeCamera() {
        if (captureSession != null) {
            // The session is closed before the device it belongs to.
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Opening waits for the texture, because the preview and its buffer size both need it.
        openCamera2();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        closeCamera();
        stopBackgroundThread();
        // Returning true tells TextureView it may release the SurfaceTexture itself.
        return true;
    }

    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            // quitSafely still runs tasks already queued, so a pending savePicture finishes and
            // sends its message.
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
