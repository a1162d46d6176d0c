// Stand-in for the CircleProgressView library's view: a View (usable from XML) that draws a grey
// ring and, over it, a coloured arc of value/100 of the full circle, starting at 12 o'clock.
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private static final float MAX_VALUE = 100f;
    private static final float STROKE_WIDTH_DP = 10f;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private float value;

    public CircleProgressView(Context context) {
        super(context);
        init();
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes go only to View. The library's view reads its own XML attributes for
        // colours, maximum and text, while this stub ignores them and keeps a fixed grey rim, blue
        // bar and maximum of 100.
        init();
    }

    private void init() {
        float strokeWidth = STROKE_WIDTH_DP * getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(strokeWidth);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(strokeWidth);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(0xFF2196F3);
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public float getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = rimPaint.getStrokeWidth() / 2f;
        float left = getPaddingLeft() + half;
        float top = getPaddingTop() + half;
        float right = getWidth() - getPaddingRight() - half;
        float bottom = getHeight() - getPaddingBottom() - half;
        // Keeps the ring round in a non-square view by centring the largest square.
        float size = Math.min(right - left, bottom - top);
        if (size <= 0f) {
            return;
        }
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        arcBounds.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
        canvas.drawArc(arcBounds, 0f, 360f, false, rimPaint);
        float fraction = Math.max(0f, Math.min(1f, value / MAX_VALUE));
        if (fraction > 0f) {
            canvas.drawArc(arcBounds, -90f, fraction * 360f, false, barPaint);
        }
    }
}
