/*
 * Application subclass that owns the services the screens share for the life of the process.
 * onCreate stores the singleton, sizes an in-memory bitmap LRU to an eighth of the heap, records
 * the larger screen dimension, opens a disk bitmap cache in the app cache directory and sets up
 * Analytics logging. The Volley queue and the Analytics tracker are built lazily on first use. The
 * static helpers reach the context through the stored instance, so they depend on onCreate having
 * run first. Database access goes through one OrmLite helper per entity class, and user
 * preferences set the item cache length and whether mobile data counts as a usable network.
 */
package com.ixronex.racing.wec;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ixronex.racing.wec.items.DriverFactory;
import com.ixronex.racing.wec.items.NewsFactory;
import com.ixronex.racing.wec.items.PartnerFactory;
import com.ixronex.racing.wec.items.RaceFactory;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.format.DateTimeFormat;

public class BambooApp extends Application {

    public static final String API_ROOT = "http://app-backend.example:8082/api";
    public static final int DEFAULT_REQUEST_TIMEOUT = 10000;
    /**
     * Set in onCreate; it stays null until the framework has created the Application.
     */
    private static BambooApp instance;
    private static final String TAG = BambooApp.class.getName();
    /**
     * Holds one helper per entity class. getDbHelper creates each on first request, and it is kept
     * for the rest of the process.
     */
    private static Map<Class<?>, OrmLiteDatabaseHelper> dbHelpers = new HashMap<>();
    private RequestQueue requestQueue;
    private static final String DEFAULT_TAG = "BambooApp";
    private LruCache<String, Bitmap> bitmapCache;
    private BitmapDiskLruCache diskLruCache;
    private int maxBitmapSize = 1024;
    private Tracker mTracker = null;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // maxMemory() is in bytes, so dividing by 1024 gives kilobytes, the same unit sizeOf
        // returns. For example, a 64 MB heap gives 65536 KB and a cache limit of 8192 KB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;

        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            // For example, a 1024×512 ARGB_8888 bitmap has 4096 row bytes, so it counts 4096 × 512
            // / 1024 = 2048 KB against the limit.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };

        // Use the larger screen dimension as the maximum bitmap size
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // getSize needs API 13, so older devices fall back to the deprecated width and height
        // getters. A 1080×1920 screen gives maxBitmapSize 1920, which replaces the 1024 default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            maxBitmapSize = Math.max(size.x, size.y);
        } else {
            maxBitmapSize = Math.max(display.getWidth(), display.getHeight());
        }

        try {
            // The last argument is 8 × 1024 × 1024 = 8,388,608, computed in long arithmetic. An
            // IOException is rethrown unchecked, so the app fails to start rather than running
            // without the disk cache.
            diskLruCache = BitmapDiskLruCache.open(this.getCacheDir(), 1, 8 * 1024l * 1024l);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        // Turns on verbose Analytics logging, and dry run is off so hits are sent.
        GoogleAnalytics.getInstance(this).getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        GoogleAnalytics.getInstance(this).setDryRun(false);

    }

    public static synchronized BambooApp getInstance() {
        return instance;
    }

    /**
     * Built once from the application context, so the queue holds no reference to an activity.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    /**
     * A null or empty tag falls back to DEFAULT_TAG. Unlike the untagged overload, this one keeps
     * the request's own retry policy.
     */
    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // set the default tag if tag is empty
        request.setTag(TextUtils.isEmpty(tag) ? DEFAULT_TAG : tag);
        getRequestQueue().add(request);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // Requests added here get a 10000 ms timeout with Volley's default retry count and backoff
        // multiplier. They share DEFAULT_TAG, so cancelPendingRequests(DEFAULT_TAG) cancels them
        // along with any requests added with an empty tag.
        request.setTag(DEFAULT_TAG);
        request.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_REQUEST_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests(Object tag) {
        // Does nothing if no request was ever queued, because the queue is only created on first
        // use.
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    /**
     * Returns the DAO of the cached helper for clazz, creating and caching that helper on the
     * first request. The result is null if the helper failed to build its DAO. The helper is built
     * from getInstance(), so this must not run before onCreate.
     */
    public static <T> RuntimeExceptionDao<T, Integer> getDbHelper(Class<T> clazz) {
        RuntimeExceptionDao<T, Integer> dao;

        if (dbHelpers.containsKey(clazz)) {
            OrmLiteDatabaseHelper<T> dbHelper = dbHelpers.get(clazz);
            dao = dbHelper.getDao();
        } else {
            OrmLiteDatabaseHelper<T> dbHelper = new OrmLiteDatabaseHelper<T>(getInstance(), clazz);
            dbHelpers.put(clazz, dbHelper);
            dao = dbHelper.getDao();
        }

        return dao;
    }

    public static boolean isCallable(Intent intent) {
        List<ResolveInfo> list = getInstance().getApplicationContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity resolves the intent under MATCH_DEFAULT_ONLY.
        return list.size() > 0;
    }

    public void clearCache() {

        // Empties both bitmap caches and then the cached items of the four item factories.
        bitmapCache.evictAll();
        diskLruCache.clear();
        DriverFactory.clearCachedItems();
        RaceFactory.clearCachedItems();
        NewsFactory.clearCachedItems();
        PartnerFactory.clearCachedItems();

    }

    public long getMemoryCacheSize() {
        // The size is in kilobytes, because sizeOf measures entries in KB.
        return bitmapCache.size();
    }

    public long getDiskCacheSize() {
        return diskLruCache.getSize();
    }

    public long getItemCacheLength() {
        // The preference is stored as a string. A missing key gives "30000", and a value that
        // fails to parse as a long also leaves 30000.
        String syncFrequencyStr = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("sync_frequency", "30000");
        long frequency = 30000;

        try {
            frequency = Long.parseLong(syncFrequencyStr);
        } catch (NumberFormatException nfe) {
            // keep the default
        }

        return frequency;
    }

    public boolean getUseMobileData() {
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("sync_mobile", false);
    }

    /**
     * Wi-Fi counts whenever it is connected. Any other connection type counts only if the
     * sync_mobile preference is on, and it is off by default. For example, a connected mobile
     * network with sync_mobile off returns false. Any exception is printed and yields false.
     */
    public boolean isNetworkAvailable() {
        boolean status = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            if (netInfo != null && netInfo.isConnected()) {
                int netInfoType = netInfo.getType();
                boolean useMobile = getUseMobileData();

                if (netInfoType == ConnectivityManager.TYPE_WIFI || useMobile) {
                    status = netInfo.isConnectedOrConnecting();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return status;

    }

    public String getShortDatePattern() {
        Locale locale = getResources().getConfiguration().locale;
        // The Joda style "S-" means a short date with no time part, so the pattern follows the
        // device locale, for example M/d/yy for US English.
        return DateTimeFormat.patternForStyle("S-", locale);
    }

    /**
     * Synchronized so that concurrent callers share one tracker. It is built from the
     * R.xml.analytics_tracker configuration on the first call.
     */
    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics_tracker);
        }
        return mTracker;
    }

}
