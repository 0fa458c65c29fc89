/*
 * Movement method for TextViews that contain ClickableSpans. On a finger lift, the listener gets
 * the first chance: findSpan maps the touch point to a text offset and takes a span covering it,
 * and a span the listener claims ends the event there. Everything else, including every down event
 * and all taps when no listener is set, follows LinkMovementMethod's usual path.
 */
package com.meldevo.lekinbufaktnew.ui;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * LinkMovementMethod that first offers a tapped link to a SpanClickListener. When the listener
 * handles the span the link is not opened; otherwise it opens as usual.
 */
public class SpanClickMovementMethod extends LinkMovementMethod {
    /**
     * There is one instance for the process, so the listener set on it applies to every TextView
     * using it, and setting a new one replaces the old for all of them.
     */
    private static SpanClickMovementMethod instance;

    private SpanClickListener spanClickListener;

    /**
     * Returns the shared instance. The declared type matches LinkMovementMethod.getInstance, so
     * callers cast it.
     */
    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new SpanClickMovementMethod();
        }
        return instance;
    }

    public void setSpanClickListener(SpanClickListener spanClickListener) {
        this.spanClickListener = spanClickListener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only ACTION_UP is checked, so ACTION_DOWN still reaches super, which selects the link
        // under the finger; removing the selection on a handled tap clears that highlight.
        if (event.getAction() == MotionEvent.ACTION_UP && spanClickListener != null) {
            ClickableSpan span = findSpan(widget, buffer, event);
            if (span != null && spanClickListener.onSpanClick(span)) {
                Selection.removeSelection(buffer);
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * Finds the clickable span under the touch point the same way LinkMovementMethod does.
     */
    private ClickableSpan findSpan(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (layout == null) {
            return null;
        }
        // Converts view coordinates to layout coordinates: a tap at x 120 with 16 px of left
        // padding and no scroll lands at layout x 104.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

        int line = layout.getLineForVertical(y);
        // A tap past a line's last character maps to the nearest offset, so a span at the line's
        // end can still be found.
        int offset = layout.getOffsetForHorizontal(line, x);

        // A zero-length range returns the spans touching the offset; when several overlap, the
        // first in the returned array wins.
        ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }

    public interface SpanClickListener {
        boolean onSpanClick(ClickableSpan span);
    }
}
