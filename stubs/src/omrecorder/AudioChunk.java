// Stand-in for OmRecorder's omrecorder.AudioChunk: one read of 16-bit little-endian PCM.
package omrecorder;

public final class AudioChunk {
    private final byte[] bytes;

    AudioChunk(byte[] bytes) {
        this.bytes = bytes;
    }
}
