package com.quametix.one.drawable;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;

/** 抽象出拟态水波图形实体的 */
public final class RippleCircleDrawable extends Drawable {
    /** 水波持续时间 */
    public long duration = 2000L;
    /** 画笔 */
    private Paint paint;
    /** 最大半径 */
    private int maxRadius;
    /** 占最大半径的百分比 */
    protected float waveScale;
    /** 透明度 */
	protected int alpha;
	/** 颜色 */
	private int color;
	/** 动画过渡器 */
	public AnimatorSet animatorSet;
    /** 开始插值器 */
    public Interpolator startInterpolator;
    /** 动画 */
	public Animator animator;
    /** 末端插值器 */
    public Interpolator endInterpolator;

    /**
     * The argument goes straight to Paint.setColor, so it must be an ARGB color value.
     */
    public RippleCircleDrawable(int color) {
        this.color = color;
        this.maxRadius = 1500;
        this.waveScale = 0;
        this.alpha = 255;
        // Paint.ANTI_ALIAS_FLAG smooths the circle edge.
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.animatorSet = new AnimatorSet();
    }

    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(this.color);
        // This must follow setColor, because setColor also replaces the paint's alpha.
        this.paint.setAlpha(this.alpha);
        // waveScale is a fraction of maxRadius. For example, 0.4 × 1500 draws a 600 px circle at the
        // center of the bounds.
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), this.maxRadius * this.waveScale, this.paint);
    }

    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public final void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    /** Property "waveScale" of the wave animation: the radius as a fraction of maxRadius. */
    public final void setWaveScale(float waveScale) {
        this.waveScale = waveScale;
        invalidateSelf();
    }

    public final void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }

}
