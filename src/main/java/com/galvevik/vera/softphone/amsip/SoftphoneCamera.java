/*
 * Opening is asynchronous and runs in a chain: onResume calls openCamera, the device arrives in
 * onOpened, startCapture builds a session, and onConfigured starts a repeating request. Each frame
 * then reaches sendFrame on the engine's video thread. onPause and closeCamera tear the chain
 * down, and onConfigurationChanged reopens it. The UI thread and the video thread share fSender,
 * which is swapped only under a lock on this object. Callbacks that arrive after a close are told
 * apart by the fResumed flag and the identity of the reader.
 */
package com.galvevik.vera.softphone.amsip;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import androidx.core.content.ContextCompat;

import com.beldanix.amsip.VideoCamera2Preview;

import java.util.Collections;

/**
 * Local camera of a video call. It opens the front or back camera with Camera2 and sends its
 * frames, at the engine's video size and rate, to the engine's video input through a
 * SoftphoneVideoImageSender on the engine's video thread. In privacy mode a black picture is sent
 * instead of the camera frames. The preview view belongs to the stack and is only kept here.
 */
public class SoftphoneCamera {
    private static final String LOG_TAG = "SoftphoneCamera";

    private final SoftphoneEngine fEngine;
    private final Activity fActivity;
    private VideoCamera2Preview fPreview;
    /**
     * sendFrame reads this on each frame, so a change applies from the next frame without
     * reopening the camera.
     */
    private boolean fPrivacyMode = false;
    private boolean fUseFrontFacingCamera = true;
    /**
     * Keeps onConfigurationChanged from opening a camera while paused, and lets a late onOpened
     * drop its device.
     */
    private boolean fResumed = false;

    private CameraDevice fCamera;
    private CameraCaptureSession fCaptureSession;
    private ImageReader fImageReader;
    private SoftphoneVideoImageSender fSender;
    /**
     * Computed once per open from the display rotation at that moment; a later rotation needs a
     * reopen to update it.
     */
    private int fImageRotation;

    public SoftphoneCamera(SoftphoneEngine pEngine, Activity pActivity) {
        fEngine = pEngine;
        fActivity = pActivity;
    }

    public void onViewCreated(VideoCamera2Preview pPreview) {
        fPreview = pPreview;
    }

    public boolean getPrivacyMode() {
        return fPrivacyMode;
    }

    public void setPrivacyMode(boolean pPrivacyMode) {
        fPrivacyMode = pPrivacyMode;
    }

    public boolean getUseFrontFacingCamera() {
        return fUseFrontFacingCamera;
    }

    public void onResume(boolean pUseFrontFacingCamera) {
        fUseFrontFacingCamera = pUseFrontFacingCamera;
        fResumed = true;
        openCamera();
    }

    public void onPause() {
        fResumed = false;
        closeCamera();
    }

    /**
     * The display rotation changes the rotation of the frames sent, so the camera is opened again.
     */
    public void onConfigurationChanged() {
        if (fResumed) {
            closeCamera();
            openCamera();
        }
    }

    private void openCamera() {
        if (fActivity == null || fEngine == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(fActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.w(LOG_TAG, "No camera permission: no local video.");
            return;
        }
        final CameraManager vManager = (CameraManager) fActivity.getSystemService(Context.CAMERA_SERVICE);
        // Camera state, session and image callbacks, and the sender all run on this handler's
        // thread.
        final Handler vHandler = fEngine.getVideoThreadHandler(true);
        if (vManager == null || vHandler == null) {
            return;
        }
        try {
            final String vCameraId = findCamera(vManager, fUseFrontFacingCamera);
            if (vCameraId == null) {
                Log.w(LOG_TAG, "No " + (fUseFrontFacingCamera ? "front" : "back") + " camera.");
                return;
            }
            final CameraCharacteristics vCharacteristics = vManager.getCameraCharacteristics(vCameraId);
            fImageRotation = frameRotation(vCharacteristics);

            final int[] vSize = videoSize(fEngine.getVideoSize());
            fSender = new SoftphoneVideoImageSender(vHandler, fEngine.getInternalVideoPort());
            // With two buffers, acquireLatestImage in sendFrame can skip to the newest frame while
            // an older one is still held by the sender.
            fImageReader = ImageReader.newInstance(vSize[0], vSize[1], SoftphoneVideoImageSender.sVideoPixelFormat, 2);
            // Captures the reader of this open, so onOpened can tell whether a close or a reopen
            // has replaced it in the meantime.
            final ImageReader vReader = fImageReader;
            fImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader pReader) {
                    sendFrame(pReader);
                }
            }, vHandler);

            vManager.openCamera(vCameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice pCamera) {
                    // The activity paused, or the camera was closed and reopened, before this
                    // device finished opening: the device belongs to a stale open and is closed,
                    // not kept.
                    if (!fResumed || fImageReader != vReader) {
                        pCamera.close();
                        return;
                    }
                    fCamera = pCamera;
                    startCapture(vHandler);
                }

                @Override
                public void onDisconnected(CameraDevice pCamera) {
                    pCamera.close();
                    // Clearing fCamera makes a pending onConfigured do nothing. The session and
                    // the reader stay until closeCamera runs.
                    fCamera = null;
                }

                @Override
                public void onError(CameraDevice pCamera, int pError) {
                    Log.w(LOG_TAG, "Camera error " + pError);
                    pCamera.close();
                    fCamera = null;
                }
            }, vHandler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException vError) {
            Log.w(LOG_TAG, "Cannot open the camera: " + vError.getMessage());
            // Releases the reader and the sender already made before the failure.
            closeCamera();
        }
    }

    private void startCapture(Handler pHandler) {
        if (fCamera == null || fImageReader == null) {
            return;
        }
        final Surface vSurface = fImageReader.getSurface();
        try {
            fCamera.createCaptureSession(Collections.singletonList(vSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession pSession) {
                    // The camera can be disconnected or closed before the session is configured;
                    // then no request is sent.
                    if (fCamera == null) {
                        return;
                    }
                    fCaptureSession = pSession;
                    try {
                        CaptureRequest.Builder vRequest = fCamera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                        vRequest.addTarget(vSurface);
                        int vFps = fEngine.getVideoFPS();
                        // A range with equal ends pins auto exposure to the engine's rate: a rate
                        // of 15 gives [15, 15].
                        vRequest.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<>(vFps, vFps));
                        // No capture listener is given, because the frames arrive only through the
                        // reader's surface.
                        pSession.setRepeatingRequest(vRequest.build(), null, pHandler);
                    } catch (CameraAccessException | IllegalStateException vError) {
                        Log.w(LOG_TAG, "Cannot start the capture: " + vError.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession pSession) {
                    Log.w(LOG_TAG, "Capture session not configured.");
                }
            }, pHandler);
        } catch (CameraAccessException | IllegalStateException vError) {
            Log.w(LOG_TAG, "Cannot create the capture session: " + vError.getMessage());
        }
    }

    /**
     * The sender owns the image when it takes it; otherwise the image is closed here.
     */
    private void sendFrame(ImageReader pReader) {
        Image vImage;
        try {
            vImage = pReader.acquireLatestImage();
        } catch (IllegalStateException vError) {
            // The frame is skipped when the reader cannot hand out an image.
            return;
        }
        if (vImage == null) {
            return;
        }
        // Holding the same lock as closeCamera means the sender cannot be cleared and destroyed
        // between the null check and sendImage.
        synchronized (this) {
            // A false result means the sender did not take the image, so it must be closed here to
            // free the reader's buffer.
            if (fSender == null || !fSender.sendImage(vImage, fImageRotation, fPrivacyMode)) {
                vImage.close();
            }
        }
    }

    private void closeCamera() {
        // The session and the camera are stopped first, so no new frames reach the reader while it
        // closes.
        if (fCaptureSession != null) {
            fCaptureSession.close();
            fCaptureSession = null;
        }
        if (fCamera != null) {
            fCamera.close();
            fCamera = null;
        }
        if (fImageReader != null) {
            fImageReader.close();
            fImageReader = null;
        }
        // The sender is detached under the lock and destroyed outside it, so a running sendFrame
        // either finishes with it or sees null.
        final SoftphoneVideoImageSender vSender;
        synchronized (this) {
            vSender = fSender;
            fSender = null;
        }
        if (vSender != null) {
            vSender.destroy();
        }
    }

    private static String findCamera(CameraManager pManager, boolean pFront) throws CameraAccessException {
        // Returns the first id whose lens faces the wanted way. Cameras with no facing value, or
        // another facing, are skipped; null means none matched.
        int vWanted = pFront ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        for (String vId : pManager.getCameraIdList()) {
            Integer vFacing = pManager.getCameraCharacteristics(vId).get(CameraCharacteristics.LENS_FACING);
            if (vFacing != null && vFacing == vWanted) {
                return vId;
            }
        }
        return null;
    }

    /**
     * Degrees to turn a camera frame so that it stands upright on the current display.
     */
    private int frameRotation(CameraCharacteristics pCharacteristics) {
        Integer vSensor = pCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // A missing sensor orientation counts as 0 degrees.
        int vSensorDegrees = vSensor != null ? vSensor : 0;
        int vDisplayDegrees;
        switch (fActivity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                vDisplayDegrees = 90;
                break;
            case Surface.ROTATION_180:
                vDisplayDegrees = 180;
                break;
            case Surface.ROTATION_270:
                vDisplayDegrees = 270;
                break;
            default:
                vDisplayDegrees = 0;
                break;
        }
        // Front: sensor 270 on display 90 gives (270 + 90) % 360 = 0. Back: sensor 90 on display
        // 270 gives (90 - 270 + 360) % 360 = 180. The + 360 keeps the result in 0..359.
        return fUseFrontFacingCamera
                ? (vSensorDegrees + vDisplayDegrees) % 360
                : (vSensorDegrees - vDisplayDegrees + 360) % 360;
    }

    /**
     * Width and height of an engine video size (SoftphoneEngine.VIDEO_SIZE_*).
     */
    private static int[] videoSize(int pVideoSize) {
        switch (pVideoSize) {
            case SoftphoneEngine.VIDEO_SIZE_320x240:
                return new int[]{320, 240};
            case SoftphoneEngine.VIDEO_SIZE_240x160:
                return new int[]{240, 160};
            case SoftphoneEngine.VIDEO_SIZE_1280x720:
                return new int[]{1280, 720};
            // Any value not listed above gives 640x480.
            default:
                return new int[]{640, 480};
        }
    }
}
