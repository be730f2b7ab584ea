/*
 * Converts three image planes, in Y, U, V order, into one NV21 array: Y followed by interleaved V
 * and U. toNv21 first asks isNv21Layout whether the U and V buffers already view one interleaved
 * VU block. If they do, it bulk-copies; otherwise copyPlane copies each plane sample by sample
 * with the right output step.
 */
package media.capture;

import android.media.Image.Plane;

import java.nio.ByteBuffer;

import androidx.annotation.NonNull;

public class YuvConverter {

    public static boolean isNv21Layout(@NonNull Plane[] planes, int width, int height) {
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();

        int originPos = vBuffer.position();
        int originLimit = uBuffer.limit();

        // V advanced one byte must equal U with its last byte dropped, which holds when both views
        // share one interleaved block. For a 4x4 image the overlap must be (4*4*2)/4-2 = 6 bytes.
        // The U limit and V position are changed only for the comparison and restored below.
        int expectedSize = (width * height * 2) / 4 - 2;
        vBuffer.position(originPos + 1);
        uBuffer.limit(originLimit - 1);
        boolean isValid = vBuffer.remaining() == expectedSize;
        isValid = isValid && vBuffer.compareTo(uBuffer) == 0;
        // restore original position
        vBuffer.position(originPos);
        uBuffer.limit(originLimit);
        return isValid;
    }

    public static void copyPlane(
            @NonNull Plane plane,
            int width,
            int height,
            byte[] output,
            int outputOffset,
            int outputStep
    ) throws IllegalStateException {
        ByteBuffer buffer = plane.getBuffer();
        buffer.rewind();
        // Rows are counted with ceiling division because the last row may lack its stride padding.
        // For example, limit 1916 with stride 640 gives (1916+639)/640 = 3 rows.
        int numRow = (buffer.limit() + plane.getRowStride() - 1) / plane.getRowStride();
        if (numRow == 0) {
            return;
        }
        // divisionFactor will be 1 for Y pixels and 2 for C pixels
        int divisionFactor = height / numRow;

        // For example, height 480 over 240 rows gives factor 2, so a width of 640 copies 320
        // samples per row.
        int colLen = width / divisionFactor;
        int rowOffset = 0;
        for (int row = 0; row < numRow; row++) {
            int colOffset = rowOffset;
            for (int col = 0; col < colLen; col++) {
                // The absolute get reads at the pixel-stride offset without moving the buffer
                // position. outputStep 2 places chroma on every other byte, so U and V interleave.
                output[outputOffset] = buffer.get(colOffset);
                outputOffset += outputStep;
                colOffset += plane.getPixelStride();
            }
            rowOffset += plane.getRowStride();
        }
    }

    @NonNull
    public ByteBuffer toNv21(@NonNull Plane[] planes, int width, int height) {
        // [pixel size] + [pixel size / 4 * 2] -> [4 Y][0]
        //                                        [4 Y][0]
        //                                        [4 Y][2 U 2 V]
        //                                        [4 Y][2 U 2 V]
        byte[] nv21 = new byte[(width * height) + (width * height / 4 * 2)];
        boolean isNv21Layout = isNv21Layout(planes, width, height);
        if (isNv21Layout) {
            ByteBuffer yBuffer = planes[0].getBuffer();
            yBuffer.get(nv21, 0, width * height);

            ByteBuffer uBuffer = planes[1].getBuffer();
            ByteBuffer vBuffer = planes[2].getBuffer();
            // VU arrangement
            vBuffer.get(nv21, width * height, 1);
            // UV or VU arrangement
            uBuffer.get(nv21, width * height + 1, width * height * 2 / 4 - 1);
        } else {
            // Y
            copyPlane(planes[0], width, height, nv21, 0, 1);
            // U
            copyPlane(planes[1], width, height, nv21, width * height + 1, 2);
            // V
            copyPlane(planes[2], width, height, nv21, width * height, 2);
        }
        // The array is wrapped rather than copied, so the buffer and the array share the same
        // bytes.
        return ByteBuffer.wrap(nv21);
    }
}
