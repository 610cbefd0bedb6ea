/*
 * Draws a filled, antialiased oval that fills the whole view, in a colour from resources;
 * onSizeChanged keeps the oval's rectangle equal to the view size.
 */
package com.ai.vshare.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ai.vshare.R;

public class RedPointView extends View {
    private Paint paint = new Paint();
    private RectF redPointRectf;

    public RedPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint.setAntiAlias(true);
        this.paint.setColor(context.getResources().getColor(R.color.ah));
        this.redPointRectf = new RectF();
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.redPointRectf.set(0.0f, 0.0f, (float) getWidth(), (float) getHeight());
    }

    protected void onDraw(Canvas canvas) {
        canvas.save();
        // A 360-degree sweep with useCenter fills the whole oval, so a square view shows a circle.
        canvas.drawArc(this.redPointRectf, 0.0f, 360.0f, true, this.paint);
        canvas.restore();
    }
}
