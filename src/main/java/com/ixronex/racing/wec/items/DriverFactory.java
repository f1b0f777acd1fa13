/*
 * Delivers driver data through Volley-style listeners, backed by an ORMLite drivers table and a
 * backend drivers endpoint. getDriverList returns summaries: from the table when offline, or when
 * the list timestamp in the shared "bamboo_cache" preferences is fresh and the table has rows;
 * otherwise from the network, after which it starts a detail fetch for each driver not yet stored.
 * getDriver serves one full record with a per-row freshness check and stores every record it
 * fetches. Because cached summaries are rebuilt from full driver rows, only getDriver fills the
 * table; getDriverTweets is an uncached passthrough.
 */
package com.ixronex.racing.wec.items;

import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.ixronex.racing.wec.BambooApp;
import com.ixronex.racing.wec.GsonRequest;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class DriverFactory {

    private static final String TAG = DriverFactory.class.getName();

    /**
     * A separate key from the cars timestamp in the same preferences file, so the two lists expire
     * independently.
     */
    private static final String UPDATED_AT_PREFS = "driver_list_updated_at";

    /**
     * Base URL for getting drivers resource
     */
    private static String driversBaseUrl = "http://app-backend.example:8082/api/drivers";

    /**
     * Filled lazily by getDriverDatabaseHelper and shared by every method in this class.
     */
    private static RuntimeExceptionDao<DriverItem, Integer> dbHelper;

    /**
     * Make call to the server to get the list of drivers.
     *
     * @param driverListListener listener receiving the driver summaries
     */
    public static void getDriverList(Listener<List<DriverSummary>> driverListListener) {
        // Passes a null error listener; the wrapper in the three-argument version checks for null,
        // so errors are dropped silently.
        getDriverList(driverListListener, null, false);
    }

    /**
     * Make call to the server to get the list of drivers.
     *
     * @param driverListListener listener receiving the driver summaries
     * @param errorListener Error listener for callback on the GsonRequest
     */
    public static void getDriverList(Listener<List<DriverSummary>> driverListListener, ErrorListener errorListener) {
        getDriverList(driverListListener, errorListener, false);
    }

    /**
     * Make call to the server to get the list of drivers.
     *
     * @param driverListListener listener receiving the driver summaries
     * @param errorListener Error listener for callback on the GsonRequest
     * @param skipCache Should the method skip the cached driver list
     */
    public static void getDriverList(final Listener<List<DriverSummary>> driverListListener, final ErrorListener errorListener, boolean skipCache) {

        // Declared final so the response callback can use it to check which drivers are already
        // stored.
        final RuntimeExceptionDao<DriverItem, Integer> dao = getDriverDatabaseHelper();

        final SharedPreferences prefs = BambooApp
                .getInstance()
                .getSharedPreferences("bamboo_cache", 0);

        List<DriverSummary> drivers;

        boolean networkAvailable = BambooApp.getInstance().isNetworkAvailable();

        if (networkAvailable == false) {

            // Offline, the stored rows are returned regardless of age, ordered by name, possibly
            // as an empty list.
            drivers = getCachedDriverSummaries();

            driverListListener.onResponse(drivers);
        } else {

            if (skipCache == false) {
                // If cache is not expired at this point then return this data.
                long lastUpdated = prefs.getLong(UPDATED_AT_PREFS, -1);
                long cacheLength = BambooApp.getInstance().getItemCacheLength();
                long timeNow = System.currentTimeMillis();

                // lastUpdated defaults to -1, so without a stored timestamp the difference exceeds
                // any realistic cache length and the network is used; with a 3,600,000 ms cache
                // and a fetch 1,200,000 ms ago, the table is served.
                if ((timeNow - lastUpdated) < cacheLength) {
                    drivers = getCachedDriverSummaries();

                    // After clearCachedItems the timestamp can still be fresh while the table is
                    // empty; this check sends that case to the network.
                    if (drivers.size() > 0) {
                        driverListListener.onResponse(drivers);
                        return;
                    }
                }
            }

            GsonRequest<DriverSummary[]> driversRequest = new GsonRequest<DriverSummary[]>(
                    driversBaseUrl,
                    DriverSummary[].class,
                    null,
                    new Listener<DriverSummary[]>() {
                        @Override
                        public void onResponse(DriverSummary[] response) {
                            int itemCount = response.length;
                            List<DriverSummary> drivers = new ArrayList<DriverSummary>(itemCount);
                            drivers.addAll(Arrays.asList(response));
                            // Only the timestamp is saved here; the summaries themselves are never
                            // written, and the detail fetches below are what fill the table.
                            prefs
                                    .edit()
                                    .putLong(UPDATED_AT_PREFS, System.currentTimeMillis())
                                    .commit();

                            // Each missing id starts its own asynchronous getDriver request with
                            // skipCache true and a null listener, so only the database is updated;
                            // drivers already stored are not refreshed here even when stale.
                            for (DriverSummary d : drivers) {
                                if (!dao.idExists(d.getId())) {
                                    getDriver(d.getId(), null, true);
                                }
                            }

                            // The listener gets the server's order, whereas the cached path
                            // returns name order.
                            driverListListener.onResponse(drivers);
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (errorListener != null) {
                                errorListener.onErrorResponse(error);
                            }
                        }
                    });

            // Add the request to the RequestQueue.
            BambooApp.getInstance().addToRequestQueue(driversRequest, TAG);
        }
    }

    public static void getDriver(int id, Listener<DriverItem> driverItemListener) {
        getDriver(id, driverItemListener, null, false);
    }

    public static void getDriver(int id, Listener<DriverItem> driverItemListener, boolean skipCache) {
        getDriver(id, driverItemListener, null, skipCache);
    }

    public static void getDriver(int id, Listener<DriverItem> driverItemListener, ErrorListener errorListener) {
        getDriver(id, driverItemListener, errorListener, false);
    }

    /**
     * Make call to the server to get a single driver.
     *
     * @param id id of the driver
     * @param driverItemListener listener receiving the driver
     * @param errorListener Error listener for callback on the GsonRequest
     * @param skipCache Should the method skip the cached driver
     */
    public static void getDriver(final int id,
                                 final Listener<DriverItem> driverItemListener,
                                 final ErrorListener errorListener, boolean skipCache) {

        final RuntimeExceptionDao<DriverItem, Integer> dao = getDriverDatabaseHelper();

        // For id 12 this is driversBaseUrl followed by "/12".
        String requestUrl = driversBaseUrl + "/" + id;

        boolean networkAvailable = BambooApp.getInstance().isNetworkAvailable();

        if (networkAvailable == false) {
            // Response from local cache.  First time this has been run the cache will be empty, but it's at
            // least there for next time

            DriverItem cachedDriverItem = dao.queryForId(id);

            // The listener must be non-null on this path, and it receives null when the id has no
            // stored row.
            driverItemListener.onResponse(cachedDriverItem);

        } else {

            if (skipCache == false) {
                // If cache is not expired at this point then return this data.
                DriverItem cachedDriverItem = dao.queryForId(id);

                // Freshness is tracked per row through DriverItem.lastUpdated, not through the
                // list timestamp in preferences.
                if (cachedDriverItem != null) {
                    long lastUpdated = cachedDriverItem.getLastUpdated();
                    long cacheLength = BambooApp.getInstance().getItemCacheLength();
                    long timeNow = System.currentTimeMillis();

                    if ((timeNow - lastUpdated) < cacheLength) {
                        driverItemListener.onResponse(cachedDriverItem);
                        return;
                    }
                }
            }

            GsonRequest<DriverItem> driversRequest = new GsonRequest<DriverItem>(
                    requestUrl,
                    DriverItem.class,
                    null,
                    new Listener<DriverItem>() {
                        @Override
                        public void onResponse(DriverItem response) {
                            // Stamped before storing so the saved row carries the fetch time that
                            // the freshness check above compares against.
                            response.setLastUpdated(System.currentTimeMillis());
                            // createOrUpdate keys on the driver id, replacing any earlier row for
                            // the same driver.
                            dao.createOrUpdate(response);

                            // A null listener is the case used by the background fetches that
                            // getDriverList starts.
                            if (driverItemListener != null) {
                                driverItemListener.onResponse(response);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (errorListener != null) {
                                errorListener.onErrorResponse(error);
                            }
                        }
                    });

            // Add the request to the RequestQueue.
            BambooApp.getInstance().addToRequestQueue(driversRequest, TAG);
        }
    }

    /**
     * Fetches the driver's tweets as a raw JSONArray on every call, with no cache and no
     * network-availability check.
     */
    public static void getDriverTweets(int id, Listener<JSONArray> tweetsListener) {

        // For id 12 the path is driversBaseUrl followed by "/12/tweets/5".
        String requestUrl = driversBaseUrl + "/" + id + "/tweets/5";

        Request<JSONArray> tweetsRequest = new JsonArrayRequest(
                requestUrl,
                new Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (tweetsListener != null) {
                            tweetsListener.onResponse(response);
                        }
                    }
                },
                new ErrorListener() {
                    // Failures are only logged, with the HTTP status when the server answered;
                    // tweetsListener is never told about them.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error: " + error.getMessage());
                        Log.e(TAG, "Error: " + error.getMessage());
                        if (error.networkResponse != null) {
                            Log.e(TAG, "Response: " + error.networkResponse.statusCode);
                        }
                    }
                });

        // Add the request to the RequestQueue.
        BambooApp.getInstance().addToRequestQueue(tweetsRequest, TAG);
    }

    /**
     * Builds summaries from the full stored DriverItem rows, ordered ascending by the name column,
     * copying id, name, car, photo URL and nationality. A SQLException from the query is logged
     * and an empty list is returned.
     */
    public static List<DriverSummary> getCachedDriverSummaries() {

        RuntimeExceptionDao<DriverItem, Integer> dao = getDriverDatabaseHelper();

        List<DriverSummary> drivers = new ArrayList<DriverSummary>();

        try {
            List<DriverItem> driverItems = dao.queryBuilder().orderBy("name", true).query();

            for (DriverItem item : driverItems) {
                DriverSummary summary = new DriverSummary();
                summary.setId(item.getId());
                summary.setName(item.getName());
                summary.setCar(item.getCar());
                summary.setPhotoUrl(item.getPhotoUrl());
                summary.setNationality(item.getNationality());
                drivers.add(summary);
            }

        } catch (SQLException ex) {
            Log.e(TAG, "SQLException: " + ex.getMessage());
        }
        return drivers;
    }

    /**
     * Obtains the DriverItem DAO from BambooApp on first use and caches it in dbHelper.
     */
    private static RuntimeExceptionDao<DriverItem, Integer> getDriverDatabaseHelper() {

        if (dbHelper == null) {
            dbHelper = BambooApp.getDbHelper(DriverItem.class);
        }

        return dbHelper;
    }

    /**
     * Deletes every driver row but leaves the list timestamp in preferences; the size check in
     * getDriverList then forces a fetch, and getDriver refetches because queryForId finds no row.
     */
    public static void clearCachedItems() {

        RuntimeExceptionDao<DriverItem, Integer> dao = getDriverDatabaseHelper();

        try {
            // Errors are logged and swallowed, so callers cannot tell whether the table was
            // cleared.
            TableUtils.clearTable(dao.getConnectionSource(), DriverItem.class);
        } catch (SQLException ex) {
            Log.e(TAG, "Error clearing cache: " + ex.getMessage());
        }
    }

}
