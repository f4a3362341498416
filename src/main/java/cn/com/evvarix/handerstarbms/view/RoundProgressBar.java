/*
 * Draws a grey full ring and a green arc over it, whose sweep is 3.6 degrees per progress unit,
 * clockwise from the top.
 */
package cn.com.evvarix.handerstarbms.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

// A ring with a 0-100 progress arc over it, starting at the top.
public class RoundProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // invalidate makes the view redraw with the new value.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is one twelfth of the shorter side and the oval is inset by it, so the thick
        // line stays inside the view. A 120 by 120 view gets a 10 px stroke and an oval from 10 to
        // 110.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(0xFFD8DEE4);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(0xFF2E9E5B);
        // Starts at -90 degrees, the top; progress 25 sweeps 90 degrees.
        canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);
    }
}
