/*
 * Builds and prepares a MediaRecorder that records video from a surface. The profile comes from
 * one of two sources, an EncoderProfiles or a CamcorderProfile. Callers chain withAudio and
 * withOrientation before build, and build reads those fields together with the RecordOptions.
 * Frame rate and bit rates from RecordOptions override the profile's values only when they are
 * positive. Every recorder comes from the RecorderFactory, so a different factory can be passed in
 * to supply the instance.
 */
package media.capture;

import android.media.CamcorderProfile;
import android.media.EncoderProfiles;
import android.media.EncoderProfiles.AudioProfile;
import android.media.EncoderProfiles.VideoProfile;
import android.media.MediaRecorder;

import java.io.IOException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import compat.CompatUtils;

public class MediaRecorderFactory {
    /**
     * The constructor used decides which of these two profiles is set; the other is always null.
     */
    public final CamcorderProfile camcorderProfile;
    public final EncoderProfiles encoderProfiles;
    @NonNull
    public final RecordOptions options;
    public final RecorderFactory recorderFactory;
    /**
     * Passed unchanged to setOrientationHint. It stays 0 if withOrientation is never called.
     */
    public int orientationHint;
    /**
     * False by default, so no audio source, encoder or audio settings are applied unless
     * withAudio(true) is called.
     */
    public boolean recordAudio;

    public MediaRecorderFactory(@NonNull CamcorderProfile camcorderProfile, @NonNull RecordOptions options) {
        this(camcorderProfile, new RecorderFactory(), options);
    }

    public MediaRecorderFactory(@NonNull EncoderProfiles encoderProfiles, @NonNull RecordOptions options) {
        this(encoderProfiles, new RecorderFactory(), options);
    }

    public MediaRecorderFactory(
            @NonNull CamcorderProfile camcorderProfile,
            RecorderFactory recorderFactory,
            @NonNull RecordOptions options
    ) {
        this.camcorderProfile = camcorderProfile;
        this.encoderProfiles = null;
        this.recorderFactory = recorderFactory;
        this.options = options;
    }

    public MediaRecorderFactory(
            @NonNull EncoderProfiles encoderProfiles,
            RecorderFactory recorderFactory,
            @NonNull RecordOptions options
    ) {
        this.encoderProfiles = encoderProfiles;
        this.camcorderProfile = null;
        this.recorderFactory = recorderFactory;
        this.options = options;
    }

    @NonNull
    public MediaRecorderFactory withAudio(boolean recordAudio) {
        this.recordAudio = recordAudio;
        return this;
    }

    @NonNull
    public MediaRecorderFactory withOrientation(int orientation) {
        this.orientationHint = orientation;
        return this;
    }

    @NonNull
    public MediaRecorder build() throws IOException, NullPointerException, IndexOutOfBoundsException {
        // Created outside the try block, so a failure in create leaves nothing to release.
        MediaRecorder recorder = recorderFactory.create();
        try {
            // Sources are set before setOutputFormat, and the format before encoders, rates and
            // size, following MediaRecorder's required call order.
            if (recordAudio) {
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

            // The EncoderProfiles path runs only when CompatUtils reports support and an
            // EncoderProfiles was supplied. Otherwise the CamcorderProfile branch is tried.
            if (CompatUtils.supportsEncoderProfiles() && encoderProfiles != null) {

                recorder.setOutputFormat(encoderProfiles.getRecommendedFileFormat());

                // Only the first video profile is used. An empty list throws
                // IndexOutOfBoundsException, which build declares.
                VideoProfile videoProfile = encoderProfiles.getVideoProfiles().get(0);

                // Audio
                if (recordAudio) {
                    // Audio profiles are read only when audio is recorded, and again only the
                    // first entry is used.
                    AudioProfile audioProfile = encoderProfiles.getAudioProfiles().get(0);
                    recorder.setAudioEncoder(audioProfile.getCodec());
                    // A null, 0 or negative audioBitRate falls back to the profile's bitrate. For
                    // example, 128000 is applied as given, while -1 is ignored.
                    if (options.audioBitRate != null && options.audioBitRate > 0) {
                        recorder.setAudioEncodingBitRate(options.audioBitRate);
                    } else {
                        recorder.setAudioEncodingBitRate(audioProfile.getBitrate());
                    }
                    recorder.setAudioSamplingRate(audioProfile.getSampleRate());
                }

                // Video
                recorder.setVideoEncoder(videoProfile.getCodec());
                if (options.videoBitRate != null && options.videoBitRate > 0) {
                    recorder.setVideoEncodingBitRate(options.videoBitRate);
                } else {
                    recorder.setVideoEncodingBitRate(videoProfile.getBitrate());
                }
                // For example, frameRate 60 is used as is, while null or 0 takes the frame rate
                // from the video profile.
                if (options.frameRate != null && options.frameRate > 0) {
                    recorder.setVideoFrameRate(options.frameRate);
                } else {
                    recorder.setVideoFrameRate(videoProfile.getFrameRate());
                }
                recorder.setVideoSize(videoProfile.getWidth(), videoProfile.getHeight());
            } else if (camcorderProfile != null) {
                // Mirrors the EncoderProfiles branch step by step, reading the public
                // CamcorderProfile fields instead of getters.
                recorder.setOutputFormat(camcorderProfile.fileFormat);

                // Audio
                if (recordAudio) {
                    recorder.setAudioEncoder(camcorderProfile.audioCodec);
                    if (options.audioBitRate != null && options.audioBitRate > 0) {
                        recorder.setAudioEncodingBitRate(options.audioBitRate);
                    } else {
                        recorder.setAudioEncodingBitRate(camcorderProfile.audioBitRate);
                    }
                    recorder.setAudioSamplingRate(camcorderProfile.audioSampleRate);
                }

                // Video
                recorder.setVideoEncoder(camcorderProfile.videoCodec);
                if (options.videoBitRate != null && options.videoBitRate > 0) {
                    recorder.setVideoEncodingBitRate(options.videoBitRate);
                } else {
                    recorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate);
                }
                if (options.frameRate != null && options.frameRate > 0) {
                    recorder.setVideoFrameRate(options.frameRate);
                } else {
                    recorder.setVideoFrameRate(camcorderProfile.videoFrameRate);
                }
                recorder.setVideoSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
            }

            // The output path and orientation are applied on both profile paths, after encoding
            // setup and before prepare.
            recorder.setOutputFile(options.outputPath);
            recorder.setOrientationHint(orientationHint);

            // After prepare succeeds, the caller owns the returned recorder and is responsible for
            // releasing it.
            recorder.prepare();
            return recorder;
        } catch (IOException | RuntimeException e) {
            // A recorder that fails to be set up is released before the failure is passed on.
            recorder.release();
            // The same exception is rethrown, so callers see the original cause after cleanup.
            throw e;
        }
    }

    /**
     * Creates a plain MediaRecorder. A subclass can be given to the constructors that take a
     * RecorderFactory to supply a different instance.
     */
    public static class RecorderFactory {
        public MediaRecorder create() {
            return new MediaRecorder();
        }
    }

    /**
     * Holds per-recording settings that cannot change after construction. A null or non-positive
     * number means the profile's own value is used.
     */
    public static class RecordOptions {
        @Nullable
        public final Integer frameRate;
        @Nullable
        public final Integer videoBitRate;
        @Nullable
        public final Integer audioBitRate;
        @NonNull
        public final String outputPath;

        public RecordOptions(@NonNull String outputPath) {
            // Leaves all three overrides null, so every rate comes from the profile.
            this(outputPath, null, null, null);
        }

        public RecordOptions(
                @NonNull String outputPath,
                @Nullable Integer frameRate,
                @Nullable Integer videoBitRate,
                @Nullable Integer audioBitRate
        ) {
            this.outputPath = outputPath;
            this.frameRate = frameRate;
            this.videoBitRate = videoBitRate;
            this.audioBitRate = audioBitRate;
        }
    }
}
