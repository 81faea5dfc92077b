package ru.valvaria.a2fa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.util.Size;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.ImageReaderProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the camera device, which Robolectric lacks: the cameras are declared through
 * Robolectric's CameraManager shadow (so CameraX's camera2 back end comes up and binds), and
 * frames reach the app's ImageAnalysis as the camera's image reader would hand them over: a
 * 640x480 YUV_420_888 frame whose Y plane shows a QR code drawn by ZXing's encoder.
 */
public final class CameraStandIn {
    static final int WIDTH = 640;
    static final int HEIGHT = 480;

    private CameraStandIn() {}

    public static void addCamera(String id, int lensFacing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {0});
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        Size small = new Size(320, 240);
        Size frame = new Size(WIDTH, HEIGHT);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, small).addOutputSize(ImageFormat.YUV_420_888, small)
                .addOutputSize(ImageFormat.PRIVATE, frame).addOutputSize(ImageFormat.YUV_420_888, frame).build());
        CameraManager manager = (CameraManager) App.instance().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, characteristics);
    }

    /** The ImageAnalysis that QrScanActivity's camera has bound, once CameraX is up. */
    public static ImageAnalysis boundAnalysis(QrScanActivity activity) {
        Object detector = ReflectionHelpers.getField(activity, "m_detector");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(detector, "m_camera"), "m_analysis");
    }

    /** Shows the camera a QR code of the text: one frame through the analysis' image reader listener. */
    public static void showQr(QrScanActivity activity, String text) throws Exception {
        showQr(activity, text, false);
    }

    /**
     * As above; with interleaved, the frame also comes as a media Image whose chroma planes are views of one read-only
     * V,U buffer (pixel stride 2), as many cameras hand it over.
     */
    public static void showQr(QrScanActivity activity, String text, boolean interleaved) throws Exception {
        showQr(activity, text, interleaved, 40);
    }

    /**
     * Keeps the camera on a QR code of the text until the scan screen finishes, frame after frame, each drawn 2 px
     * lower as a held camera moves: ZXing misses a few codes in one still frame, as it would in a real one.
     */
    public static void pointAt(QrScanActivity activity, String text) throws Exception {
        for (int frame = 0; !activity.isFinishing(); frame++) {
            if (frame == 10) {
                throw new AssertionError("QR code not read in 10 frames");
            }
            java.util.concurrent.atomic.AtomicBoolean closed = showQr(activity, text, false, 40 + 2 * frame);
            Robo.waitFor("frame read", () -> closed.get() && detectorFree(activity));
        }
    }

    /** Hands the frame over with the code's top at the row given; the flag turns true once the app has closed it. */
    private static java.util.concurrent.atomic.AtomicBoolean showQr(QrScanActivity activity, String text, boolean interleaved, int top)
            throws Exception {
        Robo.waitFor("CameraX bound", () -> boundAnalysis(activity) != null);
        ImageAnalysis analysis = boundAnalysis(activity);
        // the detector takes a frame only once it has read the one before
        Robo.waitFor("detector ready", () -> detectorFree(activity));
        byte[] y = luminance(text, top);
        java.util.concurrent.atomic.AtomicBoolean closed = new java.util.concurrent.atomic.AtomicBoolean();
        byte[] chroma = new byte[WIDTH * HEIGHT / 4];
        java.util.Arrays.fill(chroma, (byte) 128);
        ImageProxy.PlaneProxy[] planes = {plane(y, WIDTH), plane(chroma, WIDTH / 2), plane(chroma.clone(), WIDTH / 2)};
        Image media = interleaved ? interleavedImage(y) : null;
        ImageProxy image = (ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(), new Class<?>[] {ImageProxy.class},
                (p, m, args) -> {
                    switch (m.getName()) {
                        case "getFormat": return ImageFormat.YUV_420_888;
                        case "getWidth": return WIDTH;
                        case "getHeight": return HEIGHT;
                        case "getPlanes": return planes;
                        case "getImage": return media;
                        case "getCropRect": return new Rect(0, 0, WIDTH, HEIGHT);
                        case "getImageInfo": return androidx.camera.core.ImmutableImageInfo.create(
                                androidx.camera.core.impl.TagBundle.emptyBundle(), System.nanoTime(), 0, new android.graphics.Matrix(), 0);
                        case "close": closed.set(true); return null;
                        default: return null;
                    }
                });
        ImageReaderProxy reader = (ImageReaderProxy) Proxy.newProxyInstance(ImageReaderProxy.class.getClassLoader(),
                new Class<?>[] {ImageReaderProxy.class}, (p, m, args) -> {
                    switch (m.getName()) {
                        case "acquireLatestImage":
                        case "acquireNextImage": return image;
                        case "getWidth": return WIDTH;
                        case "getHeight": return HEIGHT;
                        case "getImageFormat": return ImageFormat.YUV_420_888;
                        case "getMaxImages": return 4;
                        default: return null;
                    }
                });
        ImageReaderProxy.OnImageAvailableListener listener = ReflectionHelpers.getField(analysis, "mImageAnalysisAbstractAnalyzer");
        listener.onImageAvailable(reader);
        return closed;
    }

    /** A 640x480 luminance frame, white, with a 160..180 px QR code of the text whose top is at the row given. */
    static byte[] luminance(String text, int top) throws Exception {
        int size = Math.min(180, HEIGHT - 20 - top);
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        byte[] y = new byte[WIDTH * HEIGHT];
        java.util.Arrays.fill(y, (byte) 255);
        for (int row = 0; row < size; row++) {
            for (int col = 0; col < size; col++) {
                if (qr.get(col, row)) {
                    y[(top + row) * WIDTH + 230 + col] = 0;
                }
            }
        }
        return y;
    }

    /**
     * Hands one frame to the scan screen's detector as a camera hands it over (QrCamera's listener), the sensor turned
     * by the degrees given, and waits until the detector has read it.
     */
    public static void showFrame(QrScanActivity activity, String text, int top, int orientation) throws Exception {
        Object detector = ReflectionHelpers.getField(activity, "m_detector");
        ru.valvaria.a2fa.qr.QrCamera.CamInfo info = new ru.valvaria.a2fa.qr.QrCamera.CamInfo();
        ReflectionHelpers.setField(info, "width", WIDTH);
        ReflectionHelpers.setField(info, "height", HEIGHT);
        ReflectionHelpers.setField(info, "previewFormat", ImageFormat.NV21);
        ReflectionHelpers.setField(info, "orientation", orientation);
        ((ru.valvaria.a2fa.qr.QrCamera.QrCameraListener) detector).onCameraFrame(luminance(text, top), info);
        Robo.waitFor("frame read", () -> detectorFree(activity));
    }

    /** Whether the detector's one-frame slot is empty: the frame before has been read. */
    private static boolean detectorFree(QrScanActivity activity) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "m_detector"), "m_imageData") == null;
    }

    private static Image interleavedImage(byte[] y) {
        byte[] vu = new byte[WIDTH * HEIGHT / 2];
        java.util.Arrays.fill(vu, (byte) 128);
        Image.Plane[] planes = {mediaPlane(ByteBuffer.wrap(y), WIDTH, 1),
                mediaPlane(ByteBuffer.wrap(vu, 1, vu.length - 1).slice().asReadOnlyBuffer(), WIDTH, 2),
                mediaPlane(ByteBuffer.wrap(vu, 0, vu.length - 1).slice().asReadOnlyBuffer(), WIDTH, 2)};
        return new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return WIDTH; }
            @Override public int getHeight() { return HEIGHT; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Image.Plane[] getPlanes() { return planes; }
            @Override public void close() {}
        };
    }

    private static Image.Plane mediaPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    private static ImageProxy.PlaneProxy plane(byte[] data, int rowStride) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        return (ImageProxy.PlaneProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(), new Class<?>[] {ImageProxy.PlaneProxy.class},
                (p, m, args) -> {
                    switch (m.getName()) {
                        case "getRowStride": return rowStride;
                        case "getPixelStride": return 1;
                        case "getBuffer": return buffer;
                        default: return null;
                    }
                });
    }
}
