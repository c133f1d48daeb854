// Stand-in for OmRecorder's omrecorder.AudioChunk: one read of 16-bit little-endian PCM.
package omrecorder;

public final class AudioChunk {
    private final byte[] bytes;

    AudioChunk(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    /** The largest absolute sample value in the chunk (0..32768). */
    public int maxAmplitude() {
        int max = 0;
        for (int i = 0; i + 1 < bytes.length; i += 2) {
            int sample = (short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8));
            max = Math.max(max, Math.abs(sample));
        }
        return max;
    }
}
