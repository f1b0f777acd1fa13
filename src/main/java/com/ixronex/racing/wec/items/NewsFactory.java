/*
 * Fetches news from a REST endpoint with Volley and keeps a local copy as NewsItem rows in an
 * ORMLite table. The list call answers from that table when offline, or when the last list
 * download is younger than the app's item cache length; that download time is stored in the
 * "bamboo_cache" shared preferences. Otherwise it asks the server, records the time, queues a
 * detail fetch for each id not yet in the table and hands the sorted summaries to the caller.
 * Detail fetches keep their own per-item time in lastUpdated and write each response into the
 * table. Results arrive through Volley listeners, not return values.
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
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NewsFactory {
    /**
     * DAO shared by the methods below; getDbHelper fills it lazily, and the detail response
     * handler writes through it.
     */
    private static RuntimeExceptionDao<NewsItem, Integer> dbHelper;
    private static final String TAG = NewsFactory.class.getName();
    /**
     * Preference key for the epoch-millisecond time of the last successful list download;
     * listRequiresRefresh reads the same key.
     */
    private static final String UPDATED_AT_PREFS = "news_list_updated_at";
    
    private static String newsBaseUrl = "http://api.racing.example:8082/api/news";
    
    public static void getNewsList(final Response.Listener<List<NewsSummary>> newsListListener) {
    	// Passes false, so a fresh cached list is used when one exists.
    	getNewsList(newsListListener, false);
    }
    
    public static void getNewsList(final Response.Listener<List<NewsSummary>> newsListListener, boolean skipCache) {
    	// The default error handling only logs the message and any HTTP status code; the caller's
    	// listener hears nothing of the failure.
    	getNewsList(newsListListener, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "Error: " + error.getMessage());
                if (error.networkResponse != null) {
                    Log.e(TAG, "Response: " + error.networkResponse.statusCode);
                }
			}
    	}, skipCache);
    }
    
    public static void getNewsList(final Response.Listener<List<NewsSummary>> newsListListener,
    		final Response.ErrorListener errorListener, boolean skipCache) {
    	final RuntimeExceptionDao<NewsItem, Integer> dao = 
    			BambooApp.getDbHelper(NewsItem.class);
    	final SharedPreferences prefs =
                BambooApp.getInstance().getSharedPreferences("bamboo_cache", 0);
    	
    	// Offline, the cached rows are returned whatever their age, and an empty table yields an
    	// empty list.
    	if (!BambooApp.getInstance().isNetworkAvailable()) {
    		List<NewsSummary> newsSummaries = getCachedNewsSummaries();
    		newsListListener.onResponse(newsSummaries);
    	} else {
	    	if (!skipCache) {
		        // now check whether we've refreshed in the last n minutes
		        long lastUpdated = prefs.getLong(UPDATED_AT_PREFS, -1);
		        long cacheLength = BambooApp.getInstance().getItemCacheLength();
		        long now = System.currentTimeMillis();
		        // Example: a cache length of 300000 ms and a download 120000 ms ago gives 120000 <
		        // 300000, so the cached list is used if it has rows. With no stored time the
		        // default -1 makes the age the current time plus one, and the server is asked.
		        if (now - lastUpdated < cacheLength) {
		        	List<NewsSummary> newsSummaries = getCachedNewsSummaries();
		        	// An empty table falls through to a server request even inside the window.
		        	if (newsSummaries.size() > 0) {
		                // we've not yet reached our cache timeout
		                newsListListener.onResponse(newsSummaries);
		                return;
		        	}
		        }	        
	    	}
	        
	        // now try to get it from the server
	        Request request = new GsonRequest<NewsSummary[]>(newsBaseUrl,
	        		NewsSummary[].class, null,
	                new Response.Listener<NewsSummary[]>() {
	                    @Override
	                    public void onResponse(NewsSummary[] response) {
	                        //JSON response converted to our display object
	                        int responseLength = response.length;
	                        List<NewsSummary> newsSummaries =
	                                new ArrayList<NewsSummary>(responseLength);
	                        newsSummaries.addAll(Arrays.asList(response));
	                        
	                        // set the updated at prefs
	                        prefs.edit().putLong(
	                                UPDATED_AT_PREFS, System.currentTimeMillis()).commit();
	                        
	                        // cache newsSummaries
	                        for (NewsSummary summary : newsSummaries) {
	                        	// if db doesn't contain item, then fetch.
	                            if (!dao.idExists(summary.getId())) {
	                                // Requests the full item with no listener and with skipCache
	                                // set to true, so each new id causes one background download
	                                // that only fills the table. Ids already stored are not
	                                // refreshed here.
	                                getNewsItem(summary.getId(), null, true);
	                            }
	                        }
	                        
	                        // NewsSummary sorts newest first by created, so the caller gets the
	                        // downloaded list in descending date order, the same order the cached
	                        // path reads.
	                        Collections.sort(newsSummaries);
	                        newsListListener.onResponse(newsSummaries);
	                    }
	                }, errorListener);
	        BambooApp.getInstance().addToRequestQueue(request, TAG);
    	}
    }
    public static void getNewsItem(int newsId, Response.Listener<NewsItem> newsItemListener) {
    	getNewsItem(newsId, newsItemListener, false);
    }
    
    public static void getNewsItem(int newsId, final Response.Listener<NewsItem> newsItemListener,
                                   boolean skipCache) {
    	// Unlike getNewsList, this sets the shared dbHelper field, which the response handler
    	// below writes through.
    	final RuntimeExceptionDao<NewsItem, Integer> dao = getDbHelper();
        String requestUrl = newsBaseUrl + "/" + newsId;
        
        if (!BambooApp.getInstance().isNetworkAvailable()) {
        	// queryForId gives null for an id not in the table, and that null goes on to the
        	// listener.
        	NewsItem newsItem = dao.queryForId(newsId);
        	newsItemListener.onResponse(newsItem);
        } else {
	        // see if we're already cached and within time period
	        if (!skipCache) {
	            NewsItem newsItem = dao.queryForId(newsId);
		        if (newsItem != null) {
		            // Freshness here is per item: lastUpdated is when this item was last
		            // downloaded, stamped in the response handler below.
		            long lastUpdated = newsItem.getLastUpdated();
		            long cacheLength = BambooApp.getInstance().getItemCacheLength();
		            long now = System.currentTimeMillis();
		            if (now - lastUpdated < cacheLength) {
		                // we've not reached our cache timeout for this item
		                newsItemListener.onResponse(newsItem); 
		                return;
		            }
		        }
	        }
	        
	        Request request = new GsonRequest<NewsItem>(requestUrl, NewsItem.class, null,
	                new Response.Listener<NewsItem>() {
	                    @Override
	                    public void onResponse(NewsItem response) {
	                        //JSON response converted to our display object
	                        response.setLastUpdated(System.currentTimeMillis());
	
	                        // cache the item
	                        dbHelper.createOrUpdate(response);
	                        // A null listener is allowed, as used by the background fetches from
	                        // getNewsList; the row is still saved.
	                        if (newsItemListener != null) {
	                            newsItemListener.onResponse(response);
	                        }
	                    }
	                }, new Response.ErrorListener() {
	            // Errors are only logged, so a waiting listener receives nothing.
	            @Override
	            public void onErrorResponse(VolleyError error) {
	                Log.e(TAG, "Error: " + error.getMessage());
	                if (error.networkResponse != null) {
	                    Log.e(TAG, "Response: " + error.networkResponse.statusCode);
	                }
	            }
	        });
	        BambooApp.getInstance().addToRequestQueue(request, TAG);
        }
    }

    public static boolean listRequiresRefresh() {
        final SharedPreferences prefs =
                BambooApp.getInstance().getSharedPreferences("bamboo_cache", 0);
        long cacheLength = BambooApp.getInstance().getItemCacheLength();
        long lastUpdated = prefs.getLong(UPDATED_AT_PREFS, -1);
        long now = System.currentTimeMillis();
        long age = (now-lastUpdated);
        // Strictly greater: an age exactly equal to the cache length is not yet due here, while
        // getNewsList treats that same age as stale because it uses <. With no stored time the age
        // is the current time plus one.
        return age > cacheLength;
    }
    
    public static List<NewsSummary> getCachedNewsSummaries() {
    	final RuntimeExceptionDao<NewsItem, Integer> dao = getDbHelper();
        List<NewsSummary> newsSummaries = new ArrayList<NewsSummary>();
        try {
        	// Newest first by the created column, matching the sort order of downloaded summaries.
        	List<NewsItem> newsItems = dao.queryBuilder().orderBy("created", false).query();
        	for (NewsItem item : newsItems) {
        		// Builds summaries from full rows, dropping the body and lastUpdated; photoUrl
        		// comes from getImageUrl, which escapes spaces and # signs.
        		NewsSummary summary = new NewsSummary();
        		summary.setId(item.getId());
        		summary.setTitle(item.getTitle());
        		summary.setTeaser(item.getTeaser());
        		summary.setCreated(item.getCreated());
        		summary.setPhotoUrl(item.getImageUrl());
        		newsSummaries.add(summary);
        	}
        } catch (SQLException ex) {
        	Log.e(TAG, "SQLException: " + ex.getMessage());
        }
        // A failed query is logged and returns an empty list.
        return newsSummaries;
    }
    
    public static List<NewsItem> getCachedNewsItems() {
    	final RuntimeExceptionDao<NewsItem, Integer> dao = getDbHelper();
        List<NewsItem> newsItems = new ArrayList<NewsItem>();
        try {
            // Same order as getCachedNewsSummaries, but returns the full rows with their bodies.
            newsItems.addAll(dao.queryBuilder().orderBy("created", false).query());
        } catch (SQLException ex) {
        	Log.e(TAG, "SQLException: " + ex.getMessage());
        }
        return newsItems;
    }
    
    private static RuntimeExceptionDao<NewsItem, Integer> getDbHelper() {
    	// The first caller stores the DAO, and every later call reuses it.
    	if (dbHelper == null) {
    		dbHelper = BambooApp.getDbHelper(NewsItem.class);
    	}
		return dbHelper;
    }
    
    public static void clearCachedItems() {
    	final RuntimeExceptionDao<NewsItem, Integer> dao = getDbHelper();
		try {
		    // Deletes every row but keeps the table and the list time in preferences. An in-window
		    // getNewsList then finds no rows and goes to the server anyway.
		    TableUtils.clearTable(dao.getConnectionSource(), NewsItem.class);
		} catch (SQLException ex) {
		    Log.e(TAG, "Error clearing cache: " + ex.getMessage());
		}
    }
}
