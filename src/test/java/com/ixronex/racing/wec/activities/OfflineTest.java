/*
 * Checks that the list screens fall back to their caches when the backend is stopped and the
 * device reports only a mobile connection. Fixture JSON is written and every factory is asked
 * once, so its cache fills from the running server. The test waits until each cache holds the
 * fixture's count and then stops the server. It then opens the calendar, drivers, cars, news and
 * partners screens one after another, so every row they show must come from what was cached.
 */
package com.ixronex.racing.wec.activities;

import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.ixronex.racing.wec.BackendTestCase;
import com.ixronex.racing.wec.R;
import com.ixronex.racing.wec.items.CarFactory;
import com.ixronex.racing.wec.items.DriverFactory;
import com.ixronex.racing.wec.items.NewsFactory;
import com.ixronex.racing.wec.items.PartnerFactory;
import com.ixronex.racing.wec.items.RaceFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class OfflineTest extends BackendTestCase {

    @Test
    public void onMobileDataWithoutSyncMobileEveryScreenShowsTheDatabase() throws Exception {
        write("races.json", "[" + race(1, "6 Hours of Spa", 10, "") + ", " + race(2, "6 Hours of Fuji", 20, "") + "]");
        write("drivers.json", "[" + DriversListActivityTest.driver(1, "Darren Turner", 97) + "]");
        write("cars.json", CarListActivityTest.CARS);
        write("news.json", "[" + NewsListActivityTest.news(1, 1) + "]");
        write("partners.json", "[{'id': 1, 'logo': 'http://api.racing.example:8082/logo.png'}]");
        // The callbacks are empty because only the side effect matters: each call fills its
        // factory's cache, which the later screens read from.
        RaceFactory.getRaces(null, false);
        DriverFactory.getDriverList(drivers -> { });
        CarFactory.getCarsList(cars -> { });
        NewsFactory.getNewsList(news -> { });
        PartnerFactory.getPartners(partners -> { }, null, false);
        // Expected counts follow the fixtures: two races, one driver, one news item, one partner,
        // and three cars from the shared car fixture; opening screens before this holds could show
        // half-filled lists.
        idleUntil(() -> RaceFactory.countCachedItems() == 2 && DriverFactory.getCachedDriverSummaries().size() == 1
                && CarFactory.getCachedCars().size() == 3 && NewsFactory.getCachedNewsSummaries().size() == 1
                && PartnerFactory.getCachedPartners().size() == 1);
        // From here on nothing can reach the backend, so a correct count can only come from the
        // cache.
        server.stop();
        try {
            // Switching to mobile makes the app treat the network as unavailable unless mobile
            // sync is enabled, which this test leaves off.
            setNetwork(ConnectivityManager.TYPE_MOBILE);

            RaceCalendarActivity races = Robolectric.buildActivity(RaceCalendarActivity.class).setup().get();
            // The calendar builds its list inside a pager page, so the list is read only once the
            // pager has a child.
            idleUntil(() -> ((ViewPager) races.findViewById(R.id.drivers_pager)).getChildCount() > 0);
            ListView raceList = (ListView) races.findViewById(R.id.race_list);
            assertEquals(2, raceList.getAdapter().getCount());

            DriversListActivity drivers = Robolectric.buildActivity(DriversListActivity.class).setup().get();
            idleUntil(() -> ((ViewPager) drivers.findViewById(R.id.drivers_pager)).getChildCount() > 0);
            assertEquals(1, ((ListView) drivers.findViewById(R.id.drivers_list)).getAdapter().getCount());

            CarListActivity cars = Robolectric.buildActivity(CarListActivity.class).setup().get();
            assertEquals(3, ((ListView) cars.findViewById(R.id.cars_list)).getAdapter().getCount());

            NewsListActivity news = Robolectric.buildActivity(NewsListActivity.class).setup().get();
            assertEquals(1, ((ListView) news.findViewById(R.id.news_list)).getAdapter().getCount());
            // Of the screens opened here, only the news screen is checked for the no-network
            // toast.
            assertEquals("No network connection available.", ShadowToast.getTextOfLatestToast());

            PartnersActivity partners = Robolectric.buildActivity(PartnersActivity.class).setup().get();
            assertEquals(1, ((ListView) partners.findViewById(R.id.partners_list)).getAdapter().getCount());
        } finally {
            // Restarting in finally keeps the server up for later tests even when an assertion
            // above fails.
            server.start();
        }
    }
}
