package at.grabner.circleprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the CircleProgressView library, which no registry serves: a ring whose arc shows
 * a value from 0 to 100, drawn in the bar colours, with only the calls the app makes.
 */
public class CircleProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int[] barColors = {0xFF000000, 0xFF000000};
    private float value;
    private ValueAnimator animator;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    /** The arc runs from the first colour to the last. */
    public void setBarColor(int... colors) {
        barColors = colors;
        invalidate();
    }

    public void setValue(float value) {
        if (animator != null) {
            animator.cancel();
        }
        this.value = Math.max(0, Math.min(100, value));
        invalidate();
    }

    public void setValueAnimated(float value, long durationMillis) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(this.value, Math.max(0, Math.min(100, value)));
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            this.value = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        paint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setShader(new SweepGradient(bounds.centerX(), bounds.centerY(), barColors, null));
        canvas.drawArc(bounds, -90, value * 3.6f, false, paint);
    }
}
