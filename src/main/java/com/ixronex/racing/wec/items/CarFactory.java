/*
 * Supplies car records to callers through Volley-style listeners, reading from a local ORMLite
 * table and refreshing it from the backend cars endpoint. getCarsList picks one of three sources:
 * the stored table when offline, the stored table when the last refresh is within the app's cache
 * length and the table has rows, and otherwise a network request whose result is sorted, written
 * to the table and then delivered. getCar and getCachedCars only read the table, so they see cars
 * only after getCarsList has stored them. The time of the last refresh lives in the shared
 * "bamboo_cache" preferences, and the DAO is fetched lazily once and kept in a static field.
 */
package com.ixronex.racing.wec.items;

import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.ixronex.racing.wec.BambooApp;
import com.ixronex.racing.wec.GsonRequest;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CarFactory {

    private static final String TAG = CarFactory.class.getName();

    /**
     * Endpoint returning a JSON array of cars, which GsonRequest parses into CarItem[].
     */
    private static String carsBaseUrl = "http://app-backend.example:8082/api/cars";

    /**
     * Preferences key holding the wall-clock millis of the last successful list fetch; when
     * absent, getCarsList reads -1.
     */
    private static final String UPDATED_AT_PREFS = "cars_list_updated_at";

    // Dummy data
    private static HashMap<Integer, CarItem> sCarItems;

    /**
     * Set by getDbHelper and then reused; the network callback in getCarsList reads this field
     * directly, which works because getCarsList calls getDbHelper before building the request.
     */
    private static RuntimeExceptionDao<CarItem, Integer> dbHelper;

    static {
        sCarItems = new HashMap<Integer, CarItem>();

        CarItem c;

        c = new CarItem();
        c.number = 99;
        c.colour = "#ff0000";
        c.pro = true;
        c.listImageUrl = "http://app-staging.example/sites/default/files/car_list_99.png";
        c.detailImageUrl = "http://app-staging.example/sites/default/files/no_99_the_car.jpg";
        sCarItems.put(99, c);

        c = new CarItem();
        c.number = 98;
        c.colour = "#00ff00";
        c.listImageUrl = "http://app-staging.example/sites/default/files/car_list_98.png";
        c.detailImageUrl = "http://app-staging.example/sites/default/files/no_98_the_car.jpg";
        sCarItems.put(98, c);

        c = new CarItem();
        c.number = 97;
        c.colour = "#0000ff";
        c.pro = true;
        c.listImageUrl = "http://app-staging.example/sites/default/files/car_list_97.png";
        c.detailImageUrl = "http://app-staging.example/sites/default/files/no_97_the_car.jpg";
        sCarItems.put(97, c);

        c = new CarItem();
        c.number = 95;
        c.colour = "#00ffff";
        c.listImageUrl = "http://app-staging.example/sites/default/files/car_list_95.png";
        c.detailImageUrl = "http://app-staging.example/sites/default/files/no_95_the_car.jpg";
        sCarItems.put(95, c);

    }

    public static void getCar(int id, Listener<CarItem> carListener) {
        getCar(id, carListener, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

    /**
     * Scans the stored table for a matching number and answers synchronously on the caller's
     * thread; an unknown number or an empty table yields onResponse(null).
     */
    public static void getCar(int id, Listener<CarItem> carListener, ErrorListener errorListener) {
        List<CarItem> carItems = getCachedCars();
        for (CarItem c : carItems) {
            if (c.number == id) {
                carListener.onResponse(c);
                return;
            }
        }
        carListener.onResponse(null);
    }

    /**
     * Honours the cache and logs any network error to the Android log.
     */
    public static void getCarsList(Listener<List<CarItem>> carListListener) {
        getCarsList(carListListener, new ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error");
                Log.e(TAG, error.toString());
            }
        }, false);
    }

    public static void getCarsList(Listener<List<CarItem>> carListListener,
                                   ErrorListener errorListener,
                                   boolean skipCache) {

        final SharedPreferences prefs = BambooApp
                .getInstance()
                .getSharedPreferences("bamboo_cache", 0);

        final RuntimeExceptionDao<CarItem, Integer> dao = getDbHelper();

        List<CarItem> carItems;

        // Offline, the stored rows are delivered whatever their age, possibly as an empty list.
        if (BambooApp.getInstance().isNetworkAvailable() == false) {
            Log.d(TAG, "No network connection available, returning cached data.");
            carItems = getCachedCars();
            carListListener.onResponse(carItems);
        } else {
            if (skipCache == false) {
                long lastUpdated = prefs.getLong(UPDATED_AT_PREFS, -1);
                long cacheLength = BambooApp.getInstance().getItemCacheLength();
                long timeNow = System.currentTimeMillis();

                // Example: with a cache length of 3,600,000 ms and a refresh 600,000 ms ago,
                // 600,000 < 3,600,000 so the table is used; the default -1 makes the difference
                // larger than the current time itself, so a missing timestamp forces a fetch.
                if ((timeNow - lastUpdated) < cacheLength) {
                    carItems = getCachedCars();
                    // A fresh timestamp with an empty table still falls through to the network
                    // request.
                    if (carItems.size() > 0) {
                        carListListener.onResponse(carItems);
                        return;
                    }
                }
            }

            // The request runs asynchronously, so this method returns before any data arrives and
            // carListListener is called later from the response callback.
            GsonRequest<CarItem[]> carsRequest = new GsonRequest<CarItem[]>(
                    carsBaseUrl,
                    CarItem[].class,
                    null,
                    new Listener<CarItem[]>() {
                        @Override
                        public void onResponse(CarItem[] response) {
                            int itemCount = response.length;
                            List<CarItem> cars = new ArrayList<CarItem>(itemCount);
                            cars.addAll(Arrays.asList(response));

                            prefs
                                    .edit()
                                    .putLong(UPDATED_AT_PREFS, System.currentTimeMillis())
                                    .commit();

                            // Sorts ascending by car number through CarItem.compareTo before
                            // storing and delivering.
                            Collections.sort(cars);

                            for (CarItem c : cars) {
                                // createOrUpdate keys on number, so a refetch replaces existing
                                // rows instead of duplicating them; rows for cars missing from the
                                // response stay in the table.
                                dbHelper.createOrUpdate(c);
                            }

                            carListListener.onResponse(cars);
                        }
                    },
                    errorListener);

            Log.d(TAG, "Request: " + carsRequest.toString());

            BambooApp.getInstance().addToRequestQueue(carsRequest, TAG);
        }
    }

    /**
     * Returns every stored car in a new mutable list in the order the DAO yields them; unlike the
     * network path, this list is not sorted.
     */
    public static List<CarItem> getCachedCars() {
        RuntimeExceptionDao<CarItem, Integer> dao = getDbHelper();

        List<CarItem> carItems = new ArrayList<CarItem>();

        carItems.addAll(dao.queryForAll());

        return carItems;
    }

    /**
     * Obtains the CarItem DAO from BambooApp on first use and caches it in dbHelper.
     */
    private static RuntimeExceptionDao<CarItem, Integer> getDbHelper() {
        if (dbHelper == null) {
            dbHelper = BambooApp.getDbHelper(CarItem.class);
        }

        return dbHelper;
    }
}
