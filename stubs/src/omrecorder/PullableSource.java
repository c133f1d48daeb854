// Stand-in for OmRecorder's omrecorder.PullableSource: the android.media.AudioRecord that PCM is pulled from.
package omrecorder;

import android.media.AudioRecord;

public interface PullableSource {
    AudioRecordConfig config();

    /** Bytes to read at a time: the AudioRecord's minimum buffer size. */
    int pullSizeInBytes();

    /** Creates the AudioRecord and starts it recording. */
    AudioRecord preparedToBePulled();

    /** Stops and releases what preparedToBePulled made. */
    void release();

    class Default implements PullableSource {
        private final AudioRecordConfig config;
        private final int pullSizeInBytes;
        private AudioRecord audioRecord;

        public Default(AudioRecordConfig config) {
            this.config = config;
            int minimum = AudioRecord.getMinBufferSize(
                    config.frequency(), config.channelPositionMask(), config.audioEncoding());
            if (minimum <= 0) {
                throw new IllegalArgumentException("Unsupported audio configuration (AudioRecord error " + minimum + ").");
            }
            this.pullSizeInBytes = minimum;
        }

        @Override
        public AudioRecordConfig config() {
            return config;
        }

        @Override
        public int pullSizeInBytes() {
            return pullSizeInBytes;
        }

        @Override
        public synchronized AudioRecord preparedToBePulled() {
            AudioRecord record = new AudioRecord(config.audioSource(), config.frequency(),
                    config.channelPositionMask(), config.audioEncoding(), pullSizeInBytes);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                throw new IllegalStateException("The AudioRecord could not be initialised.");
            }
            audioRecord = record;
            record.startRecording();
            return record;
        }

        @Override
        public synchronized void release() {
            if (audioRecord != null) {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                audioRecord.release();
                audioRecord = null;
            }
        }
    }

    /** Attaches the platform noise suppressor to the recording when the device has one; otherwise passes through. */
    class NoiseSuppressor implements PullableSource {
        private final PullableSource source;
        private android.media.audiofx.NoiseSuppressor effect;

        public NoiseSuppressor(PullableSource source) {
            this.source = source;
        }

        @Override
        public AudioRecordConfig config() {
            return source.config();
        }

        @Override
        public int pullSizeInBytes() {
            return source.pullSizeInBytes();
        }

        @Override
        public synchronized AudioRecord preparedToBePulled() {
            AudioRecord record = source.preparedToBePulled();
            if (android.media.audiofx.NoiseSuppressor.isAvailable()) {
                effect = android.media.audiofx.NoiseSuppressor.create(record.getAudioSessionId());
                if (effect != null) {
                    effect.setEnabled(true);
                }
            }
            return record;
        }

        @Override
        public synchronized void release() {
            if (effect != null) {
                effect.release();
                effect = null;
            }
            source.release();
        }
    }
}
