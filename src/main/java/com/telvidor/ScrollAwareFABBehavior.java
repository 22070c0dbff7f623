/*
 * Links a floating action button to CoordinatorLayout nested scrolling so that vertical scroll
 * movement shows or hides it.
 */
package com.telvidor;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Reacts only to vertical nested scrolls. Scrolling down shows the button and scrolling up hides
 * it.
 */
public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {
    public ScrollAwareFABBehavior() {
        super();
    }

    /**
     * This two-argument form is the constructor used when the behavior is named in a layout
     * attribute.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // Returning false for any other axis means this behavior receives no onNestedScroll calls
        // for that scroll.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // Only the consumed vertical distance is read; a zero value leaves the button as it is.
        if (dyConsumed > 0) {
            // hide() and the layouts leave the button GONE, not INVISIBLE
            if (child.getVisibility() != View.VISIBLE) {
                show(child);
            }
        } else if (dyConsumed < 0) {
            if (child.getVisibility() == View.VISIBLE) {
                hide(child);
            }
        }
    }

    private void show(FloatingActionButton fab) {
        fab.show();
    }

    private void hide(FloatingActionButton fab) {
        fab.hide();
    }

}
