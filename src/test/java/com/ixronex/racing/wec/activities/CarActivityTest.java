/*
 * Opens the 3D car screen for car 98 and, through reflection, checks that its GL surface has a
 * renderer textured for that car. It then selects the third slide and waits until the renderer's
 * angles and zoom match that slide.
 */
package com.ixronex.racing.wec.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.ixronex.racing.wec.BackendTestCase;
import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.gl.MyGLRenderer;
import com.ixronex.racing.wec.gl.MyGLSurfaceView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

public class CarActivityTest extends BackendTestCase {

    /**
     * Reads a private field declared on the object's own class. A field inherited from a
     * superclass would throw NoSuchFieldException.
     */
    private static Object field(Object from, String name) throws Exception {
        Field field = from.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(from);
    }

    @Test
    public void opensTheGlSurfaceWithTheCarsTextureAndTurnsTheModelToTheSelectedSlide() throws Exception {
        Intent intent = new Intent().putExtra(CarActivity.ARG_CAR_ID, 98);
        CarActivity activity = Robolectric.buildActivity(CarActivity.class, intent).setup().get();

        ViewGroup view3d = (ViewGroup) activity.findViewById(R.id.car_3d_view);
        assertNotNull(activity.findViewById(R.id.car_progress));
        MyGLSurfaceView surface = (MyGLSurfaceView) view3d.getChildAt(0);
        MyGLRenderer renderer = (MyGLRenderer) field(surface, "mRenderer");
        // Car 98 is expected to use the am_body_98 drawable.
        assertEquals(R.drawable.am_body_98, field(renderer, "mTextureRes"));

        ViewPager slides = (ViewPager) activity.findViewById(R.id.car_detail_slider);
        assertEquals(3, slides.getAdapter().getCount());
        slides.setCurrentItem(2);
        // angleX may not change at once, so the test waits for it and then checks the other two
        // values. Zoom allows 0.01 of float error.
        idleUntil(() -> renderer.getAngleX() == 120.0f);
        assertEquals(23.0f, renderer.getAngleY(), 0.0f);
        assertEquals(2.5f, renderer.getZoom(), 0.01f);
    }
}
