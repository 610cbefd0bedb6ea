/*
 * A RelativeLayout that paints a filled, shadowed circle behind its children, with an optional
 * avatar drawable fitted over it. Its text, icon and count-badge children are looked up in
 * onFinishInflate, so the setters that touch them work only after inflation. The circle's centre
 * is worked out in onSizeChanged, and its paint colour and shadow come from setCircleColor. Until
 * setCircleColor is called, the paint keeps its default colour and has no shadow.
 */
package com.ai.vshare.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ai.vshare.R;
import com.ai.vshare.Styleables;

public class HotspotButtonLayout extends RelativeLayout {
    private TextView textView;
    private ImageView iconView;
    private TextView numView;
    private int centerX, centerY;
    private int radius = 0;
    private Paint paint;
    private int shadowColor;
    private int circleColor;

    private int shadowDx;
    private int shadowDy;
    private Drawable avatarDrawable;

    public HotspotButtonLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HotspotButtonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Without this, a ViewGroup can have its own draw skipped, and the circle would not
        // appear.
        setWillNotDraw(false);
        paint = new Paint();
        paint.setAntiAlias(true);
        // Shadow layers on a Paint need software rendering
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        TypedArray ta = context.obtainStyledAttributes(attrs, Styleables.Styleable.HotspotButtonLayout);
        // Styleable indices 0 and 1 give the shadow's x and y offsets in pixels, each defaulting
        // to 0.
        shadowDx = ta.getDimensionPixelSize(0, 0);
        shadowDy = ta.getDimensionPixelSize(1, 0);
        ta.recycle();
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        radius = (int) getResources().getDimension(R.dimen.ap);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        textView = (TextView) findViewById(R.id.gk);
        // Storing each child as a tag under its own id lets other code reach it with getTag(id).
        setTag(R.id.gk, textView);
        iconView = (ImageView) findViewById(R.id.gj);
        setTag(R.id.gj, iconView);
        numView = (TextView) findViewById(R.id.hr);
        setTag(R.id.hr, numView);
    }

    public void setContentVisibility(int visibility) {
        textView.setVisibility(visibility);
        iconView.setVisibility(visibility);
        // An empty badge stays hidden even when visible content is requested.
        if (TextUtils.isEmpty(numView.getText())){
            numView.setVisibility(GONE);
        }else {
            numView.setVisibility(visibility);
        }

    }

    public void setShowText(String showText) {
        textView.setText(showText);
    }

    public void setCircleColor(int color) {
        circleColor = color;
        // Shadow is the circle color at half alpha
        shadowColor = circleColor & 0x80ffffff;
        paint.setColor(circleColor);
        // The blur radius is 10dp converted to pixels, and the offsets come from the XML
        // attributes.
        paint.setShadowLayer(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()),
                shadowDx, shadowDy, shadowColor);

    }

    public void setShowIconRotate(float degrees) {
        iconView.setImageDrawable(getResources().getDrawable(R.drawable.c9));
    }

    public void setShowIcon(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    public void setSelectNum(int num) {
        if (num <= 0) {
            numView.setVisibility(GONE);
        } else {
            if (numView.getVisibility() != VISIBLE) {
                numView.setVisibility(VISIBLE);
            }
            String txtNum = String.valueOf(num);
            // Counts over two digits are capped for display, so 150 shows as "99+".
            if (num > 99) {
                txtNum = "99+";
            }
            // setText is skipped when the badge already shows the same string, which avoids
            // redundant text updates on repeated calls.
            if (numView.getText() == null || !txtNum.equals(numView.getText().toString())) {
                numView.setText(txtNum);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = getWidth() / 2;
        // The centre is shifted up from the middle by the ao dimension.
        centerY = getHeight() / 2 - (int) getResources().getDimension(R.dimen.ao);
    }

    @Override
    public void draw(Canvas canvas) {
        // Painting the circle and avatar before super.draw puts the children (text, icon, badge)
        // on top of them.
        canvas.drawCircle(centerX, centerY, radius, paint);
        if (avatarDrawable != null) {
            // The avatar is fitted to the circle's bounding square, 2 × radius on each side.
            avatarDrawable.setBounds(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            avatarDrawable.draw(canvas);
        }
        super.draw(canvas);
    }



    public void setAvatarDrawable(Drawable avatarDrawable) {
        this.avatarDrawable = avatarDrawable;
        // Invalidating requests a redraw so the new avatar appears.
        invalidate();
    }
}
