/*
 * Draws the circular loading indicator used by the pull-to-refresh layout: a white oval background
 * with a shadow, and over it a red arc with round caps. The arc's start angle and sweep are
 * exposed as the float properties start and sweep, so an ObjectAnimator can drive them by name,
 * and each setter redraws. The constructor sets up the paints and then calls setShadowByGoogle,
 * which on API 21 and later gives the view an oval background and an elevation, and on older
 * versions draws the shadow itself with the inner ShadowOval shape on a software layer. onDraw
 * recomputes the arc's square around the view's center on every frame.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.view.pullrefreshlayout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.dorrorex.util.CommonUtils;

/**
 * 下拉刷新的loading
 */
public class CircularLoadingView extends View {

    /**
     * Multiplies both the stroke width and the arc radius; nothing in this class changes it from
     * 1.
     */
    private int strokeScale = 1;
    private Paint shadowPaint = null;
    private Paint arcPaint = null;

    /**
     * Arc radius in dp, converted to pixels in onDraw on every frame.
     */
    private float radius;
    private float arcSize;
    /**
     * Angles in degrees as Canvas.drawArc takes them: 0 points to three o'clock and positive sweep
     * runs clockwise.
     */
    private float startAngle;
    private float sweepAngle;
    private RectF arcBounds = new RectF();

    public CircularLoadingView(Context context) {
        super(context);

        arcSize = 20;
        radius = 9;
        startAngle = 0;
        sweepAngle = 270;


        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(Color.WHITE);
        shadowPaint.setShadowLayer(CommonUtils.dpToPx(4), 0f, CommonUtils.dpToPx(2), Color.argb(10, 0, 0, 0));


        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(Color.parseColor("#FF2B2B"));
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(CommonUtils.dpToPx(3) * strokeScale);

        setShadowByGoogle();

    }

    /**
     * The "start" property name used by ObjectAnimator resolves to this setter and getter pair, so
     * their names must stay as they are.
     */
    @Keep
    public void setStart(float start) {
        startAngle = start;
        invalidate();
    }

    @Keep
    public float getStart() {
        return startAngle;
    }

    /**
     * The "sweep" property resolves to this pair in the same way.
     */
    @Keep
    public void setSweep(float sweep) {
        sweepAngle = sweep;
        invalidate();
    }

    @Keep
    public float getSweep() {
        return sweepAngle;
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        // w and h hold the view's center, not its size; in a 120px-wide view both are 60.
        final int w = getWidth() / 2;
        final int h = getHeight() / 2;

        float thickness = CommonUtils.dpToPx(arcSize);
        // If dpToPx(9) is 27px, arcBounds becomes a 54px square centered on (w, h).
        final float sizeOffset = CommonUtils.dpToPx(radius) * strokeScale;
        arcBounds.set(w - sizeOffset, h - sizeOffset, w + sizeOffset, h + sizeOffset);
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, arcPaint);
    }


    private void setShadowByGoogle() {
        // Each offset scales with density and is truncated: at density 3, the y offset is 5 (from
        // 5.25), the x offset is 0 and the shadow radius is 10 (from 10.5).
        final float density = getContext().getResources().getDisplayMetrics().density;
        final int shadowYOffset = (int) (density * 1.75F);
        final int shadowXOffset = (int) (density * 0.0F);
        shadowRadius = (int) (density * 3.5F);

        ShapeDrawable bgDrawable;
        // From API 21 the platform draws the shadow from elevation, so the plain oval needs no
        // shadow of its own; 3dp gives 9px at density 3.
        if (Build.VERSION.SDK_INT >= 21) {
            bgDrawable = new ShapeDrawable(new OvalShape());
            final float elevationD = density * 3;
            ViewCompat.setElevation(this, elevationD);

        } else {
            ShadowOval oval = new ShadowOval(shadowRadius);
            bgDrawable = new ShapeDrawable(oval);

            // A shadow layer on a shape paint is drawn only when the view renders in software,
            // which this layer type forces.
            setLayerType(View.LAYER_TYPE_SOFTWARE, bgDrawable.getPaint());
            bgDrawable.getPaint().setShadowLayer(shadowRadius, shadowXOffset, shadowYOffset, 0x1E000000);

            int padding = shadowRadius;
            setPadding(padding, padding, padding, padding);
        }
        bgDrawable.getPaint().setColor(Color.WHITE);
        setBackgroundDrawable(bgDrawable);


    }

    /**
     * Set by setShadowByGoogle and again by the ShadowOval constructor, and read by ShadowOval for
     * the gradient radius and the inset of the inner circle.
     */
    int shadowRadius;

    /**
     * Paints a gradient disc the full width of the view, then the background paint's white disc
     * inset by shadowRadius, so the gradient shows as a ring around the edge.
     */
    private final class ShadowOval extends OvalShape {
        private RadialGradient gradient;
        private Paint shadowPaint = new Paint();

        ShadowOval(int shadowRadius) {
            CircularLoadingView.this.shadowRadius = shadowRadius;
            // The shape's rect is still empty at this point, so the first gradient is centered at
            // 0; onResize builds it again once the drawable gets real bounds.
            int width = (int) rect().width();
            updateGradient(width);
        }

        @Override
        protected final void onResize(float width, float height) {
            super.onResize(width, height);
            updateGradient((int) width);
        }

        @Override
        public final void draw(Canvas canvas, Paint paint) {
            final int viewWidth = CircularLoadingView.this.getWidth();
            final int viewHeight = CircularLoadingView.this.getHeight();

            canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewWidth / 2, shadowPaint);
            canvas.drawCircle(viewWidth / 2, viewHeight / 2, (viewWidth / 2) - shadowRadius, paint);
        }

        private void updateGradient(int size) {
            final int[] shadowColors = new int[]{0x3D000000, 0x00000000};
            gradient = new RadialGradient(size / 2, size / 2, shadowRadius, shadowColors, null, Shader.TileMode.CLAMP);
            shadowPaint.setShader(gradient);
        }
    }


}
