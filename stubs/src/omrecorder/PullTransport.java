// Stand-in for OmRecorder's omrecorder.PullTransport: pulls PCM from a source into a stream.
package omrecorder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public interface PullTransport {
    /** Pulls from the source into the stream on the calling thread until stop(); releases the source at the end. */
    void start(OutputStream outputStream) throws IOException;

    /** Makes start() return after its current read. A stopped transport does not start again. */
    void stop();

    PullableSource pullableSource();

    interface OnAudioChunkPulledListener {
        void onAudioChunkPulled(AudioChunk audioChunk);
    }

    /**
     * Writes each read to the stream and hands it to the listener, on the pulling thread. It never gets ahead of
     * real time: where reads return at once (as Robolectric's AudioRecord does), it waits out the audio's length.
     */
    class Default implements PullTransport {
        private static final long PAUSE_MILLIS = 10;

        private final PullableSource pullableSource;
        private final OnAudioChunkPulledListener listener;
        private volatile boolean stopped;

        public Default(PullableSource pullableSource, OnAudioChunkPulledListener listener) {
            this.pullableSource = pullableSource;
            this.listener = listener;
        }

        @Override
        public PullableSource pullableSource() {
            return pullableSource;
        }

        @Override
        public void stop() {
            stopped = true;
        }

        @Override
        public void start(OutputStream outputStream) throws IOException {
            try {
                if (stopped) {
                    return;
                }
                android.media.AudioRecord record = pullableSource.preparedToBePulled();
                AudioRecordConfig config = pullableSource.config();
                long bytesPerSecond = (long) config.frequency() * config.channels() * config.bitsPerSample() / 8;
                byte[] buffer = new byte[pullableSource.pullSizeInBytes()];
                long startNanos = System.nanoTime();
                long pulled = 0;
                while (!stopped) {
                    int read = record.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        throw new IOException("AudioRecord.read failed with " + read + ".");
                    }
                    if (read > 0) {
                        outputStream.write(buffer, 0, read);
                        pulled += read;
                        if (listener != null) {
                            listener.onAudioChunkPulled(new AudioChunk(Arrays.copyOf(buffer, read)));
                        }
                    }
                    long aheadMillis = pulled * 1000 / bytesPerSecond - (System.nanoTime() - startNanos) / 1000000;
                    if (read == 0) {
                        aheadMillis = Math.max(aheadMillis, PAUSE_MILLIS);
                    }
                    while (aheadMillis > 0 && !stopped) {
                        long pause = Math.min(aheadMillis, PAUSE_MILLIS);
                        try {
                            Thread.sleep(pause);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                        aheadMillis -= pause;
                    }
                }
            } finally {
                pullableSource.release();
            }
        }
    }
}
