/*
 * Runs a QR scan on CameraX. open checks that a lens of the wanted facing exists, starts a thread
 * for frame analysis and asks for the camera provider without waiting for it. startPreview and
 * stopPreview bind and unbind a preview plus an analysis use case, and QrCodeAnalysis passes the
 * analysed frames to the listener. Because m_preview and a nullable m_provider are kept apart, the
 * calls may come in any order: a preview asked for before the provider is ready is bound by the
 * provider's callback. open calls close first, so it can be called again.
 */
package ru.valvaria.a2fa.qr;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * CameraX back end: shows the preview in a PreviewView and hands each frame of an ImageAnalysis,
 * through QrCodeAnalysis, to the listener. CameraX comes up asynchronously, so the use cases are
 * bound once its provider is ready.
 */
public class QrCameraX extends QrCamera
{
    private final QrCameraListener m_listener;
    private final AppCompatActivity m_activity;
    private final PreviewView m_previewView;
    private final boolean m_back;

    /**
     * Non-null exactly while the camera is open. The start, stop and close methods use it as the
     * open flag, and the provider callback compares against it to drop the result of an earlier
     * open.
     */
    private ListenableFuture<ProcessCameraProvider> m_providerFuture = null;
    private ProcessCameraProvider m_provider = null;
    /**
     * A single thread, so frames are analysed one at a time off the main thread; created in open
     * and shut down in close.
     */
    private ExecutorService m_analysisExecutor = null;
    private ImageAnalysis m_analysis = null;
    /**
     * Whether a preview is wanted. It stays true while the provider is loading, so the callback
     * can still bind.
     */
    private boolean m_preview = false;

    public QrCameraX(QrCameraListener listener, AppCompatActivity activity, PreviewView previewView, boolean back)
    {
        m_listener = listener;
        m_activity = activity;
        m_previewView = previewView;
        m_back = back;
        // Kept for the base class: 0 for the back lens, 1 for the front.
        m_camInfo.facing = back ? 0 : 1;
    }

    public void open() throws NoCameraError
    {
        // Ends any earlier session first, so calling open twice leaves one executor and one
        // pending provider request.
        close();

        if (!hasCamera())
        {
            throw new NoCameraError();
        }

        m_analysisExecutor = Executors.newSingleThreadExecutor();
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(m_activity);
        m_providerFuture = future;
        // Runs on the main thread. If close or a newer open has replaced m_providerFuture in the
        // meantime, this result belongs to a finished session and is ignored.
        future.addListener(() -> {
            if (m_providerFuture != future)
            {
                return;
            }
            try
            {
                m_provider = future.get();
            }
            catch (Exception e)
            {
                // If the provider fails, m_provider stays null, so later startPreview calls only
                // set the flag and bind nothing.
                return;
            }
            if (m_preview)
            {
                bind();
            }
        }, ContextCompat.getMainExecutor(m_activity));

        // Starts at once only if the activity is already resumed; otherwise the caller has to call
        // startPreview itself.
        if (m_activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
        {
            startPreview();
        }
    }

    private boolean hasCamera()
    {
        // Checked through CameraManager, which answers at once, while the CameraX provider may
        // still be loading.
        int facing = m_back ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
        try
        {
            CameraManager manager = (CameraManager) m_activity.getSystemService(Context.CAMERA_SERVICE);
            for (String id : manager.getCameraIdList())
            {
                Integer lensFacing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == facing)
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            // Any failure of the camera service counts as no camera, so open throws NoCameraError.
            return false;
        }
        return false;
    }

    public void close()
    {
        // Nothing to undo if the camera was never opened or is already closed.
        if (m_providerFuture == null)
        {
            return;
        }

        // Must run before m_providerFuture is cleared, because stopPreview returns early once it
        // is null.
        stopPreview();
        m_providerFuture = null;
        m_provider = null;
        m_analysisExecutor.shutdown();
        m_analysisExecutor = null;
    }

    public void startPreview()
    {
        // Ignored before open and while a preview is already running, so repeated calls bind only
        // once.
        if ((m_providerFuture == null) || m_preview)
        {
            return;
        }

        m_preview = true;
        if (m_provider != null)
        {
            bind();
        }

        // Reported even when binding still waits for the provider.
        m_listener.onCameraStartPreview();
    }

    private void bind()
    {
        Preview preview = new Preview.Builder().build();
        preview.setSurfaceProvider(m_previewView.getSurfaceProvider());

        // Keeps only the newest frame, so a slow decode drops frames instead of queueing them.
        m_analysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();
        m_analysis.setAnalyzer(m_analysisExecutor, new QrCodeAnalysis(m_listener::onCameraFrame));

        CameraSelector selector = m_back ? CameraSelector.DEFAULT_BACK_CAMERA : CameraSelector.DEFAULT_FRONT_CAMERA;
        // Binding to the activity lets CameraX start and stop the camera with the activity's
        // lifecycle. bind is only reached with m_provider set.
        m_provider.bindToLifecycle(m_activity, selector, preview, m_analysis);
    }

    public void stopPreview()
    {
        if ((m_providerFuture == null) || (! m_preview))
        {
            return;
        }

        m_preview = false;
        if (m_provider != null)
        {
            // Unbinds every use case bound through the provider, the preview and the analysis
            // alike.
            m_provider.unbindAll();
        }
        m_analysis = null;

        m_listener.onCameraStopPreview();
    }
}
