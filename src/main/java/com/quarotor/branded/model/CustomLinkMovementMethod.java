/*
 * A LinkMovementMethod that catches a finger lift over a URLSpan and sends its URL through
 * Utility.deepLink, using the MainActivity it was created with. All other touches fall through to
 * the default handling.
 */
package com.quarotor.branded.model;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.quarotor.branded.activity.MainActivity;
import com.quarotor.branded.helper.Utility;

/**
 * Opens a tapped link of a TextView through the app's deep links.
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {
    private final Context context;

    private CustomLinkMovementMethod(Context context) {
        this.context = context;
    }

    /**
     * Returns a new object on each call, because each one holds its own context. The context must
     * be a MainActivity, since onTouchEvent casts it.
     */
    public static MovementMethod getInstance(Context context) {
        return new CustomLinkMovementMethod(context);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Layout layout = widget.getLayout();
            // Turns the touch point into text-layout coordinates by removing padding and adding
            // scroll, then finds the character offset under the finger.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);

            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                // Only the first span at that offset is used, and returning true consumes the
                // event.
                Utility.deepLink(links[0].getURL(), "", (MainActivity) context, null);
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
