/*
 * Slides a bottom navigation bar out of view while content inside a CoordinatorLayout scrolls
 * down, and back while it scrolls up.
 */
package com.telvidor;

import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;

public class BottomNavigationViewBehavior extends CoordinatorLayout.Behavior<BottomNavigationView> {
    /**
     * Recorded at each layout. hide translates the bar down by this amount, so it ends just past
     * its own height.
     */
    private int navHeight;

    private void show(BottomNavigationView bottomNavigationView) {
        bottomNavigationView.clearAnimation();
        bottomNavigationView.animate().translationY(0).setDuration(200L);
    }

    private void hide(BottomNavigationView bottomNavigationView) {
        bottomNavigationView.clearAnimation();
        bottomNavigationView.animate().translationY(navHeight).setDuration(200L);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, BottomNavigationView child, View directTargetChild, View target, int nestedScrollAxes) {
        // 2 is the vertical scroll axis
        return nestedScrollAxes == 2;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, BottomNavigationView child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // Only consumed vertical scroll counts, and a zero dy leaves the bar alone. Each move
        // clears the previous animation before starting a 200 ms one.
        if (dyConsumed > 0) {
            hide(child);
        } else if (dyConsumed < 0) {
            show(child);
        }
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, BottomNavigationView child, int layoutDirection) {
        navHeight = child.getHeight();
        return super.onLayoutChild(parent, child, layoutDirection);
    }
}
