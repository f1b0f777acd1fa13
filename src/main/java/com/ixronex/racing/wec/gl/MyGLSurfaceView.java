/*
 * Shows a 3D model drawn by MyGLRenderer and turns touch gestures into changes to the renderer's
 * angle and zoom. Every touch event goes to two detectors: a pinch detector that rescales zoom,
 * and a gesture detector that rotates on a drag and starts a Fling on a swipe. Fling and ScrollTo
 * are Runnables that repost themselves, stepping an android Scroller once per frame and writing
 * its position back to the renderer. Starting an animation force-finishes the one held before it,
 * so two animations do not write the same angles at once.
 */
package com.ixronex.racing.wec.gl;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Scroller;

import org.jetbrains.annotations.NotNull;

public class MyGLSurfaceView extends GLSurfaceView {

    /**
     * Holds the angle and zoom values that every gesture and animation reads and writes; it stays
     * null when the view is built by a layout editor, since the constructor returns early.
     */
    private MyGLRenderer mRenderer;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    // converts scroll distance in pixels into rotation angle
    private static final float TOUCH_SCALE_FACTOR = 180.0f / 320;

    private Fling mFling = null;
    private ScrollTo mScrollTo = null;

    public MyGLSurfaceView(Context context, int carTextureResource) {
        super(context);
        if (isInEditMode()) {
            return;
        }
        setEGLContextClientVersion(2);

        // RGBA8888 color buffer with a 16-bit depth buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);

        // Set the Renderer for drawing on the GLSurfaceView
        mRenderer = new MyGLRenderer(null, carTextureResource);
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        // Keeps the EGL context across pause, where the device allows it, so the renderer's
        // textures and shaders need not be rebuilt on resume.
        setPreserveEGLContextOnPause(true);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * Both running animations are stopped first so an old fling's scroller cannot overwrite the
     * new 500 ms move to the target.
     */
    public void rotateTo(float angleX, float angleY, float zoom) {
        if (mScrollTo != null) {
            mScrollTo.cancelScrollTo();
        }
        if (mFling != null) {
            mFling.cancelFling();
        }
        mScrollTo = new ScrollTo(angleX, angleY, zoom);
        compatPostOnAnimation(mScrollTo);
    }

    public void setOnMeshLoadListener(MyGLRenderer.OnMeshLoadListener listener) {
        mRenderer.setOnMeshLoadListener(listener);
    }

    /**
     * Implement some touch feedback.
     */
    @Override
    public boolean onTouchEvent(@NotNull MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        requestRender();
        return true;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void compatPostOnAnimation(Runnable runnable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            postOnAnimation(runnable);
        } else {
            // Before API 16 there is no postOnAnimation, so a 16 ms delay, about one frame at 60
            // Hz, paces the steps.
            postDelayed(runnable, 16);
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            final float scaleFactor = detector.getScaleFactor();

            // Dividing by the scale factor makes spreading fingers (factor above 1) shrink the
            // zoom value, e.g. zoom 2.0 with factor 1.25 becomes 1.6.
            mRenderer.setZoom(mRenderer.getZoom() / scaleFactor);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
                                final float distanceX, final float distanceY) {
            // A drag stops a fling still turning the model.
            if (mFling != null) {
                mFling.cancelFling();
            }
            float angleX = mRenderer.getAngleX();
            float angleY = mRenderer.getAngleY();
            // With TOUCH_SCALE_FACTOR 0.5625, a 320-pixel drag turns the model 180 degrees;
            // distanceY is the old minus the new position, so negating it makes a downward drag
            // raise angleY.
            angleX += distanceX * TOUCH_SCALE_FACTOR;
            angleY += -distanceY * TOUCH_SCALE_FACTOR;
            mRenderer.setAngleX(angleX);
            mRenderer.setAngleY(angleY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mFling != null) {
                mFling.cancelFling();
            }
            // velocityX is negated to match onScroll, where a leftward drag gives a positive
            // distanceX but a leftward swipe gives a negative velocityX.
            mFling = new Fling(-velocityX, velocityY);
            compatPostOnAnimation(mFling);
            return true;
        }
    }

    private class Fling implements Runnable {
        private Scroller scroller;

        public Fling(float velocityX, float velocityY) {
            Context context = getContext();
            setRenderMode(RENDERMODE_CONTINUOUSLY);

            if (context != null) {
                scroller = new Scroller(context);
                // Both velocities are clamped to ±1000 pixels per second; the fling bounds leave
                // angleX unbounded but hold angleY between 0 and 90.
                velocityX = Math.min(1000f, Math.max(-1000f, velocityX));
                velocityY = Math.min(1000f, Math.max(-1000f, velocityY));
                scroller.fling((int) mRenderer.getAngleX(), (int) mRenderer.getAngleY(), (int) velocityX, (int) velocityY,
                        Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 90);
            }
        }

        public void cancelFling() {
            if (scroller != null) {
                scroller.forceFinished(true);
            }
        }

        @Override
        public void run() {
            // A finished scroller is dropped and the runnable is not reposted, which ends the
            // fling; cancelFling only forces this state, so the next queued run performs the stop.
            if (scroller.isFinished()) {
                scroller = null;
            } else if (scroller.computeScrollOffset()) {
                mRenderer.setAngleX(scroller.getCurrX());
                mRenderer.setAngleY(scroller.getCurrY());
                compatPostOnAnimation(this);
            }
        }
    }

    private class ScrollTo implements Runnable {
        private Scroller scroller;
        private Scroller zoomScroller;

        public ScrollTo(float x, float y, float z) {
            Context context = getContext();
            setRenderMode(RENDERMODE_CONTINUOUSLY);

            if (context != null) {
                scroller = new Scroller(context);
                zoomScroller = new Scroller(context);
                int startX = (int) mRenderer.getAngleX();
                int startY = (int) mRenderer.getAngleY();
                int endX = (int) x;
                int endY = (int) y;
                // Zoom is scaled by 100 to fit the int-based Scroller and by 0.01 on the way back,
                // keeping two decimals, e.g. zoom 1.5 animates as 150.
                int startZoom = (int) (mRenderer.getZoom() * 100);
                int endZoom = (int) (z * 100);
                scroller.startScroll(startX, startY, endX - startX, endY - startY, 500);
                // Only getCurrX is read from this scroller, so its Y range has no effect.
                zoomScroller.startScroll(startZoom, startZoom, endZoom - startZoom, endZoom - startZoom, 500);
            }
        }

        public void cancelScrollTo() {
            if (scroller != null) {
                scroller.forceFinished(true);
                zoomScroller.forceFinished(true);
            }
        }

        @Override
        public void run() {
            if (scroller.isFinished() && zoomScroller.isFinished()) {
                return;
            }

            if (scroller.computeScrollOffset()) {
                mRenderer.setAngleX(scroller.getCurrX());
                mRenderer.setAngleY(scroller.getCurrY());
            }
            if (zoomScroller.computeScrollOffset()) {
                mRenderer.setZoom(zoomScroller.getCurrX() * 0.01f);
            }
            compatPostOnAnimation(this);
        }
    }
}
