/*
 * Tests the gallery flow. Tapping a thumbnail in an ImageGalleryFragment hosted in a bare
 * FragmentActivity must start ImageGalleryActivity at that image's index. In the opened gallery, a
 * pinch that zooms the shown image must stop CustomViewPager from taking touches, and zooming back
 * out must let it take them again. The close button must finish the activity. The touch and pinch
 * helpers build real multi-pointer MotionEvents and dispatch them straight to the image view.
 */
package com.ixronex.racing.wec.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixronex.racing.wec.BackendTestCase;
import com.ixronex.racing.wec.CustomViewPager;
import com.ixronex.racing.wec.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class ImageGalleryActivityTest extends BackendTestCase {

    /**
     * Builds an event with one finger per x value, all at y 200, with pointer ids 0 to n-1. Every
     * pointer gets pressure 1 and size 1.
     */
    private static MotionEvent touch(int action, float... xs) {
        int count = xs.length;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Two fingers moved from one distance apart to another: a spread zooms in, a pinch out. Both
     * stay above the detector's smallest span.
     */
    private static void pinch(View view, float from, float to) {
        // Puts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger rather than the first.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Fingers are centred on x 160. For a span of 200 the first finger lands at 60 and the
        // second at 260.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 160 - from / 2));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 160 - from / 2, 160 + from / 2));
        for (int step = 1; step <= 10; step++) {
            // Interpolates the span linearly over ten moves. From 200 to 500, step 1 gives 230 and
            // step 10 gives exactly 500.
            float span = from + (to - from) * step / 10;
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 160 - span / 2, 160 + span / 2));
        }
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 160 - to / 2, 160 + to / 2));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 160 - to / 2));
    }

    /**
     * A fresh ACTION_DOWN sent to the pager reports whether it would start handling a swipe. The
     * test expects false while the image is zoomed.
     */
    private static boolean swipes(CustomViewPager pager) {
        return pager.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
    }

    @Test
    public void aThumbnailOpensThePagerAtItsImageWhereZoomStopsTheSwipe() throws Exception {
        ArrayList<String> urls = new ArrayList<>(List.of("http://app-backend.example:8082/a.png",
                "http://app-backend.example:8082/b.png"));
        Bundle args = new Bundle();
        args.putStringArrayList(ImageGalleryFragment.ARG_IMAGE_URLS, urls);
        ImageGalleryFragment thumbnails = new ImageGalleryFragment();
        thumbnails.setArguments(args);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow runs the transaction at once, so getView() below already returns the thumbnail
        // list.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, thumbnails).commitNow();

        ((ViewGroup) thumbnails.getView().findViewById(R.id.gallery_list)).getChildAt(1).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra(ImageGalleryActivity.ARG_IMAGE_INDEX, -1));

        // The gallery is built from the captured intent, so the index extra reaches it exactly as
        // the fragment sent it.
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
        CustomViewPager pager = (CustomViewPager) gallery.findViewById(R.id.gallery_pager);
        assertEquals(1, pager.getCurrentItem());
        View shown = null;
        // ViewPager keeps neighbouring pages as children too. Only the child whose left edge
        // equals the scroll offset is the page on screen.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                shown = pager.getChildAt(i).findViewById(R.id.gallery_image);
            }
        }

        assertTrue(swipes(pager));
        // Spreading from 200 to 500 zooms in, and the pager then refuses the down event. Pinching
        // from 500 to 180 zooms back out, and swiping returns.
        pinch(shown, 200, 500);
        assertFalse(swipes(pager));
        pinch(shown, 500, 180);
        assertTrue(swipes(pager));

        // The close handler does not use its View argument here, since null is passed.
        gallery.onCloseButtonClick(null);
        assertTrue(gallery.isFinishing());
    }
}
