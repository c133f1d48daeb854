// Stand-in for OmRecorder's omrecorder.Recorder: starts and stops a recording.
package omrecorder;

import java.io.IOException;

public interface Recorder {
    /** Starts recording on a background thread. */
    void startRecording();

    /** Stops the recording thread and finishes the file; throws if recording failed. Later calls do nothing. */
    void stopRecording() throws IOException;
}
