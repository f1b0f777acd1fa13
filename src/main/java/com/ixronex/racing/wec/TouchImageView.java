/*
 * Shows an image fitted to the view, which the user can pinch-zoom between 1x and 4x and drag with
 * one finger. Each touch event goes both to the scale detector and to a one-finger drag that
 * measures moves from the last touch point. Both paths change only zoom, translateX and
 * translateY, and every change goes through updateImageMatrix, which rebuilds the whole matrix
 * from those three values and clamps the pan. A new drawable or view size also rebuilds the
 * matrix, so the fit follows it. A listener, if set, hears each pinch step's zoom.
 */
package com.ixronex.racing.wec;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image is fitted to the view, then pinch-zoomed (1x to 4x) and dragged while
 * zoomed. The pan is held so the image always covers the view it covered at 1x.
 */
public class TouchImageView extends ImageView {

    public interface OnZoomChangedListener {
        public void onZoomChanged(float zoom);
    }

    private static final float MAX_ZOOM = 4.0f;

    private ScaleGestureDetector scaleDetector;
    private OnZoomChangedListener onZoomChangedListener;
    /**
     * Last touch position in view pixels, the reference each one-finger move is measured from.
     */
    private final PointF last = new PointF();
    /**
     * zoom multiplies the fitted size. translateX and translateY are the pan in view pixels, kept
     * by the clamp between size × (1 − zoom) and 0.
     */
    private float zoom = 1.0f;
    private float translateX = 0.0f;
    private float translateY = 0.0f;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // MATRIX makes the view draw with the matrix built in updateImageMatrix instead of fitting
        // the image itself.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public void setOnZoomChangedListener(OnZoomChangedListener listener) {
        onZoomChangedListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateImageMatrix();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateImageMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, including the moves used for dragging, so it can notice a
        // second finger arriving.
        scaleDetector.onTouchEvent(event);
        int index = event.getActionIndex();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Carry on dragging from the finger that stays down
                index = index == 0 ? 1 : 0;
                // Without this reset the next move would be measured from where the lifted finger
                // was, and the image would jump.
                last.set(event.getX(index), event.getY(index));
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags only with one finger and no pinch under way. During a pinch the scale
                // listener moves the pan itself.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    translateX += event.getX() - last.x;
                    translateY += event.getY() - last.y;
                    updateImageMatrix();
                }
                // Updated even when nothing was dragged, so the reference is current when a pinch
                // turns back into a drag.
                last.set(event.getX(), event.getY());
                break;
            default:
                break;
        }
        // Claims every event. Returning false on ACTION_DOWN would stop the rest of the gesture
        // from arriving.
        return true;
    }

    /**
     * Fits the drawable into the view, then applies the zoom and the pan.
     */
    private void updateImageMatrix() {
        Drawable drawable = getDrawable();
        Matrix matrix = new Matrix();
        // With no drawable, or a size of zero or less (a ColorDrawable reports -1), the fit is
        // skipped and only zoom and pan apply.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            matrix.setRectToRect(
                    new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()),
                    Matrix.ScaleToFit.CENTER);
        }
        // Clamps the pan so the zoomed image still covers the view. On a 400-pixel-wide view at
        // zoom 2, translateX stays within -400..0. At zoom 1 both bounds are 0, so the pan resets.
        // The clamped value is written back to the field.
        translateX = Math.min(0.0f, Math.max(getWidth() * (1.0f - zoom), translateX));
        translateY = Math.min(0.0f, Math.max(getHeight() * (1.0f - zoom), translateY));
        // Scaling about the origin after the fit and then translating means view point p shows the
        // fitted-image point (p − translate) / zoom.
        matrix.postScale(zoom, zoom);
        matrix.postTranslate(translateX, translateY);
        setImageMatrix(matrix);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each pinch step multiplies the zoom by the detector's factor and clamps it to 1..4.
            // For example, 3.5 × 1.5 gives 4.
            float newZoom = Math.max(1.0f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
            // Zoom about the pinch's focus, so the point under the fingers stays put
            float ratio = newZoom / zoom;
            // With focus 200, translateX 0 and ratio 2, translateX becomes 200 − 200 × 2 = −200.
            // The fitted point once shown at 200 is then again at 2 × 200 − 200 = 200.
            translateX = detector.getFocusX() - (detector.getFocusX() - translateX) * ratio;
            translateY = detector.getFocusY() - (detector.getFocusY() - translateY) * ratio;
            zoom = newZoom;
            // The clamp inside can still shift this pan, for example when zooming out near an
            // edge.
            updateImageMatrix();

            // Called on every scale step, even when the clamp left the zoom unchanged at 1 or 4.
            if (onZoomChangedListener != null) {
                onZoomChangedListener.onZoomChanged(zoom);
            }
            return true;
        }
    }
}
