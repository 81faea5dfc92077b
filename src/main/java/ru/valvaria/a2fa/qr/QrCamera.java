/*
 * Defines the abstract camera source for QR scanning. Implementations provide
 * open/close/startPreview/stopPreview, and open throws NoCameraError when no camera exists. Frames
 * reach a QrCameraListener together with a CamInfo that describes the frame size, pixel format,
 * sensor orientation and facing.
 */
package ru.valvaria.a2fa.qr;

public abstract class QrCamera
{
    public static class NoCameraError extends Exception
    {
    }

    public static class CamInfo
    {
        int width;
        int height;
        int previewFormat;
        int orientation;
        int facing;
    }

    CamInfo m_camInfo = new CamInfo();

    public interface QrCameraListener
    {
        void onCameraStartPreview();
        void onCameraStopPreview();
        void onCameraFrame(byte[] data, CamInfo camInfo);
    }

    public abstract void open() throws NoCameraError;
    public abstract void close();
    public abstract void startPreview();
    public abstract void stopPreview();
}
