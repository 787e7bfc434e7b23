/*
 * Draws a centred circle sized by its layout params and, once started, pulses its paint alpha.
 */
package com.solmenix.mapping.legacy;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

/**
 * The circle drawn around the user marker. Its size is set through its layout params (the map
 * view keeps it at the accuracy radius); once started it pulses, its alpha going from the given
 * minimum up to the colour's own alpha and back over pulseMillis.
 */
public class AccuracyCircle extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mMinAlpha;
    private final int mPulseMillis;
    /**
     * The colour's own alpha, which is the top of the pulse.
     */
    private final int mMaxAlpha;
    private ValueAnimator mPulse;

    public AccuracyCircle(Context context, int minAlpha, int pulseMillis, int color, boolean outlineOnly) {
        super(context);
        mMinAlpha = minAlpha;
        mPulseMillis = pulseMillis;
        mMaxAlpha = Color.alpha(color);
        mPaint.setColor(color);
        mPaint.setStyle(outlineOnly ? Paint.Style.STROKE : Paint.Style.FILL);
        // The width counts only for the outline style.
        mPaint.setStrokeWidth(3);
        // The size is set before the circle is first added to the map.
        setLayoutParams(new ViewGroup.LayoutParams(0, 0));
    }

    /**
     * A second call does nothing, so only one animator ever runs.
     */
    public void start() {
        if (mPulse != null) {
            return;
        }
        mPulse = ValueAnimator.ofInt(mMinAlpha, mMaxAlpha);
        // Each half of the cycle takes half of pulseMillis. For example, 2000 ms goes up over 1000
        // ms and back down over 1000 ms; integer division turns 1001 into 500.
        mPulse.setDuration(mPulseMillis / 2);
        mPulse.setRepeatMode(ValueAnimator.REVERSE);
        mPulse.setRepeatCount(ValueAnimator.INFINITE);
        mPulse.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Until start runs, the paint keeps the colour's own alpha.
                mPaint.setAlpha((Integer) animation.getAnimatedValue());
                invalidate();
            }
        });
        mPulse.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the shorter side, so a non-square view still gets a round circle centred in it.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mPaint);
    }
}
