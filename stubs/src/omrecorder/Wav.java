// Stand-in for OmRecorder's omrecorder.Wav: records into a WAV file, header written when recording stops.
package omrecorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class Wav implements Recorder {
    private static final int HEADER_SIZE = 44;

    private final PullTransport pullTransport;
    private final File file;
    private OutputStream outputStream;
    private Thread thread;
    private volatile Throwable failure;
    private boolean stopped;

    Wav(PullTransport pullTransport, File file) {
        this.pullTransport = pullTransport;
        this.file = file;
    }

    @Override
    public synchronized void startRecording() {
        if (thread != null) {
            throw new IllegalStateException("This recorder has already started.");
        }
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            outputStream.write(new byte[HEADER_SIZE]);
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
        final OutputStream out = outputStream;
        thread = new Thread(() -> {
            try {
                pullTransport.start(out);
            } catch (Throwable t) {
                failure = t;
            }
        }, "OmRecorder");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized void stopRecording() throws IOException {
        if (thread == null || stopped) {
            return;
        }
        stopped = true;
        pullTransport.stop();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        outputStream.close();
        writeHeader();
        if (failure != null) {
            throw new IOException("Recording failed: " + failure, failure);
        }
    }

    private void writeHeader() throws IOException {
        AudioRecordConfig config = pullTransport.pullableSource().config();
        int channels = config.channels();
        int sampleRate = config.frequency();
        int bitsPerSample = config.bitsPerSample();
        try (RandomAccessFile wav = new RandomAccessFile(file, "rw")) {
            long dataSize = Math.max(0, wav.length() - HEADER_SIZE);
            ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII));
            header.putInt((int) (36 + dataSize));
            header.put("WAVE".getBytes(StandardCharsets.US_ASCII));
            header.put("fmt ".getBytes(StandardCharsets.US_ASCII));
            header.putInt(16);
            header.putShort((short) 1);
            header.putShort((short) channels);
            header.putInt(sampleRate);
            header.putInt(sampleRate * channels * bitsPerSample / 8);
            header.putShort((short) (channels * bitsPerSample / 8));
            header.putShort((short) bitsPerSample);
            header.put("data".getBytes(StandardCharsets.US_ASCII));
            header.putInt((int) dataSize);
            wav.seek(0);
            wav.write(header.array());
        }
    }
}
