package ru.valvaria.a2fa.qr;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * CameraX back end: shows the preview in a PreviewView and hands each frame of an ImageAnalysis,
 * through QrCodeAnalysis, to the listener.
 */
public class QrCameraX extends QrCamera
{
    private final QrCameraListener m_listener;
    private final AppCompatActivity m_activity;
    private final PreviewView m_previewView;
    private final CameraSelector m_selector;

    private ProcessCameraProvider m_provider = null;
    private ExecutorService m_analysisExecutor = null;
    private boolean m_preview = false;

    public QrCameraX(QrCameraListener listener, AppCompatActivity activity, PreviewView previewView, boolean back)
    {
        m_listener = listener;
        m_activity = activity;
        m_previewView = previewView;
        m_selector = back ? CameraSelector.DEFAULT_BACK_CAMERA : CameraSelector.DEFAULT_FRONT_CAMERA;
        m_camInfo.facing = back ? 0 : 1;
    }

    public void open() throws NoCameraError
    {
        close();

        ProcessCameraProvider provider;
        try
        {
            provider = ProcessCameraProvider.getInstance(m_activity).get();
            if (!provider.hasCamera(m_selector))
            {
                throw new NoCameraError();
            }
        }
        catch (NoCameraError e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw (NoCameraError) new NoCameraError().initCause(e);
        }

        m_provider = provider;
        m_analysisExecutor = Executors.newSingleThreadExecutor();

        if (m_activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
        {
            startPreview();
        }
    }

    public void close()
    {
        if (m_provider == null)
        {
            return;
        }

        stopPreview();
        m_provider = null;
        m_analysisExecutor.shutdown();
        m_analysisExecutor = null;
    }

    public void startPreview()
    {
        if ((m_provider == null) || m_preview)
        {
            return;
        }

        m_preview = true;

        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(m_previewView.getSurfaceProvider());

        ImageAnalysis analysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();
        QrCodeAnalysis analyzer = new QrCodeAnalysis((data, camInfo) ->
                ContextCompat.getMainExecutor(m_activity).execute(() -> {
                    if (m_preview)
                    {
                        m_listener.onCameraFrame(data, camInfo);
                    }
                }));
        analysis.setAnalyzer(m_analysisExecutor, analyzer);

        m_provider.bindToLifecycle(m_activity, m_selector, preview, analysis);

        m_listener.onCameraStartPreview();
    }

    public void stopPreview()
    {
        if ((m_provider == null) || (! m_preview))
        {
            return;
        }

        m_preview = false;
        m_provider.unbindAll();

        m_listener.onCameraStopPreview();
    }
}
