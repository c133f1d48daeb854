// Stand-in for OmRecorder's omrecorder.AudioRecordConfig: how to open the android.media.AudioRecord.
package omrecorder;

import android.media.AudioFormat;

public interface AudioRecordConfig {
    int audioSource();

    int audioEncoding();

    int channelPositionMask();

    int frequency();

    /** Channels in the channel mask (CHANNEL_IN_MONO: 1, CHANNEL_IN_STEREO: 2). */
    int channels();

    /** Always 16: this replacement records 16-bit PCM only. */
    int bitsPerSample();

    class Default implements AudioRecordConfig {
        private final int audioSource;
        private final int audioEncoding;
        private final int channelPositionMask;
        private final int frequency;

        public Default(int audioSource, int audioEncoding, int channelPositionMask, int frequency) {
            // OmRecorder's own Default also accepts AudioFormat.ENCODING_PCM_8BIT, but this stub
            // rejects every encoding except 16-bit PCM with IllegalArgumentException.
            if (audioEncoding != AudioFormat.ENCODING_PCM_16BIT) {
                throw new IllegalArgumentException("Only AudioFormat.ENCODING_PCM_16BIT is supported.");
            }
            this.audioSource = audioSource;
            this.audioEncoding = audioEncoding;
            this.channelPositionMask = channelPositionMask;
            this.frequency = frequency;
        }

        @Override
        public int audioSource() {
            return audioSource;
        }

        @Override
        public int audioEncoding() {
            return audioEncoding;
        }

        @Override
        public int channelPositionMask() {
            return channelPositionMask;
        }

        @Override
        public int frequency() {
            return frequency;
        }

        @Override
        public int channels() {
            return Math.max(1, Integer.bitCount(channelPositionMask));
        }

        @Override
        public int bitsPerSample() {
            return 16;
        }
    }
}
