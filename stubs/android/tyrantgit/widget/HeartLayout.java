// Stand-in for tyrantgit's HeartLayout: addHeart adds a heart of the given colour at the bottom centre that floats up,
// fades out and is removed.
package tyrantgit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HeartLayout extends RelativeLayout {
    public HeartLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeart(int color) {
        final TextView heart = new TextView(getContext());
        heart.setText("\u2665");
        heart.setTextColor(color);
        heart.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.addRule(CENTER_HORIZONTAL);
        addView(heart, params);
        heart.animate()
                .translationY(-getHeight() * 0.8f)
                .translationX((float) ((Math.random() - 0.5) * getWidth() / 2))
                .alpha(0f)
                .setDuration(2000)
                .withEndAction(() -> removeView(heart));
    }
}
