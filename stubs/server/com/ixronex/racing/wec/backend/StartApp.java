/*
 * The start: plays the host's part for the app. It serves stubs/data with BackendServer, gives the
 * device a Wi-Fi network, launches SplashScreenActivity under Robolectric, follows it to
 * MainMenuActivity and prints the race slider's pages. Run it with the README's start command.
 */
package com.ixronex.racing.wec.backend;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.activities.MainMenuActivity;
import com.ixronex.racing.wec.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer(Paths.get("stubs/data").toAbsolutePath());
        server.start();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        System.out.println("Splash screen opened " + next.getComponent().getShortClassName());

        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
        ViewPager slider = (ViewPager) menu.findViewById(R.id.main_menu_race_slider);
        for (int i = 0; i < 200 && (slider.getAdapter() == null || slider.getChildCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        System.out.println("Main menu, race slider (" + slider.getAdapter().getCount() + " pages):");
        for (int i = 0; i < slider.getChildCount(); i++) {
            View page = slider.getChildAt(i);
            StringBuilder line = new StringBuilder("  ");
            for (int id : new int[]{R.id.next_race_label, R.id.next_race_name, R.id.next_race_date_label}) {
                TextView text = (TextView) page.findViewById(id);
                if (text.getVisibility() == View.VISIBLE) {
                    line.append(text.getText()).append(" | ");
                }
            }
            System.out.println(line);
        }
        server.stop();
    }
}
