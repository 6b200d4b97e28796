package com.alteno.gammapix.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.camera.camera2.interop.Camera2Interop;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.common.util.concurrent.ListenableFuture;
import com.alteno.AppConfig;
import com.alteno.gammapix.AutomaticErrorReporting;
import com.alteno.gammapix.Utilities;
import com.alteno.gammapix.state.Event;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Interface to the Android system cameras. Provides information about available cameras, indexes of
 * cameras on the system, and size/orientation information about the cameras. Initializes/shuts down
 * cameras.
 */
public class CameraManager {

    private static final int PREVIEW_FRAMES = 200;

    /**
     * One entry in the block list. A camera is blocked only when manufacturer, model and index all
     * match, plus the group ID when both sides have one.
     */
    private static class BlockedCamera {
        String groupId; //if set, we match the group ID, otherwise we just match the manufacturer and model
        String manufacturer;
        String model;
        int cameraIndex;

        //for a blocked camera, the manufacturer AND model of each entry in the array must match, but you can specify
        //a negative number for cameraIndex to ignore that
        BlockedCamera(String groupId, String manufacturer, String model, int cameraIndex) {
            this.groupId = groupId;
            this.manufacturer = manufacturer;
            this.model = model;
            this.cameraIndex = cameraIndex;
        }

        boolean isCameraBlocked(String groupId, String manufacturer, String model, int cameraIndex) {
            boolean blocked = true;
            // If either group ID is null, the group is not compared and only manufacturer, model
            // and index decide.
            if (groupId != null && this.groupId != null) { //if both groupIds are set, they must be identical
                blocked = groupId.equals(this.groupId);
            }

            // The manufacturer and model arguments must be non-null because equals is called on
            // them. A negative stored cameraIndex matches any index.
            return (blocked
                    && manufacturer.equals(this.manufacturer)
                    && model.equals(this.model)
                    && (this.cameraIndex < 0 || cameraIndex == this.cameraIndex));
        }
    }

    /**
     * Empty, so isCameraBlocked is never consulted and no camera is blocked.
     */
    private static final BlockedCamera[] BLOCKED_CAMERA_ARRAY = new BlockedCamera[]{};

    public interface ProcessImageCallback {
        void processImage(byte[] image, int width, int height);
        void triggerCameraEvent(Event cameraEvent);
        void setPrewarmProgress(int percentComplete);
    }

    private final boolean INJECT_TEST_IMAGES = false;
    private final boolean SAVE_TEST_IMAGES = false;

    private static CameraHardwareInfo[] sCameraHardwareInfo;
    private RgbaInjector rgbaInjector;
    private Camera mCamera;
    private CameraSettingsInfo requestedCameraSettingsInfo = null;
    private final ProcessImageCallback mListener;
    private boolean shareImageWithListener = false;
    private int frameCount = 0;
    /**
     * Reused across frames and only reallocated when the Y plane size changes. A listener that
     * keeps a frame must copy it before the next one arrives.
     */
    private byte[] imageBytes = null;
    private ProcessCameraProvider cameraProvider;

    /**
     * Construct a CameraManager from the given preferences.
     *
     * @param cameraSettingsInfo  define the Camera to open
     * @param context  application context in which to access CameraX
     * @param listener ProcessImageCallback to which to forward preview frames as well as notify of
     *                 background camera events
     */
    public CameraManager(CameraSettingsInfo cameraSettingsInfo, Context context,
                         ProcessImageCallback listener) {
        Utilities.Log("CameraManager::CameraManager");
        mListener = listener;
        // With no settings, nothing is bound. The posted shutdown finds mCamera null and does
        // nothing, and the listener only sees BAD_CAMERA.
        if (cameraSettingsInfo == null) {
            shutdownCamera();
            Utilities.Log("CameraSettingsInfo null");
            listener.triggerCameraEvent(Event.BAD_CAMERA);
        } else {
            final ListenableFuture<ProcessCameraProvider> instance = ProcessCameraProvider.getInstance(context);
            // Runs on the main thread once the provider is available. A failure here is printed
            // and reported to the listener as BAD_CAMERA.
            instance.addListener(() -> {
                try {
                    if (rgbaInjector != null) {
                        // injected test images have a fixed size
                        cameraSettingsInfo.setResolution(
                                640,
                                480);
                    }
                    requestedCameraSettingsInfo = cameraSettingsInfo;
                    cameraProvider = instance.get();
                    setupCamera(context);
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                    mListener.triggerCameraEvent(Event.BAD_CAMERA);
                }
            }, ContextCompat.getMainExecutor(context));
        }
    }

    private void setupCamera(Context context) {
        // The camera ID is used as an index into the provider's camera list, so it must be a valid
        // position there or this throws.
        CameraSelector cameraSelector = cameraProvider.getAvailableCameraInfos()
                .get(requestedCameraSettingsInfo.getCameraId())
                .getCameraSelector();

        // Reset on every setup, so a resolution change through setSize repeats the whole prewarm
        // phase.
        frameCount = 0;
        final CustomLifecycleOwner customLifecycleOwner = new CustomLifecycleOwner();

        // callback for every frame captured from the camera
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                .build();
        // The analyzer runs on the main thread. The ImageProxy must be closed after every frame or
        // CameraX stops delivering new ones.
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(context), image -> {
            onReceivedImage(image);
            image.close();
        });

        Preview.Builder builder = new Preview.Builder();
        setFocusToInfinity(builder);
        Preview preview = builder.build();

        // The lifecycle owner is already RESUMED, so binding starts the camera immediately.
        mCamera = cameraProvider.bindToLifecycle(customLifecycleOwner, cameraSelector, preview, imageAnalysis);
        mListener.triggerCameraEvent(Event.CAMERA_READY);
        // Exposure and metering are set after binding because they need the bound Camera's info
        // and control.
        setMaximumExposure(mCamera);
        mCamera.getCameraControl().cancelFocusAndMetering();
    }

    /**
     * Query the system for available cameras on the hardware, determine characteristics such as
     * orientation and supported dimensions, and return a {@link CameraHardwareInfo} instance for
     * each camera available, in order of system availability.
     *
     * @return an array of {@link CameraHardwareInfo} instances, one for each available camera on
     * the system
     */
    public static CameraHardwareInfo[] getCameraHardwareInfo(Context context) {
        Utilities.Log("CameraManager::getCameraHardwareInfo");
        CameraHardwareInfo[] cameraHardwareInfo;

        try {
            android.hardware.camera2.CameraManager cm =
                    (android.hardware.camera2.CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIds = cm.getCameraIdList();
            // String sort, so an ID of "10" comes before "2". Each ID must also be numeric or
            // parseInt throws NumberFormatException.
            Arrays.sort(cameraIds);
            List<CameraHardwareInfo> cameraList = new ArrayList<>();

            for (String cameraId : cameraIds) {

                int id = Integer.parseInt(cameraId);
                CameraCharacteristics cc = cm.getCameraCharacteristics(cameraId);

                int facing = cc.get(CameraCharacteristics.LENS_FACING);
                boolean isFrontFacing = facing == CameraCharacteristics.LENS_FACING_FRONT;

                int orientation = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);

                Size[] sizesArray = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                        .getOutputSizes(ImageFormat.JPEG);
                // Descending area, so the largest capture size is first, which getPixelRatio
                // relies on.
                Arrays.sort(sizesArray, new SizeComparator());
                List<Size> sizesList = Arrays.asList(sizesArray);

                if (!okToUseCamera(context, id)) {
                    continue;
                }

                cameraList.add(new CameraHardwareInfo(id, isFrontFacing, orientation, sizesList));
            }
            // Cached statically. getNumberOfCameras returns 0 and getCameraHardwareInfo(int)
            // throws until this has run once.
            sCameraHardwareInfo = new CameraHardwareInfo[cameraList.size()];
            for (int i = 0; i < cameraList.size(); ++i) {
                sCameraHardwareInfo[i] = cameraList.get(i);
            }
            cameraHardwareInfo = sCameraHardwareInfo;
        } catch (CameraAccessException e) {
            // Access failures surface as an unchecked exception to every caller, including the
            // CameraSettingsInfo constructor.
            throw new RuntimeException(e);
        }
        return cameraHardwareInfo;
    }

    public static int getNumberOfCameras() {
        return (sCameraHardwareInfo == null) ? 0 : sCameraHardwareInfo.length;
    }

    public static CameraHardwareInfo getCameraHardwareInfo(int index) {
        return sCameraHardwareInfo[index];
    }

    /**
     * Release the camera so it can be opened by other applications and related clean-up.
     */
    public void shutdownCamera() {
        Utilities.Log("CameraManager::shutdownCamera");
        Handler handler = new Handler(Looper.getMainLooper());
        // Posted to the main looper so it runs in order with the setup and resize work that is
        // also done there. If no camera is bound, nothing happens.
        handler.post(() -> {
            if (mCamera != null) {
                cameraProvider.unbindAll();
                mCamera = null;
                imageBytes = null;
            }
        });
    }

    void setFocusToInfinity(Preview.Builder builder) {
        // With AF off, a LENS_FOCUS_DISTANCE of 0 diopters means focus at infinity in camera2. The
        // focus only stays fixed because AF is turned off.
        Camera2Interop.Extender<Preview> ext = new Camera2Interop.Extender(builder);
        @SuppressLint("RestrictedApi")
        CaptureRequest.Key<Integer> controlAFMode = CaptureRequest.CONTROL_AF_MODE;
        ext.setCaptureRequestOption(controlAFMode,
                CaptureRequest.CONTROL_AF_MODE_OFF);

        @SuppressLint("RestrictedApi")
        CaptureRequest.Key<Float> lensFocusDistance = CaptureRequest.LENS_FOCUS_DISTANCE;
        ext.setCaptureRequestOption(lensFocusDistance,
                0f);
    }

    void setMaximumExposure(Camera camera) {
        if (camera.getCameraInfo().getExposureState().isExposureCompensationSupported()) {
            Range<Integer> range = camera.getCameraInfo().getExposureState().getExposureCompensationRange();
            // Uses the top of the compensation index range. The EV change per index step depends
            // on the device.
            int maximumExposure = range.getUpper();
            camera.getCameraControl().setExposureCompensationIndex(maximumExposure);
            Utilities.Log("camera exposure is set to " + camera.getCameraInfo().getExposureState().getExposureCompensationIndex()
                    + ", range is " + range.toString());
        }
    }

    public void setSize(Context context, int width, int height) {
        // Silently ignored until the provider callback has stored the settings and the provider.
        if (requestedCameraSettingsInfo == null || cameraProvider == null) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            mListener.triggerCameraEvent(Event.PREWARM_STOP);
            requestedCameraSettingsInfo.setResolution(
                    width,
                    height);
            // The old use cases are unbound before setupCamera binds new ones to a fresh lifecycle
            // owner.
            cameraProvider.unbindAll();
            setupCamera(context);
        });
    }

    public synchronized void readyForNextFrame() {
        shareImageWithListener = true;
    }

    @NonNull
    private static byte[] YUV_420_888toNV21(ImageProxy image) {
        final int imageWidth = image.getWidth();
        final int imageHeight = image.getHeight();
        byte[] nv21;
        int ySize = imageWidth * imageHeight;
        int uvSize = imageWidth * imageHeight / 4;

        nv21 = new byte[ySize + uvSize * 2];

        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer(); // Y
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer(); // U
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer(); // V

        int rowStride = image.getPlanes()[0].getRowStride();

        int pos = 0;

        if (rowStride == imageWidth) { // likely
            yBuffer.get(nv21, 0, ySize);
            pos += ySize;
        } else {
            // Starts one stride before 0 so the first increment lands on row 0. Each row then
            // copies only imageWidth bytes and skips the stride padding.
            int yBufferPos = -rowStride; // not an actual position
            for (; pos < ySize; pos += imageWidth) {
                yBufferPos += rowStride;
                yBuffer.position(yBufferPos);
                yBuffer.get(nv21, pos, imageWidth);
            }
        }

        rowStride = image.getPlanes()[2].getRowStride();
        int pixelStride = image.getPlanes()[2].getPixelStride();

        // The chroma layout is only already NV21 when V and U share one buffer offset by one byte.
        // Writing a changed byte into V and seeing it appear in U proves that they share it.
        if (pixelStride == 2 && rowStride == imageWidth && uBuffer.get(0) == vBuffer.get(1)) {
            // maybe V an U planes overlap as per NV21, which means vBuffer[1] is alias of uBuffer[0]
            byte savePixel = vBuffer.get(1);
            byte changedPixel = (byte) ~savePixel;
            try {
                vBuffer.put(1, changedPixel);
                if (uBuffer.get(0) == changedPixel) {
                    // yes, set alias
                    vBuffer.put(1, savePixel);

                    vBuffer.position(0);
                    uBuffer.position(0);
                    vBuffer.get(nv21, pos, 1);
                    // V[0] followed by all of U gives V,U,V,U... because U starts one byte after V
                    // in the shared memory.
                    uBuffer.get(nv21, pos + 1, uBuffer.remaining());

                    return nv21; // shortcut
                }
            } catch (ReadOnlyBufferException ex) {
                // unfortunately, we cannot check if vBuffer and uBuffer overlap
            }
            // unfortunately, the check failed. We must save U and V pixel by pixel.
            vBuffer.put(1, savePixel);
        }
        // generic slow method as a fallback and for the remaining pixels
        for (int row = 0; row < imageHeight / 2; ++row) {
            for (int col = 0; col < imageWidth / 2; ++col) {
                // Both U and V are read with plane 2's strides, so the two chroma planes are
                // assumed to share one layout.
                int vuPos = col * pixelStride + row * rowStride;
                nv21[pos++] = vBuffer.get(vuPos); // V
                nv21[pos++] = uBuffer.get(vuPos); // U
            }
        }
        return nv21;
    }

    private void onReceivedImage(ImageProxy image) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        synchronized (this) {
            if (frameCount > PREVIEW_FRAMES && !shareImageWithListener) {
                return;
            }
        }
        // Only plane 0, the Y (luminance) data, is passed to the listener.
        ByteBuffer buffer = image.getImage().getPlanes()[0].getBuffer();

        buffer.rewind();
        if (imageBytes == null || imageBytes.length != buffer.remaining()) {
            imageBytes = new byte[buffer.remaining()];
        }
        buffer.get(imageBytes);

        if (frameCount == 0) {
            mListener.triggerCameraEvent(Event.PREWARM_START);
        } else if (frameCount == PREVIEW_FRAMES) {
            mListener.triggerCameraEvent(Event.PREWARM_STOP);
        }

        // Frames 0 to 200 are prewarm, and processing starts at frame 201. PREWARM_STOP fires on
        // frame 200, the last prewarm frame.
        int frameCountCopy = frameCount;
        frameCount++;
        if (frameCountCopy > PREVIEW_FRAMES) {
            try {
                shareImageWithListener = false;
                mListener.processImage(imageBytes, imageWidth, imageHeight);
            } catch (NullPointerException ex) {
                onError(999);
            }
        } else {
            // Uses the already incremented count. Frame 0 gives 1/200 -> 0%, and frame 200 gives
            // 201/200 -> 100%.
            int percentComplete = (int) ((((float) frameCount) / ((float) PREVIEW_FRAMES)) * 100f);
            mListener.setPrewarmProgress(percentComplete);

            if (AppConfig.get().ENABLE_DEBUG && frameCount % 25 == 0) {
                Utilities.LogDetailed("CameraManager", "onPreviewFrame", "preview frame " + frameCount + "/" + PREVIEW_FRAMES);
            }
            readyForNextFrame();
        }
    }

    public float getPixelRatio() {
        // Returned while no camera is bound or before hardware info and settings exist.
        final float NO_DATA = -999;

        if (mCamera == null || requestedCameraSettingsInfo == null || sCameraHardwareInfo == null) {
            return NO_DATA;
        }

        int cameraId = requestedCameraSettingsInfo.getCameraId();
        // The camera ID is used as a position in the cached array, so it must match the order from
        // getCameraHardwareInfo.
        Size optimalSize = sCameraHardwareInfo[cameraId].getSupportedPreviewSizesList().get(0);

        float maxPixels = optimalSize.getWidth() * optimalSize.getHeight();
        float selectedPixels = requestedCameraSettingsInfo.getResolution().getWidth()
                * requestedCameraSettingsInfo.getResolution().getHeight();

        // Largest supported area divided by the selected area. For example, 4000x3000 against
        // 2000x1500 gives 4.0.
        return maxPixels / selectedPixels;
    }

    public void onError(int error) {
        AutomaticErrorReporting.reportError(new Exception("CameraManager onError:  " + error));
        Utilities.Log("A camera error has occurred: error code " + error);
        mListener.triggerCameraEvent(Event.BAD_CAMERA);
    }

    private static boolean okToUseCamera(Context context, int cameraId) {
        return true;
    }

    private static class SizeComparator implements Comparator<Size> {
        /**
         * Orders {@code Size} objects by descending area.
         *
         * @param a Size to compare
         * @param b Size to compare
         * @return 1 if a.area is less than b.area, -1 if b.area is less than a.area, 0 if they
         * are equal
         */
        @Override
        public int compare(Size a, Size b) {
            int areaa = a.getWidth() * a.getHeight();
            int areab = b.getWidth() * b.getHeight();

            // Explicit comparisons instead of subtraction avoid int overflow. Equal areas return
            // 0, so the stable object sort keeps their original order.
            if (areaa < areab) {
                return 1;
            } else {
                if (areaa > areab) {
                    return -1;
                }else{
                    return 0;
                }
            }
        }

    }

    // this class doesn't have any working/purpose, it is just used to create a ProcessCameraProvider bound
    // to "a" lifecycle without relying on Android lifecycle classes. When it is created we set ourself to RESUMED
    // and we leave it there from that point on.
    public static class CustomLifecycleOwner implements LifecycleOwner {
        private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

        public CustomLifecycleOwner() {
            lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
        }

        public void doOnResume() {
            lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
        }

        public void doOnDestroy() {
            // Moving to DESTROYED makes CameraX unbind the use cases tied to this owner.
            lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
        }


        @Override
        public Lifecycle getLifecycle() {
            return lifecycleRegistry;
        }
    }
}
