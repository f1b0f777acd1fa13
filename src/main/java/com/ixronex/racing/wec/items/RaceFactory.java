/*
 * Fetches races from a REST API with Volley and caches them in a local ORMLite table, answering
 * through Volley listeners. A single race is served from the table while its lastUpdated stamp is
 * younger than the app's cache length; otherwise it is refetched and upserted, and offline the
 * table is the only source. The race list keeps its own freshness stamp in shared preferences, but
 * cached list answers are rebuilt from stored RaceItem rows, so a list refresh also fetches each
 * race the table lacks. All methods share one lazily obtained DAO held in a static field.
 */
package com.ixronex.racing.wec.items;

import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixronex.racing.wec.BambooApp;
import com.ixronex.racing.wec.GsonRequest;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RaceFactory {
    private static final String TAG = RaceFactory.class.getName();
    private static final String UPDATED_AT_PREFS = "race_list_updated_at";
    /**
     * Cached DAO for the races table, filled on first use by getDatabaseHelper and reused by every
     * method here.
     */
    private static RuntimeExceptionDao<RaceItem,Integer> dbHelper = null;

    /**
     * Base for both endpoints: the list at /races and a single race at /races/{id}.
     */
    private static String racesBaseUrl = "http://races.example:8082/api";

    /**
     * These overloads forward to the five-argument getRace, defaulting to no error listener, cache
     * use allowed and the empty-table list refresh allowed.
     */
    public static void getRace(
            final int raceId,
            Response.Listener<RaceItem> raceItemListener
    ) {
        getRace(raceId, raceItemListener, null, false, false);
    }

    public static void getRace(
            final int raceId,
            Response.Listener<RaceItem> raceItemListener,
            Response.ErrorListener errorListener
    ) {
        getRace(raceId, raceItemListener, errorListener, false, false);
    }

    public static void getRace(
            final int raceId,
            Response.Listener<RaceItem> raceItemListener,
            boolean skipCache
    ) {
        getRace(raceId, raceItemListener, null, skipCache, false);
    }

    public static void getRace(
            final int raceId,
            Response.Listener<RaceItem> raceItemListener,
            Response.ErrorListener errorListener,
            boolean skipCache
    ) {
        getRace(raceId, raceItemListener, errorListener, skipCache, false);
    }

    /**
     * Answers asynchronously when a network request is needed and synchronously from the table
     * otherwise. skipCache forces a network fetch even for a fresh row. skipRefreshAll stops the
     * empty-table list refresh; getRaces sets it when it calls back in here, so the per-race
     * fetches it starts cannot trigger another list fetch while rows are still missing.
     */
    public static void getRace(
            final int raceId,
            final Response.Listener<RaceItem> raceItemListener,
            final Response.ErrorListener errorListener,
            boolean skipCache,
            boolean skipRefreshAll
    ) {
        final RuntimeExceptionDao<RaceItem,Integer> dao = getDatabaseHelper();
        String requestUrl = String.format("%s/races/%d", racesBaseUrl, raceId);

        if (BambooApp.getInstance().isNetworkAvailable()) {
            int countCachedRaces = countCachedItems();
            // An empty table means the list was never loaded. The list fetch runs in the
            // background without a listener and does not hold back this race's own request.
            if (countCachedRaces == 0 && !skipRefreshAll) {
                getRaces(null, false);
            }

            if (!skipCache) {
                RaceItem race = dao.queryForId(raceId);
                if (race != null) {
                    long lastUpdated = race.getLastUpdated();
                    long cacheLength = BambooApp.getInstance().getItemCacheLength();
                    long now = System.currentTimeMillis();
                    // A row is fresh when it is younger than the cache length. With a one hour
                    // length, a row stamped 30 minutes ago gives 1800000 < 3600000 and is returned
                    // without a request.
                    if (now - lastUpdated < cacheLength) {
                        // Called without a null check; the internal null-listener call from
                        // getRaces passes skipCache true and so never reaches this line.
                        raceItemListener.onResponse(race);
                        return;
                    }
                }
            }

            Request raceItemRequest = new GsonRequest<>(
                    requestUrl,
                    RaceItem.class,
                    null,
                    new Response.Listener<RaceItem>() {
                        @Override
                        public void onResponse(RaceItem response) {
                            // The fetch time is stamped before saving because this field is what
                            // the freshness test above reads on later calls.
                            response.setLastUpdated(System.currentTimeMillis());
                            // Upserts by id, so refetching an existing race replaces its row
                            // instead of failing on a duplicate key.
                            dao.createOrUpdate(response);
                            if (raceItemListener != null) {
                                raceItemListener.onResponse(response);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (errorListener != null) {
                        errorListener.onErrorResponse(error);
                    }
                }
            }
            );
            BambooApp.getInstance().addToRequestQueue(raceItemRequest);
        }
        else {
            // Offline, the row is returned whatever its age; ORMLite's queryForId yields null for
            // an unknown id, and that null is passed to the listener.
            RaceItem raceItem = dao.queryForId(raceId);
            raceItemListener.onResponse(raceItem);
        }
    }

    /**
     * These overloads forward to the three-argument getRaces with no error listener and cache use
     * allowed unless a flag is given.
     */
    public static void getRaces(final Response.Listener<List<RaceSummary>> raceListListener)
    {
        getRaces(raceListListener, null, false);
    }

    public static void getRaces(final Response.Listener<List<RaceSummary>> raceListListener, final Response.ErrorListener errorListener)
    {
        getRaces(raceListListener, errorListener, false);
    }

    public static void getRaces(final Response.Listener<List<RaceSummary>> raceListListener, boolean skipCache)
    {
        getRaces(raceListListener, null, skipCache);
    }

    /**
     * Offline, the answer comes straight from the table. Online, a fresh list stamp together with
     * a non-empty table answers from the table, and any other case fetches the list from the
     * server.
     */
    public static void getRaces(
            final Response.Listener<List<RaceSummary>> raceListListener,
            final Response.ErrorListener errorListener,
            boolean skipCache
    ) {
        final RuntimeExceptionDao<RaceItem,Integer> dao = getDatabaseHelper();
        final SharedPreferences prefs = BambooApp.getInstance().getSharedPreferences("bamboo_cache", 0);

        if (!BambooApp.getInstance().isNetworkAvailable()) {
            List<RaceSummary> raceSummaries = getCachedRaceSummaries();
            raceListListener.onResponse(raceSummaries);
            return;
        }

        if (!skipCache) {
            // Defaults to -1 when the list was never fetched; now minus -1 is larger than now
            // itself, so the first call goes to the network unless the cache length exceeds the
            // current epoch time.
            long lastUpdated = prefs.getLong(UPDATED_AT_PREFS, -1);
            long cacheLength = BambooApp.getInstance().getItemCacheLength();
            long now = System.currentTimeMillis();
            if (now - lastUpdated < cacheLength) {
                List<RaceSummary> raceSummaries = getCachedRaceSummaries();
                // A fresh stamp with an empty table, as after clearCachedItems, which leaves the
                // stamp in place, still falls through to a network fetch.
                if (raceSummaries.size() > 0) {
                    raceListListener.onResponse(raceSummaries);
                    return;
                }
            }
        }

        String requestUrl = racesBaseUrl + "/races";
        Request raceListRequest = new GsonRequest<>(
                requestUrl,
                RaceSummary[].class,
                null,
                new Response.Listener<RaceSummary[]>() {
                    @Override
                    public void onResponse(RaceSummary[] response) {
                        int responseLength = response.length;
                        Log.d(TAG, "Response: " + response.toString() );
                        List<RaceSummary> raceSummaries = new ArrayList<>(responseLength);
                        raceSummaries.addAll(Arrays.asList(response));

                        // The stamp is written before the per-race fetches finish, so it marks
                        // when the list arrived, not when every row was stored.
                        prefs.edit().putLong(UPDATED_AT_PREFS, System.currentTimeMillis()).commit();

                        for (RaceSummary summary: raceSummaries) {
                            // Only a missing end time is filled, and only on the summaries
                            // returned here; a stored RaceItem gets its own default from its name
                            // in getEndDateTime.
                            if (summary.getEndTime() == null) {
                                // Default to a six hour race
                                summary.setEndTime(
                                        summary.getStartTime().withDurationAdded(21600000L, 1)
                                );
                            }
                            // Races already stored are not refetched here, so their rows refresh
                            // only through getRace once their own stamps age out. Missing races
                            // are fetched with no listeners and with skipCache and skipRefreshAll
                            // both true, only to fill the table.
                            if (!dao.idExists(summary.getId())) {
                                getRace(summary.getId(), null, null, true, true);
                            }
                        }

                        // The caller receives the server's summaries, including any filled-in end
                        // times, not rows read back from the table.
                        if (raceListListener != null) {
                            raceListListener.onResponse(raceSummaries);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        if (errorListener != null) {
                            errorListener.onErrorResponse(error);
                        }
                        // Logged after the caller's error listener has run.
                        Log.e(TAG, "Request: " + error.getMessage());
                    }
                }
        );
        Log.d(TAG, "Request: " + raceListRequest.toString() );
        BambooApp.getInstance().addToRequestQueue(raceListRequest, TAG);
    }

    /**
     * Lazy getter for the shared DAO: the first call obtains it from BambooApp and stores it in
     * dbHelper.
     */
    private static RuntimeExceptionDao<RaceItem, Integer> getDatabaseHelper()
    {
        if (dbHelper == null) {
            dbHelper = BambooApp.getDbHelper(RaceItem.class);
        }
        return dbHelper;
    }

    /**
     * Deletes every race row and only logs a failure. The list stamp in shared preferences is not
     * reset, so getRaces relies on its empty-table check to refetch.
     */
    public static void clearCachedItems()
    {
        RuntimeExceptionDao<RaceItem,Integer> dao = getDatabaseHelper();
        try {
            TableUtils.clearTable(dao.getConnectionSource(), RaceItem.class);
        }
        catch (java.sql.SQLException ex) {
            Log.e(TAG, "Error clearing cache: " + ex.getMessage());
        }
    }

    /**
     * Builds summaries from the stored rows in ascending start order, using the field name as the
     * column name, which is ORMLite's default. hasResults is true whenever the results column is
     * non-null, even for an empty array. An SQLException while preparing the query is logged and
     * yields an empty list, never null.
     */
    public static List<RaceSummary> getCachedRaceSummaries()
    {
        RuntimeExceptionDao<RaceItem,Integer> dao = getDatabaseHelper();
        List<RaceSummary> raceSummaries = new ArrayList<>();
        try {
            QueryBuilder<RaceItem,Integer> queryBuilder = dao.queryBuilder();
            queryBuilder.orderBy("startDateTime", true);
            PreparedQuery<RaceItem> query = queryBuilder.prepare();
            List<RaceItem> races = dao.query(query);
            RaceSummary summary;
            for (RaceItem race: races) {
                summary = new RaceSummary();
                summary.setId(race.getId());
                summary.setName(race.getName());
                summary.setStartTime(race.getStartDateTime());
                // getEndDateTime supplies an end derived from the start and the name when none is
                // stored.
                summary.setEndTime(race.getEndDateTime());
                summary.setHasResults(race.getResults() != null);
                summary.setImageUrl(race.getImageUrl());
                raceSummaries.add(summary);
            }
        }
        catch (SQLException ex) {
            Log.e(TAG, "SQLException: " + ex.getMessage());
        }

        return raceSummaries;
    }

    public static int countCachedItems()
    {
        RuntimeExceptionDao<RaceItem,Integer> dao = getDatabaseHelper();
        // countOf returns a long, which is narrowed to int here.
        return (int) dao.countOf();
    }

    /**
     * Returns the earliest-starting race without results. If every race has results it returns the
     * latest-starting one, and it returns null only when the table is empty. For cached races A,
     * B, C in start order where only A has results, B is returned.
     */
    public static RaceSummary getNextCachedRace()
    {
        List<RaceSummary> races = getCachedRaceSummaries();
        if (races.size() > 0) {
            for (RaceSummary summary: races) {
                if (!summary.hasResults()) {
                    return summary;
                }
            }
            return races.get(races.size() - 1);
        }
        return null;
    }
}
