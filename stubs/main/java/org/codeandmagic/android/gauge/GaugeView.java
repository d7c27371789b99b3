package org.codeandmagic.android.gauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the gauge library, which no registry here serves: a 0-100 dial, one solid colour,
 * whose arc and number show the last target value.
 */
public class GaugeView extends View {
	private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF dial=new RectF();
	private float targetValue=0;

	public GaugeView(Context context) {
		this(context, null);
	}

	public GaugeView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GaugeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setColor(Color.rgb(0, 150, 136));
	}

	/**
	 * Shows value on the dial, bounded to 0-100.
	 */
	public void setTargetValue(float value) {
		targetValue=Math.max(0, Math.min(100, value));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size=Math.min(getWidth(), getHeight()), x=getWidth()/2f, y=getHeight()/2f;
		dial.set(x-size*2/5, y-size*2/5, x+size*2/5, y+size*2/5);
		// The dial spans 270 degrees from the lower left, clockwise.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(size/20);
		canvas.drawArc(dial, 135, 270*targetValue/100, false, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(size/5);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(Math.round(targetValue)+"", x, y+size/15, paint);
	}
}
