/*
 * Scans camera frames for a QR code and reports either a decoded result or a short-lived detection
 * state. The camera reports to this class through the QrCamera listener: onCameraFrame puts a
 * frame into a single slot, and a pool thread started by open() takes it, crops it to the region
 * set by the four fractions, decodes it with ZXing and passes the text to the TextProcessor. A
 * value result goes to resultData and stops scanning. A DetectionState goes, on the UI thread, to
 * detectionStateData, and a timer that runs while the preview is shown clears it after about three
 * seconds. Call open() before frames can be taken, and close() to stop.
 */
package ru.valvaria.a2fa.qr;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.MutableLiveData;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ru.valvaria.a2fa.App;

public class QrDetector<TResult> implements QrCamera.QrCameraListener {

    /**
     * Turns decoded QR text into a Result; an exception thrown here is handled like a failed
     * decode.
     */
    @FunctionalInterface
    public interface TextProcessor<TResult> {
        Result<TResult> processQrText(String qrText);
    }

    /**
     * Holds either a value or a detection state, with the other left null; a value ends scanning,
     * a state is only shown.
     */
    public static class Result<TResult> {
        public final TResult res;
        public final DetectionState detectionState;

        public Result(TResult res) {
            this.res = res;
            this.detectionState = null;
        }

        public Result(DetectionState detectionState) {
            this.res = null;
            this.detectionState = detectionState;
        }
    }

    public enum DetectionState {
        UNSUPPORTED_FORMAT,
        ILLEGAL_ARG,
        ERROR
    }

    /**
     * Receives the first value result, posted from the analysis thread.
     */
    public final MutableLiveData<TResult> resultData = new MutableLiveData<>();
    /**
     * Set and cleared on the UI thread; null means no state is shown.
     */
    public final MutableLiveData<DetectionState> detectionStateData = new MutableLiveData<>();


    private final AppCompatActivity m_activity;
    private final TextProcessor<TResult> m_textProcessor;
    /**
     * The four fractions give the crop window as parts of the frame; the short constructor passes
     * 0, 1, 0, 1, which covers the whole frame.
     */
    private final float topKoeff;
    private final float heightKoeff;
    private final float leftKoeff;
    private final float widthKoeff;

    private final QrCamera m_camera;
    private final QRCodeReader m_qrCodeReader;
    private final Map<DecodeHintType, Object> m_decodeHints = new HashMap<>();
    /**
     * Gates frame intake, the analysis loop and the UI callbacks; it is cleared by close() and by
     * the first value result.
     */
    private boolean m_working = false;
    private volatile int m_session = 0;
    /**
     * Single-frame slot: while it is filled, incoming frames are dropped, so at most one frame
     * waits or is being analysed.
     */
    private ImageData m_imageData = null;
    private DetectionState m_detectionState = null;
    /**
     * Elapsed-realtime time at which the current state was first shown, or -1 when none is shown.
     */
    private long m_detectionStateTime = -1;
    private Timer m_timerDetectionState = null;

    public QrDetector(View view, AppCompatActivity activity, TextProcessor<TResult> textProcessor) {
        this(view, true, activity, textProcessor, 0f, 1f, 0f, 1f);
    }

    /**
     * The view must be a PreviewView on API 21 and later and a SurfaceView below that, or the cast
     * fails with a ClassCastException.
     */
    @SuppressWarnings("WeakerAccess")
    public QrDetector(View cameraView, boolean useNewCamera, AppCompatActivity activity, TextProcessor<TResult> textProcessor,
                      float topKoeff, float heightKoeff, float leftKoeff, float widthKoeff) {
        m_activity = activity;
        m_textProcessor = textProcessor;
        this.topKoeff = topKoeff;
        this.heightKoeff = heightKoeff;
        this.leftKoeff = leftKoeff;
        this.widthKoeff = widthKoeff;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cameraView.setVisibility(View.VISIBLE);
            m_camera = new QrCameraX(this, activity, (PreviewView)cameraView, useNewCamera);
        } else {
            cameraView.setVisibility(View.VISIBLE);
            m_camera = new QrCameraOld(this, ((SurfaceView)cameraView).getHolder(), activity, useNewCamera);
        }
        m_qrCodeReader = new QRCodeReader();
    }

    public void open() throws QrCamera.NoCameraError {
        // Closing first lets open() be called again without a second camera session or a second
        // loop scanning together.
        close();
        m_camera.open();
        // Drops any frame left from an earlier session so it is not analysed under the new one.
        m_imageData = null;
        m_working = true;
        // A loop of an earlier open() that is still asleep ends when it sees a newer session.
        final int session = ++m_session;

        App.instance().threadPool().execute(() -> analyzeQrThread(session));
    }

    public void close() {
        m_working = false;
        m_camera.close();
    }

    public void startPreview() {
        m_camera.startPreview();
    }

    public void stopPreview() {
        m_camera.stopPreview();
    }

    /**
     * Runs on the UI thread once a second while the preview is on, for example: a state shown at
     * 10,000 ms stays at the 12,500 ms tick (diff 2,500) and is cleared at the 13,500 ms tick
     * (diff 3,500).
     */
    private void detectionStateTimer() {
        if (!m_working) return;
        if (m_detectionStateTime == -1) return;
        if (m_detectionState == null) return;
        long currentTime = SystemClock.elapsedRealtime();
        long diff = currentTime - m_detectionStateTime;
        if (diff < 3000) return;
        m_detectionState = null;
        detectionStateData.setValue(null);
    }

    /**
     * Polls the slot every 10 ms while it is empty; the slot stays filled during analysis and the
     * 20 ms pause, so the camera cannot replace it meanwhile.
     */
    private void analyzeQrThread(int session) {
        while (m_working && session == m_session) {
            ImageData localImageData;
            synchronized (this) {
                localImageData = m_imageData;
            }
            if (localImageData == null) {
                try {
                    //noinspection BusyWait
                    Thread.sleep(10);
                } catch (Exception ignored) {
                }
                continue;
            }
            analyzeQr(localImageData);
            try {
                //noinspection BusyWait
                Thread.sleep(20);
            } catch (Exception ignored) {
            }
            // Emptying the slot lets onCameraFrame accept the next frame.
            m_imageData = null;
        }
    }

    private void analyzeQr(ImageData imageData) {
        int w, h, left, top;
        // For 0 and 180 degrees the fractions map directly onto frame width and height; for 90 and
        // 270 the axes swap. For example, a 640x480 frame at 90 degrees with top 0.25, height 0.5,
        // left 0 and width 1 gives w 320, h 480, left 160, top 0.
        if (imageData.camInfo.orientation == 0 || imageData.camInfo.orientation == 180) {
            w = (int) (imageData.camInfo.width * widthKoeff);
            h = (int) (imageData.camInfo.height * heightKoeff);
            left = (int) (imageData.camInfo.width * leftKoeff);
            top = 0;
        } else {
            w = (int) (imageData.camInfo.width * heightKoeff);
            h = (int) (imageData.camInfo.height * widthKoeff);
            left = 0;
            top = (int) (imageData.camInfo.height * leftKoeff);
        }
        // At 180 and 270 degrees the offset is measured from the far edge, so the window mirrors
        // the one used at 0 and 90.
        if (imageData.camInfo.orientation == 0) {
            top = (int) (imageData.camInfo.height * topKoeff);
        } else if (imageData.camInfo.orientation == 180) {
            top = (int) (imageData.camInfo.height * (1.0f - heightKoeff - topKoeff));
        } else if (imageData.camInfo.orientation == 90) {
            left = (int) (imageData.camInfo.width * topKoeff);
        } else {
            left = (int) (imageData.camInfo.width * (1.0f - heightKoeff - topKoeff));
        }
        // ZXing rejects a window that reaches past the frame with an IllegalArgumentException,
        // which the catch below handles like any other failure.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                imageData.bytes, imageData.camInfo.width, imageData.camInfo.height,
                left, top,
                w, h, false);
        HybridBinarizer binarizer = new HybridBinarizer(source);
        BinaryBitmap bitmap = new BinaryBitmap(binarizer);
        try {
            // Frames with no QR code make decode throw, so the catch below runs for most frames.
            String text = m_qrCodeReader.decode(bitmap, m_decodeHints).getText();
            if (text != null) {
                Result<TResult> userText;
                try {
                    Log.d("SupLog", "QR code decoded");
                    userText = m_textProcessor.processQrText(text);
                } catch (Exception e) {
                    setAnalyzeQrResult(null, e);
                    return;
                }
                setAnalyzeQrResult(userText, null);
            }
        } catch (Exception e) {
            setAnalyzeQrResult(null, e);
        }
    }

    /**
     * Called on the analysis thread; the UI lambdas check m_working again because close() or a
     * value result may come first.
     */
    private void setAnalyzeQrResult(Result<TResult> result, Exception e) {
        // setDetectionState ignores null, so a failure leaves any state already shown in place
        // until the timer clears it.
        if (e != null) {
            m_activity.runOnUiThread(() -> {
                if (!m_working) return;
                setDetectionState(null);
            });
            return;
        }
        if (result == null) return;
        // postValue is used because this runs off the main thread; clearing m_working first ends
        // the loop after this frame.
        if (result.res != null) {
            m_working = false;
            resultData.postValue(result.res);
        } else if (result.detectionState != null) {
            m_activity.runOnUiThread(() -> {
                if (!m_working) return;
                setDetectionState(result.detectionState);
            });
        }
    }

    /**
     * A repeat of the shown state does not restart the timer, so it still ends about three seconds
     * after it first appeared.
     */
    private void setDetectionState(DetectionState detectionState) {
        if (detectionState != m_detectionState && detectionState != null) {
            m_detectionStateTime = SystemClock.elapsedRealtime();
            m_detectionState = detectionState;
            detectionStateData.setValue(detectionState);
        }
    }

    /**
     * The first tick comes after one second and then one every second; each tick moves to the UI
     * thread because LiveData setValue needs the main thread.
     */
    @Override
    public void onCameraStartPreview() {
        m_timerDetectionState = new Timer();
        m_timerDetectionState.schedule(new TimerTask() {
            @Override
            public void run() {
                m_activity.runOnUiThread(QrDetector.this::detectionStateTimer);
            }
        }, 1000, 1000);
    }

    /**
     * Stops the timer and clears any shown state so that none remains once the preview stops.
     */
    @Override
    public void onCameraStopPreview() {
        if (m_timerDetectionState != null) {
            m_timerDetectionState.cancel();
            m_timerDetectionState = null;
        }
        if (m_detectionState != null) {
            m_detectionStateTime = -1;
            m_detectionState = null;
            detectionStateData.setValue(null);
        }
    }

    /**
     * Frames are dropped while scanning is off or while the slot still holds a frame; the array is
     * stored as given, not copied.
     */
    @Override
    public void onCameraFrame(byte[] frameData, QrCamera.CamInfo camInfo) {
        synchronized (this) {
            if (!m_working) return;
            if (m_imageData != null) return;
        }
        m_imageData = new ImageData(frameData, camInfo);
    }

    private static class ImageData {
        final byte[] bytes;
        final QrCamera.CamInfo camInfo;
        private ImageData(byte[] bytes, QrCamera.CamInfo camInfo) {
            this.bytes = bytes;
            this.camInfo = camInfo;
        }
    }

}
