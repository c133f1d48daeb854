// Stand-in for AndroidX MediaRouter (androidx.mediarouter.app): a plain view with no media routes; the Cast stand-in has no cast device.
package androidx.mediarouter.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Clicking does nothing here; the AndroidX button opens a route chooser dialog.
 */
public class MediaRouteButton extends View {
    public MediaRouteButton(Context context) {
        super(context);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
