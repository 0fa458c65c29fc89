/*
 * CoordinatorLayout behavior that measures and places its child itself instead of using the
 * default pass. setPaddings may come before or after the first layout: the values are stored, and
 * the child remembered from the last measure or layout pass is asked to lay out again.
 */
package com.meldevo.lekinbufaktnew.ui.material;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * Keeps the image between the bars: the child fills the parent's width and the height left after
 * the top and bottom paddings.
 */
public class ContentBehavior extends CoordinatorLayout.Behavior<View> {
    private int topPadding;
    private int bottomPadding;
    private View child;

    public ContentBehavior() {
        super();
    }

    public ContentBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores the top and bottom paddings and lays the child out again with them.
     */
    public void setPaddings(int top, int bottom) {
        topPadding = top;
        bottomPadding = bottom;
        if (child != null) {
            child.requestLayout();
        }
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        this.child = child;
        int width = View.MeasureSpec.getSize(parentWidthMeasureSpec);
        // Height is the parent's height minus both paddings, floored at 0: 1920 - 200 - 300 gives
        // 1420, and paddings larger than the parent give 0. widthUsed and heightUsed are not
        // subtracted.
        int height = Math.max(0, View.MeasureSpec.getSize(parentHeightMeasureSpec) - topPadding - bottomPadding);
        child.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Returning true tells CoordinatorLayout the child is already measured, so its own
        // measuring is skipped.
        return true;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        this.child = child;
        // bottom never rises above top: a parent 1000 tall with top 200 and bottom 900 gives
        // max(200, 100) = 200, a child of zero height.
        int bottom = Math.max(topPadding, parent.getHeight() - bottomPadding);
        child.layout(0, topPadding, parent.getWidth(), bottom);
        // Returning true here likewise replaces CoordinatorLayout's own placement of the child.
        return true;
    }
}
