package com.ixverix.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.ixverix.interfaces.OutputListener;
import com.orhanobut.hawk.Hawk;
import com.ixverix.utilities.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

/**
 * TextureView that shows the back camera through the Camera2 API. A picture is saved as a JPEG
 * under AppConstants.imageDirectory, and the outcome reaches the given handler as a message with
 * "path" (the saved file) or "error" set to true, like the older CameraPreview's capture.
 */
public class Camera2Preview extends TextureView implements TextureView.SurfaceTextureListener {

    private final Activity activity;
    private final Handler resultHandler;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder previewBuilder;
    private ImageReader imageReader;
    private OutputListener outputListener;
    private boolean mPermissionsGranted;
    private boolean flashOn;
    private Integer sensorOrientation;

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
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("Camera2Preview");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    public void openCamera2() {
        if (!mPermissionsGranted) {
            if (outputListener != null) {
                outputListener.onCameraPermissionDenied();
            }
            return;
        }
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = null;
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (cameraId == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) {
                    cameraId = id;
                }
            }
            if (cameraId == null) {
                return;
            }
            sensorOrientation = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SENSOR_ORIENTATION);
            StreamConfigurationMap map = manager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size size = new Size(640, 480);
            if (map != null && map.getOutputSizes(ImageFormat.JPEG) != null && map.getOutputSizes(ImageFormat.JPEG).length > 0) {
                size = map.getOutputSizes(ImageFormat.JPEG)[0];
            }
            if (outputListener != null) {
                outputListener.onOutputSizeDefined(size.getWidth(), size.getHeight(), false);
            }
            imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 1);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    Image image = reader.acquireLatestImage();
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] data = new byte[buffer.remaining()];
                    buffer.get(data);
                    image.close();
                    savePicture(data);
                }
            }, backgroundHandler);
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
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
            e.printStackTrace();
        }
    }

    private void startPreview() {
        try {
            previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            Surface surface = getSurfaceTexture() != null ? new Surface(getSurfaceTexture()) : null;
            Surface readerSurface = imageReader.getSurface();
            if (surface != null) {
                previewBuilder.addTarget(surface);
            }
            cameraDevice.createCaptureSession(surface != null ? Arrays.asList(surface, readerSurface)
                    : Arrays.asList(readerSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void updatePreview() {
        if (captureSession == null || previewBuilder == null) {
            return;
        }
        try {
            previewBuilder.set(CaptureRequest.FLASH_MODE, flashOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            captureSession.setRepeatingRequest(previewBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void flashEnable(boolean enable) {
        flashOn = enable;
        updatePreview();
    }

    public void takePicture() {
        if (cameraDevice == null || captureSession == null) {
            sendResult(null);
            return;
        }
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            builder.set(CaptureRequest.FLASH_MODE, flashOn ? CaptureRequest.FLASH_MODE_SINGLE : CaptureRequest.FLASH_MODE_OFF);
            captureSession.capture(builder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            sendResult(null);
        }
    }

    private void savePicture(byte[] data) {
        File file = new File(AppConstants.imageDirectory + "/winepic" + new Random().nextInt(10000) + ".jpg");
        try {
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            // PreviewActivity reads the sensor's orientation once to turn the picture upright.
            Hawk.put("EXTRA_ORIENTATION", sensorOrientation);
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
            bundle.putBoolean("error", true);
        }
        msg.setData(bundle);
        resultHandler.sendMessage(msg);
    }

    public void closeCamera() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        openCamera2();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
