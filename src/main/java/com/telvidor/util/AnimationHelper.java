/*
 * Animates views into sight with a fade or a circular reveal and reports progress through
 * AnimationCallback. fadeIn drives ViewCompat's property animator from alpha 0 to 1, and
 * revealView runs a Lollipop circular reveal from a point near the right edge.
 */
package com.telvidor.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;

public class AnimationHelper {

    /**
     * The boolean results are used only by fadeIn, where false from onStart or onEnd switches the
     * drawing cache on or off; revealView ignores them.
     */
    public interface AnimationCallback {
        boolean onStart(View view);
        boolean onEnd(View view);
        boolean onCancel(View view);
    }

    public static int DURATION_SHORT = 150;
    public static int DURATION_MEDIUM = 400;
    public static int DURATION_LONG = 800;

    public static void fadeIn(View view, int duration, AnimationCallback callback) {
        // Visibility and alpha are set first so the fade starts from fully transparent, not from
        // the view's current alpha.
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0F);

        // With a null callback, setListener(null) clears any listener left on the view's shared
        // animator.
        ViewPropertyAnimatorListener listener = null;
        if (callback != null) {
            listener = new ViewPropertyAnimatorListener() {
                @Override
                public void onAnimationStart(View view) {
                    if (!callback.onStart(view))
                        view.setDrawingCacheEnabled(true);
                }

                @Override
                public void onAnimationEnd(View view) {
                    if (!callback.onEnd(view))
                        view.setDrawingCacheEnabled(false);
                }

                @Override
                public void onAnimationCancel(View view) {

                }
            };
        }

        ViewCompat.animate(view)
                .alpha(1f)
                .setDuration(duration)
                .setListener(listener);
    }

    /**
     * TargetApi only silences lint; callers must run on Lollipop or later, and callback must not
     * be null here.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void revealView(View view, AnimationCallback callback) {
        // For a 1080x200 view at density 3, 24dp is 72px, so the reveal grows from centre (1008,
        // 100) with radius 0 up to 1080.
        Animator circularReveal = ViewAnimationUtils.createCircularReveal(
                view,
                view.getWidth() - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                        view.getResources().getDisplayMetrics()), //todo: determine the positon of touch
                view.getHeight() / 2, //todo: ditto
                0,
                Math.max(view.getWidth(), view.getHeight()));

        // Made visible before start so the growing circle is drawn.
        view.setVisibility(View.VISIBLE);
        circularReveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                callback.onStart(view);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                callback.onEnd(view);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                callback.onCancel(view);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        circularReveal.start();
    }

}
