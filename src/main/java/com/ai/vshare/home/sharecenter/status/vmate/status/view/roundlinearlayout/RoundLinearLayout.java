/*
 * A LinearLayout whose rounded shape and border come from a RoundDelegate. The constructors read
 * the XML attributes into the delegate and then apply it to this view. setRoundRadius and
 * setRoundBorder only pass values to the delegate, and applyRound hands this view to the delegate
 * again.
 */
package com.ai.vshare.home.sharecenter.status.vmate.status.view.roundlinearlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RoundLinearLayout extends LinearLayout {

	protected RoundDelegate delegate = new RoundDelegateImpl();

	public RoundLinearLayout(Context context) {
		this(context, null);
	}

	public RoundLinearLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		delegate.init(context, attrs, defStyleAttr);
		delegate.applyTo(this);
	}

	public final void setRoundRadius(int dx, int dy) {
		delegate.setRadius(dx, dy);
	}

	public final void setRoundBorder(int width, int color) {
		delegate.setBorder(width, color);
	}

	public final void applyRound() {
		delegate.applyTo(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (delegate != null) {
			// After each measure pass, the delegate keeps its current first radius and gets the
			// measured height as its second radius argument.
			delegate.setRadius(delegate.getRadius(), getMeasuredHeight());
		}
	}
}
