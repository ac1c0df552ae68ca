/*
 * An ImageView that, once enable() is called, fits and centres its drawable through an image
 * matrix and supports pinch zoom and one-finger drag. fitCenter rebuilds the matrix from the
 * drawable and view sizes and records the fitted scale as the zoom floor. It reruns on enable(),
 * on a new drawable, on a size change and when a gesture ends at or below that floor.
 */
package com.bravofen.custom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放、拖动查看的ImageView；enable() 后生效
 */
public class PhotoView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private ScaleGestureDetector scaleDetector;
    private boolean enabled;
    /**
     * The scale right after fitting; zoom is clamped between it and four times it.
     */
    private float baseScale = 1f;
    private float lastX, lastY;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // E.g. with baseScale 0.5, current scale 1.8 and a factor of 1.2, the request is
                // 2.16, clamped to 2.0, so the factor applied becomes 2.0 / 1.8 ≈ 1.11.
                float target = Math.max(baseScale, Math.min(currentScale() * factor, baseScale * MAX_SCALE));
                factor = target / currentScale();
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    /**
     * 开启缩放
     */
    public void enable() {
        enabled = true;
        setScaleType(ScaleType.MATRIX);
        fitCenter();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitCenter();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitCenter();
    }

    private void fitCenter() {
        Drawable d = getDrawable();
        // Returns early before enable(), without a drawable, before layout gives a width, or when
        // the drawable has no intrinsic size.
        if (!enabled || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        baseScale = currentScale();
        setImageMatrix(matrix);
    }

    private float currentScale() {
        matrix.getValues(values);
        // Reading only the X scale is enough because every scale applied to the matrix is uniform.
        return values[Matrix.MSCALE_X];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enabled || getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger lifts, the last point moves to a finger still down so the next
                // drag does not jump; if pointer 0 lifted, pointer 1 is kept, otherwise pointer 0.
                int keep = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(keep);
                lastY = event.getY(keep);
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging needs one finger, no pinch in progress and an image zoomed past its
                // fitted scale.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && currentScale() > baseScale) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // A gesture ending at or below the floor re-centres the image.
                if (currentScale() <= baseScale) fitCenter();
                break;
        }
        return true;
    }
}
