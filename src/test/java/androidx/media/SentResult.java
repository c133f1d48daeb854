package androidx.media;

/**
 * A browse result that keeps what the service sends (Result's constructor is package-private).
 */
public class SentResult<T> extends MediaBrowserServiceCompat.Result<T> {
    /**
     * Stays null until the service sends a result; the tests wait for it to become non-null.
     */
    public T sent;

    public SentResult() {
        super("test");
    }

    @Override
    void onResultSent(T result) {
        sent = result;
    }
}
