/*
 * Serves as a CameraX image analyzer that feeds QR decoding with YUV frames. Each frame's format
 * is checked first; non-YUV frames are logged and closed. Size, format and rotation are written
 * into one shared CamInfo. The pixels are converted to NV21 when the backing media Image is
 * available, and otherwise only plane 0 is copied. The listener receives the bytes and the
 * CamInfo, and the frame is closed after it returns. The same CamInfo object is mutated for every
 * frame, so a listener that keeps it sees the later values.
 */
package ru.valvaria.a2fa.qr;

import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.camera.core.ExperimentalGetImage;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.ArrayList;

@OptIn(markerClass = ExperimentalGetImage.class)
public class QrCodeAnalysis implements ImageAnalysis.Analyzer {
    AnalyzerListener listener;
    QrCamera.CamInfo camInfo = new QrCamera.CamInfo();
    /**
     * YUV_422_888 exists only from M on, so it is accepted only there.
     */
    private final ArrayList<Integer> yuvFormats = new ArrayList<>();

    public QrCodeAnalysis(AnalyzerListener listener)
    {
        // facing is fixed at 0 for every frame; this analyzer never reads the lens direction.
        camInfo.facing = 0;
        this.listener = listener;
        yuvFormats.add(ImageFormat.YUV_420_888);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            yuvFormats.add(ImageFormat.YUV_422_888);
        }
    }

    @ExperimentalGetImage
    public void analyze(@NonNull ImageProxy image) {
        camInfo.previewFormat = image.getFormat();

        if (!yuvFormats.contains(camInfo.previewFormat))
        {
            Log.e("QRCodeAnalyzer", "Expected YUV, now = " + image.getFormat());
            // CameraX delivers no further frames until each ImageProxy is closed, so rejected
            // frames must be closed too.
            image.close();
            return;
        }
        camInfo.width = image.getWidth();
        camInfo.height = image.getHeight();
        camInfo.orientation = image.getImageInfo().getRotationDegrees();
        byte[] data;
        Image mediaImage = image.getImage();
        if (mediaImage != null) {
            data =  YUV_420_888toNV21(mediaImage);
        } else {
            // This fallback copies only the luminance plane; it carries no chroma.
            data = ByteBufferToBytes(image.getPlanes()[0].getBuffer());
        }
        listener.onCodeDetected(data, camInfo);

        image.close();
    }

    /**
     * Copies the whole buffer from its start, whatever the current position; rewind resets the
     * position so earlier reads don't shorten the copy.
     */
    private byte[] ByteBufferToBytes(ByteBuffer imageBuffer)
    {
        imageBuffer.rewind();
        byte[] data = new byte[imageBuffer.remaining()];
        imageBuffer.get(data);

        return data;
    }

    /**
     * Produces NV21: a full Y plane followed by interleaved V,U samples at quarter resolution. For
     * 640x480, ySize is 307200 and uvSize is 76800, giving 460800 bytes.
     */
    private static byte[] YUV_420_888toNV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int ySize = width*height;
        int uvSize = width*height/4;
        byte[] nv21 = new byte[ySize + uvSize*2];
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
        int rowStride = image.getPlanes()[0].getRowStride();
        int pos = 0;
        if (rowStride == width) { // likely
            yBuffer.get(nv21, 0, ySize);
            pos += ySize;
        }
        else {
            // Row padding is skipped by copying width bytes from each row start. Starting at
            // -rowStride makes the first increment land on 0; with width 640 and rowStride 704,
            // the rows come from offsets 0, 704, 1408 and so on.
            long yBufferPos = -rowStride;
            while (pos<ySize) {
                yBufferPos+=rowStride;
                yBuffer.position((int) yBufferPos);
                yBuffer.get(nv21, pos, width);
                pos+=width;
            }
        }
        // The V plane's strides are used to address the U plane as well.
        rowStride = image.getPlanes()[2].getRowStride();
        int pixelStride = image.getPlanes()[2].getPixelStride();
        if(pixelStride == 2 && rowStride == width && uBuffer.get(0) == vBuffer.get(1)){
            // maybe V an U planes overlap as per NV21, which means vBuffer[1] is alias of uBuffer[0]
            byte savePixel = vBuffer.get(1);
            byte xorMask = (byte) 0xFF;
            try {
                // Writing the inverted byte through vBuffer and reading it back through uBuffer
                // shows whether the two planes share memory. A plane that rejects writes throws
                // ReadOnlyBufferException, which is caught below.
                vBuffer.put(1, (byte)(savePixel ^ xorMask));
                if (uBuffer.get(0) == (byte)(savePixel ^ xorMask)) {
                    vBuffer.put(1, savePixel);
                    vBuffer.position(0);
                    uBuffer.position(0);
                    // With V0 U0 V1 U1 … in shared memory, uBuffer begins at U0. Copying V's first
                    // byte and then the whole U buffer yields the NV21 order in two bulk reads.
                    vBuffer.get(nv21, ySize, 1);
                    uBuffer.get(nv21, ySize + 1, uBuffer.remaining());

                    return nv21; // shortcut
                }
                // Restores the byte when the planes do not overlap, so the camera buffer is left
                // unchanged.
                vBuffer.put(1, savePixel);
            }
            catch(ReadOnlyBufferException ex){
                // read-only planes were not changed: fall back to the per-pixel copy below
            }
        }
        // Reads V then U at the same offset for each 2x2 block, continuing after the Y data. With
        // pixelStride 2 and rowStride 640, row 2 and col 3 read offset 3*2+2*640 = 1286.
        for (int row = 0; row < height/2; row++) {
            for (int col = 0; col < width/2; col++) {
                int vuPos = col*pixelStride + row*rowStride;
                nv21[pos++] = vBuffer.get(vuPos);
                nv21[pos++] = uBuffer.get(vuPos);
            }
        }
        return nv21;
    }

    /**
     * onCodeDetected runs for every accepted YUV frame, whether or not the frame contains a code.
     */
    public interface AnalyzerListener {
        void onCodeDetected(byte[] codeData, QrCamera.CamInfo camInfo);

    }
}
