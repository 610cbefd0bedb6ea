/*
 * An ImageView that paints a filled oval behind its image, in the theme colour when selected and
 * in a default colour otherwise. Selection is kept in its own field, and isSelected is overridden
 * to return it. setSelectState updates the paint colour and redraws.
 */
package com.ai.vshare.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ai.vshare.R;
import com.ai.vshare.Styleables;
import com.dorrorex.SwofManager;

public class SelectView extends ImageView {
    private RectF bounds;
    private int defaultColor;
    private Paint paint;
    private boolean selected;
    private int selectedColor;

    public SelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.selectedColor = -1;
        this.defaultColor = -1;
        this.selected = false;
        init(attrs);
    }

    public SelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.selectedColor = -1;
        this.defaultColor = -1;
        this.selected = false;
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setStrokeWidth(6.0f);
        this.bounds = new RectF();
        // The theme colour is read once, from the shared manager's config, when the view is built.
        this.selectedColor = SwofManager.getInstance().getConfig().themeColor;
        this.defaultColor = getContext().getResources().getColor(R.color.al);
        if (attrs != null) {
            // Attribute index 0, when set in XML, overrides the resource default colour.
            this.defaultColor = getContext().obtainStyledAttributes(attrs, Styleables.Styleable.SelectView).getColor(0, this.defaultColor);
        }
        // selected is still false at this point, so the default colour is used.
        this.paint.setColor(this.selected ? this.selectedColor : this.defaultColor);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.bounds.set(0.0f, 0.0f, (float) getWidth(), (float) getHeight());
    }

    protected void onDraw(Canvas canvas) {
        canvas.save();
        // The oval is drawn before super.onDraw, so the image appears on top of it.
        canvas.drawArc(this.bounds, 0.0f, 360.0f, true, this.paint);
        canvas.restore();
        super.onDraw(canvas);
    }

    /**
     * No invalidate here; the new colour appears on the next redraw.
     */
    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        this.paint.setColor(this.selected ? this.selectedColor : this.defaultColor);
    }

    public void setSelectState(boolean selectState) {
        this.selected = selectState;
        this.paint.setColor(this.selected ? this.selectedColor : this.defaultColor);
        invalidate();
    }

    /**
     * This reads only the field set by setSelectState; View.setSelected does not change it.
     */
    @Override
    public boolean isSelected() {
        return this.selected;
    }
}
