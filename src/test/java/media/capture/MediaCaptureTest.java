/*
 * Tests YuvConverter.toNv21 with planes built in memory, and tests MediaRecorderFactory with
 * profiles that Robolectric can construct, reading the prepared recorder's settings back through
 * ShadowMediaRecorder. The converter gets the same 4x2 image twice, once with chroma planes that
 * share one interleaved buffer and once with separate planes. Both must give the same NV21 bytes:
 * the eight luma bytes followed by V,U pairs. The factory tests show that a RecordOptions holding
 * only a path takes every rate from the profile, while its extra values override frame rate and
 * bit rates.
 */
package media.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.CamcorderProfile;
import android.media.EncoderProfiles;
import android.media.Image.Plane;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MediaCaptureTest {
    /**
     * Luma for a 4x2 image, one byte per pixel in rows of four.
     */
    private static final byte[] Y = {1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Expected NV21 output: the luma, then the single chroma row as V,U pairs, 20,10 and 21,11.
     */
    private static final byte[] NV21 = {1, 2, 3, 4, 5, 6, 7, 8, 20, 10, 21, 11};

    /**
     * Image.Plane's three abstract getters are overridden to return the fixed strides and buffer.
     */
    static Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    /**
     * Copies the bytes between the buffer's position and limit, advancing its position.
     */
    static byte[] bytes(ByteBuffer buffer) {
        byte[] out = new byte[buffer.remaining()];
        buffer.get(out);
        return out;
    }

    @Test
    public void toNv21FromInterleavedAndSeparatePlanes() {
        // One VU buffer is viewed two ways. Plane 1 (U) is a 3-byte slice from offset 1,
        // [10,21,11], and plane 2 (V) is a 3-byte slice from offset 0, [20,10,21]. With pixel
        // stride 2, U reads 10,11 and V reads 20,21.
        byte[] vu = {20, 10, 21, 11};
        Plane[] shared = {plane(ByteBuffer.wrap(Y), 4, 1),
                plane(ByteBuffer.wrap(vu, 1, 3).slice(), 4, 2), plane(ByteBuffer.wrap(vu, 0, 3).slice(), 4, 2)};
        assertArrayEquals(NV21, bytes(new YuvConverter().toNv21(shared, 4, 2)));

        // Separate planes with pixel stride 1 and row stride 2 hold U {10,11} and V {20,21}
        // directly, and must produce the same bytes as the interleaved case.
        Plane[] separate = {plane(ByteBuffer.wrap(Y), 4, 1),
                plane(ByteBuffer.wrap(new byte[] {10, 11}), 2, 1), plane(ByteBuffer.wrap(new byte[] {20, 21}), 2, 1)};
        assertArrayEquals(NV21, bytes(new YuvConverter().toNv21(separate, 4, 2)));
    }

    @Test
    public void buildsFromCamcorderProfile() throws Exception {
        // Arguments in order: duration 10, quality 1, MPEG-4 output, H.264 at 2000 bps and 30 fps,
        // 640x480, then AAC at 128 bps, 44100 Hz and 2 channels.
        CamcorderProfile profile = ShadowCamcorderProfile.createProfile(
                10, 1, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000, 30,
                640, 480, MediaRecorder.AudioEncoder.AAC, 128, 44100, 2);
        // Path-only options keep every profile value. withAudio(true) brings in the audio
        // settings; the second recorder, built without it, does not get 44100 Hz.
        MediaRecorder plain = new MediaRecorderFactory(profile, new MediaRecorderFactory.RecordOptions("/tmp/a.mp4"))
                .withAudio(true).build();
        ShadowMediaRecorder recorder = shadowOf(plain);
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, recorder.getState());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertEquals(2000, recorder.getVideoEncodingBitRate());
        assertEquals(30, recorder.getVideoFrameRate());
        assertEquals(128, recorder.getAudioEncodingBitRate());
        assertEquals(44100, recorder.getAudioSamplingRate());
        assertEquals(640, recorder.getVideoWidth());
        assertEquals("/tmp/a.mp4", recorder.getOutputPath());

        // A frame rate of 24 and a video bit rate of 900 replace the profile's 30 and 2000.
        ShadowMediaRecorder overridden = shadowOf(new MediaRecorderFactory(profile,
                new MediaRecorderFactory.RecordOptions("/tmp/b.mp4", 24, 900, 0)).withOrientation(90).build());
        assertEquals(24, overridden.getVideoFrameRate());
        assertEquals(900, overridden.getVideoEncodingBitRate());
        assertNotEquals(44100, overridden.getAudioSamplingRate());
    }

    @Test
    public void buildsFromEncoderProfiles() throws Exception {
        // EncoderProfiles and its nested profiles are built through reflection. The video profile
        // is HEVC, 1280x720, 60 fps and 5000 bps, with a last value of 0.
        EncoderProfiles.VideoProfile video = ReflectionHelpers.callConstructor(EncoderProfiles.VideoProfile.class,
                ClassParameter.from(int.class, MediaRecorder.VideoEncoder.HEVC), ClassParameter.from(int.class, 1280),
                ClassParameter.from(int.class, 720), ClassParameter.from(int.class, 60),
                ClassParameter.from(int.class, 5000), ClassParameter.from(int.class, 0));
        // The audio profile is AAC, 2 channels, 48000 Hz and 96 bps, with a last value of 0.
        EncoderProfiles.AudioProfile audio = ReflectionHelpers.callConstructor(EncoderProfiles.AudioProfile.class,
                ClassParameter.from(int.class, MediaRecorder.AudioEncoder.AAC), ClassParameter.from(int.class, 2),
                ClassParameter.from(int.class, 48000), ClassParameter.from(int.class, 96), ClassParameter.from(int.class, 0));
        // Duration 10 and WebM output, with one video profile and one audio profile.
        EncoderProfiles profiles = ReflectionHelpers.callConstructor(EncoderProfiles.class,
                ClassParameter.from(int.class, 10), ClassParameter.from(int.class, MediaRecorder.OutputFormat.WEBM),
                ClassParameter.from(EncoderProfiles.VideoProfile[].class, new EncoderProfiles.VideoProfile[] {video}),
                ClassParameter.from(EncoderProfiles.AudioProfile[].class, new EncoderProfiles.AudioProfile[] {audio}));

        ShadowMediaRecorder recorder = shadowOf(new MediaRecorderFactory(profiles,
                new MediaRecorderFactory.RecordOptions("/tmp/c.webm")).withAudio(true).build());
        // Format, codec, size and rates all come from the single video and audio entries.
        assertEquals(MediaRecorder.OutputFormat.WEBM, recorder.getOutputFormat());
        assertEquals(MediaRecorder.VideoEncoder.HEVC, recorder.getVideoEncoder());
        assertEquals(5000, recorder.getVideoEncodingBitRate());
        assertEquals(60, recorder.getVideoFrameRate());
        assertEquals(720, recorder.getVideoHeight());
        assertEquals(96, recorder.getAudioEncodingBitRate());
        assertEquals(48000, recorder.getAudioSamplingRate());

        // All three overrides apply here, including 64 for the audio bit rate, because audio is
        // on.
        ShadowMediaRecorder overridden = shadowOf(new MediaRecorderFactory(profiles,
                new MediaRecorderFactory.RecordOptions("/tmp/d.webm", 25, 700, 64)).withAudio(true).build());
        assertEquals(25, overridden.getVideoFrameRate());
        assertEquals(700, overridden.getVideoEncodingBitRate());
        assertEquals(64, overridden.getAudioEncodingBitRate());
    }
}
