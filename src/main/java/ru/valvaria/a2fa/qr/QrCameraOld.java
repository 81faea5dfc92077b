/*
 * Drives the legacy android.hardware.Camera for QR scanning. The constructor registers a
 * HolderCallback on the preview surface. open() releases any previous camera, opens index 0 (back)
 * or 1 (front), enables continuous focus when supported and records size, format, orientation and
 * facing in m_camInfo. Surface events and open() can arrive in either order, and both paths end in
 * cameraOpened, which binds the surface and starts the camera preview. m_preview tracks whether
 * frames are being delivered; while it is set, each preview frame goes through onPreviewFrame to
 * the listener with m_camInfo.
 */
package ru.valvaria.a2fa.qr;

import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import ru.valvaria.a2fa.App;

@SuppressWarnings ("deprecation")
public class QrCameraOld
    extends QrCamera
    implements Camera.PreviewCallback
{
    private final QrCameraListener m_listener;
    private final AppCompatActivity m_activity;
    private final int m_cameraID;

    private Camera m_camera = null;
    private boolean m_preview = false;
    private final HolderCallback m_holderCallback;

    public QrCameraOld(QrCameraListener listener, SurfaceHolder holder, AppCompatActivity activity, boolean back)
    {
        m_listener = listener;
        m_activity = activity;
        m_cameraID = back ? 0 : 1;

        // This surface type is needed for camera preview on very old API levels; later platforms
        // ignore it.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        m_holderCallback = new HolderCallback();
        holder.addCallback(m_holderCallback);
    }

    public void open() throws NoCameraError
    {
        // Releasing first lets open be called repeatedly; Camera.open would fail while this object
        // still held the camera.
        close();

        // A requested front camera on a one-camera device passes this check, and Camera.open(1)
        // then throws. The catch below releases the camera and rethrows that exception.
        if ((Camera.getNumberOfCameras() == 0))
        {
            throw new NoCameraError();
        }
        try
        {
            m_camera = Camera.open(m_cameraID);
            Camera.Parameters params = m_camera.getParameters();

            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                m_camera.setParameters(params);
            }

            // The camera's default preview size is kept, and the listener learns it from these
            // fields.
            m_camInfo.width = params.getPreviewSize().width;
            m_camInfo.height = params.getPreviewSize().height;
            m_camInfo.previewFormat = params.getPreviewFormat();

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(m_cameraID, cameraInfo);

            m_camInfo.orientation = cameraInfo.orientation;
            m_camInfo.facing = cameraInfo.facing;
        }
        catch (Exception e)
        {
            if (m_camera != null)
            {
                m_camera.release();
                m_camera = null;
            }
            throw e;
        }

        // Binds the surface now if it already exists; otherwise surfaceCreated does it later.
        m_holderCallback.cameraOpened();

        // When the activity is not resumed, the preview stays off until the caller invokes
        // startPreview.
        if (m_activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
        {
            startPreview();
        }
    }

    public void close()
    {
        if (m_camera == null)
        {
            return;
        }

        stopPreview();
        m_camera.release();
        m_camera = null;
    }

    // Registers the frame callback and, once the surface is attached, restarts the camera's preview
    // that stopPreview() halted. HolderCallback.cameraOpened() starts it first, and m_preview stops
    // repeated calls from notifying the listener twice.
    public void startPreview()
    {
        if ((m_camera == null) || m_preview)
        {
            return;
        }

        m_preview = true;
        m_camera.setPreviewCallback(this);
        // Without a surface the camera preview can't run; cameraOpened starts it once
        // surfaceCreated delivers one.
        if (m_holderCallback.m_holder != null)
        {
            m_camera.startPreview();
        }

        m_listener.onCameraStartPreview();
    }

    // Clears the frame callback after stopping, so no frames reach the listener once
    // onCameraStopPreview has fired. The guard ensures that call happens once per start.
    public void stopPreview()
    {
        if ((m_camera == null) || (! m_preview))
        {
            return;
        }

        m_preview = false;
        m_camera.stopPreview();
        m_camera.setPreviewCallback(null);

        m_listener.onCameraStopPreview();
    }

    // data is laid out as m_camInfo.previewFormat describes, in m_camInfo.width by height pixels.
    public void onPreviewFrame(byte[] data, Camera c)
    {
        m_listener.onCameraFrame(data, m_camInfo);
    }

    // Tracks the preview surface. m_changed becomes true only after surfaceChanged, so the display
    // orientation is computed only once the surface has dimensions.
    class HolderCallback implements SurfaceHolder.Callback
    {
        private SurfaceHolder m_holder = null;
        private boolean m_changed = false;

        public void surfaceCreated(@NonNull SurfaceHolder holder)
        {
            m_holder = holder;
            m_changed = false;

            // The camera is not open yet; the holder is kept for open() to bind later through
            // cameraOpened.
            if (m_camera == null)
            {
                return;
            }

            cameraOpened();
        }

        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height)
        {
            m_holder = holder;
            m_changed = true;

            if (m_camera == null)
            {
                return;
            }
            // The preview is halted here; cameraOpened then reapplies orientation and surface and
            // restarts it.
            m_camera.stopPreview();

            cameraOpened();
        }

        public void surfaceDestroyed(SurfaceHolder holder)
        {
            m_holder = null;
            m_changed = false;
        }

        /**
         * Returns early until a surface exists. Otherwise it binds the surface and registers the
         * frame callback only when resumed, then starts the camera preview. Failures are shown as
         * a toast instead of being thrown.
         */
        void cameraOpened()
        {
            if (m_holder == null)
            {
                return;
            }
            if (m_changed)
            {
                setCameraDisplayOrientation();
            }
            try
            {
                m_camera.setPreviewDisplay(m_holder);
                if (m_activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                {
                    m_camera.setPreviewCallback(QrCameraOld.this);
                }
                m_camera.startPreview();
            }
            catch (Exception e)
            {
                String error = e.getMessage();

                Toast.makeText(App.instance(), error, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Turns display rotation into the preview's display orientation. Back camera with
         * orientation 90 at rotation 0: (360-0)+90 = 450, and 450 % 360 = 90. Front camera with
         * orientation 270 at rotation 90: 360-90-270+360 = 360, which is 0 after the modulo. An
         * unknown facing leaves result at 0.
         */
        void setCameraDisplayOrientation()
        {
            int rotation = m_activity.getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            switch (rotation)
            {
                case Surface.ROTATION_0: degrees = 0; break;
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }

            int result = 0;

            if (m_camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
            {
                result = (360 - degrees) + m_camInfo.orientation;
            }
            if (m_camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                // The extra 360 keeps the sum non-negative: even 270 degrees with orientation 270
                // gives 180.
                result = (360 - degrees - m_camInfo.orientation + 360);
            }
            result %= 360;
            m_camera.setDisplayOrientation(result);
        }
    }
}
