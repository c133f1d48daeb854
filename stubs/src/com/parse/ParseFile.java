// Stand-in for the Parse Android SDK's com.parse.ParseFile: "uploads" into the app's files dir, a file:// URL.
package com.parse;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Saving writes the bytes to getFilesDir()/parse-files/RANDOM_NAME under the context given to Parse.initialize.
 * After the save, getName() is that stored name (as a Parse server renames files) and getUrl() its file:// URI.
 */
public class ParseFile {
    private static final int PROGRESS_STEPS = 10;

    private final String name;
    private final byte[] data;
    private String savedName;
    private String url;

    public ParseFile(String name, byte[] data) {
        this.name = name == null || name.isEmpty() ? "file" : name;
        this.data = data == null ? new byte[0] : data;
    }

    public synchronized String getName() {
        return savedName != null ? savedName : name;
    }

    /** The saved file's file:// URI, or null before the save. */
    public synchronized String getUrl() {
        return url;
    }

    /**
     * Writes the file on the calling thread before returning, where the Parse SDK uploads in the
     * background; only the callbacks are posted.
     */
    public void saveInBackground(SaveCallback saveCallback, ProgressCallback progressCallback) {
        ParseException error = null;
        synchronized (this) {
            if (url == null) {
                try {
                    store(progressCallback);
                } catch (IOException e) {
                    error = new ParseException(ParseException.OTHER_CAUSE, "Could not save the file: " + e.getMessage());
                }
            }
        }
        if (saveCallback != null) {
            final ParseException finalError = error;
            ParseServer.post(() -> saveCallback.done(finalError));
        }
    }

    private void store(ProgressCallback progressCallback) throws IOException {
        Context context = Parse.getApplicationContext();
        if (context == null) {
            throw new IllegalStateException(
                    "You must call Parse.initialize(Context) before using the Parse library.");
        }
        File dir = new File(context.getFilesDir(), "parse-files");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create " + dir);
        }
        String stored = UUID.randomUUID().toString().replace("-", "") + "_" + name.replaceAll("[/\\\\]", "_");
        File file = new File(dir, stored);
        reportProgress(progressCallback, 0);
        int lastPercent = 0;
        try (OutputStream out = new FileOutputStream(file)) {
            int step = Math.max(1, (data.length + PROGRESS_STEPS - 1) / PROGRESS_STEPS);
            for (int offset = 0; offset < data.length; offset += step) {
                int length = Math.min(step, data.length - offset);
                out.write(data, offset, length);
                int percent = (int) ((offset + length) * 100L / data.length);
                if (percent > lastPercent) {
                    lastPercent = percent;
                    reportProgress(progressCallback, percent);
                }
            }
        }
        if (lastPercent < 100) {
            reportProgress(progressCallback, 100);
        }
        savedName = stored;
        url = Uri.fromFile(file).toString();
    }

    private static void reportProgress(ProgressCallback progressCallback, int percent) {
        if (progressCallback != null) {
            final Integer value = percent;
            ParseServer.post(() -> progressCallback.done(value));
        }
    }
}
