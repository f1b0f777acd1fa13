package com.ixronex.racing.wec;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixronex.racing.wec.backend.BackendServer;
import com.ixronex.racing.wec.items.CarFactory;
import com.ixronex.racing.wec.items.DriverFactory;
import com.ixronex.racing.wec.items.NewsFactory;
import com.ixronex.racing.wec.items.PartnerFactory;
import com.ixronex.racing.wec.items.RaceFactory;
import com.squareup.picasso.Picasso;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric on a Wi-Fi network against the backend replacement, serving the
 * data each test writes. The app keeps its DAOs and Picasso in statics, which live for the whole
 * process on a device but would here outlive the test's Application, so they are reset per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {

    protected static Path data;
    protected static BackendServer server;

    protected BambooApp app;

    @Before
    public void startBackend() throws Exception {
        if (server == null) {
            data = Files.createTempDirectory("backend");
            server = new BackendServer(data);
            server.start();
        }
        for (String name : new String[]{"races.json", "drivers.json", "cars.json", "news.json", "partners.json"}) {
            Files.deleteIfExists(data.resolve(name));
        }
        for (Class<?> factory : new Class<?>[]{RaceFactory.class, CarFactory.class, DriverFactory.class,
                NewsFactory.class, PartnerFactory.class}) {
            setStatic(factory, "dbHelper", null);
        }
        ((Map<?, ?>) getStatic(BambooApp.class, "dbHelpers")).clear();
        setStatic(Picasso.class, "singleton", null);

        app = BambooApp.getInstance();
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Replies still on their way would reach the next test's main looper.
     */
    @After
    public void stopQueue() {
        app.getRequestQueue().cancelAll(request -> true);
        app.getRequestQueue().stop();
    }

    protected void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected void setPreference(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    protected static void write(String name, String json) throws IOException {
        Files.writeString(data.resolve(name), json.replace('\'', '"'));
    }

    /**
     * A race's JSON, starting this many hours from now; more holds any further fields.
     */
    protected static String race(int id, String name, double startHours, String more) {
        return "{'id': " + id + ", 'race_name': '" + name + "', 'start_time': '" + hoursFromNow(startHours)
                + "', 'location': 'Spa', 'top_speed': '<b>290</b> km/h', 'lap_distance': '7 km', "
                + "'description': 'About " + name + "', 'image': 'http://app-backend.example:8082/race.png'"
                + (more.isEmpty() ? "" : ", " + more) + "}";
    }

    /**
     * An ISO-8601 time this many hours from now.
     */
    protected static String hoursFromNow(double hours) {
        return DateTime.now().plusSeconds((int) (hours * 3600)).toString();
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    protected static void idleUntil(BooleanSupplier condition) {
        idleUntil(condition, Duration.ofSeconds(10));
    }

    protected static void idleUntil(BooleanSupplier condition, Duration limit) {
        long end = System.currentTimeMillis() + limit.toMillis();
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void setStatic(Class<?> clazz, String name, Object value) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object getStatic(Class<?> clazz, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
