/*
 * Loads the partner list from a REST endpoint with Volley and keeps every returned partner in an
 * ORMLite table for offline use. getPartners answers from that table when offline, or when the
 * table has rows and the last download time in the "bamboo_cache" preferences is inside the app's
 * item cache length. Otherwise it requests the list, stamps the time, upserts each partner and
 * passes the list on. There is one timestamp for the whole list and no per-item expiry.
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
import java.util.List;

public class PartnerFactory {
	/**
	 * Set by getDatabaseHelper; the response handler writes through it, so getPartners must fill
	 * it before queuing a request.
	 */
	private static RuntimeExceptionDao<PartnerItem, Integer> dbHelper;
	private static final String TAG = PartnerFactory.class.getName();
    /**
     * A separate key from the news one in the same preferences file, so the two lists expire on
     * their own.
     */
    private static final String UPDATED_AT_PREFS = "partner_list_updated_at";
    
    private static String partnersBaseUrl =
            "http://api.racing.example:8082/api/partners";
    
    public static void getPartners(
    		final Response.Listener<List<PartnerItem>> partnerListListener, final Response.ErrorListener errorListener, boolean skipCache) {
    	
    	// Called only for its side effect of filling dbHelper, which the response callback uses
    	// directly.
    	getDatabaseHelper();
    	final SharedPreferences prefs =
                BambooApp.getInstance().getSharedPreferences("bamboo_cache", 0);
    	
    	// Offline, partnerListListener is called directly, so it must not be null here even though
    	// the network path accepts null.
    	if (!BambooApp.getInstance().isNetworkAvailable()) {
    		List<PartnerItem> partners = getCachedPartners();
    		partnerListListener.onResponse(partners);
    	} else {
    	
	    	if (!skipCache) {
		        // check whether we've refreshed in the last n minutes
		        long lastUpdated = prefs.getLong(UPDATED_AT_PREFS, -1);
		        long cacheLength = BambooApp.getInstance().getItemCacheLength();
		        long now = System.currentTimeMillis();
		        // With a cache length of 600000 ms and a download 700000 ms ago the check fails
		        // and the server is asked; an empty table also goes to the server.
		        if (now - lastUpdated < cacheLength) {
		        	List<PartnerItem> partners = getCachedPartners();
		        	if (partners.size() > 0) {
		                // we've not yet reached our cache timeout
		                partnerListListener.onResponse(partners);
		                return;
		        	}
		        }	        
	    	}
	        
	        // now try to get it from the server
	        Request request = new GsonRequest<PartnerItem[]>(partnersBaseUrl, PartnerItem[].class, null,
	                new Response.Listener<PartnerItem[]>() {
	                    @Override
	                    public void onResponse(PartnerItem[] response) {
	                        //JSON response converted to our display object
	                        int responseLength = response.length;
	                        // Logs the array's default toString, which shows its type and identity
	                        // hash, not the partners.
	                        Log.d(TAG, "Response: " + response.toString());
	                        List<PartnerItem> partnerItems =
	                                new ArrayList<PartnerItem>(responseLength);
	                        partnerItems.addAll(Arrays.asList(response));
	                        
	                        // set the updated at prefs
	                        prefs.edit().putLong(
	                                UPDATED_AT_PREFS, System.currentTimeMillis()).commit();
	                        
	                        // cache the partners for offline use
	                        for (PartnerItem partner : partnerItems) {
	                            // Upserts each row; partners missing from this response are not
	                            // deleted, so getCachedPartners can return more than the last
	                            // download did.
	                            dbHelper.createOrUpdate(partner);
	                        }

	                        if (partnerListListener != null) {
	                        	partnerListListener.onResponse(partnerItems);
	                        }
	                    }
	                }, new Response.ErrorListener() {
	            @Override
	            public void onErrorResponse(VolleyError error) {
	            	// The caller's error listener, if any, is told before the failure is logged.
	            	if (errorListener != null) {
	            		errorListener.onErrorResponse(error);
	            	}
	                Log.e(TAG, "Request: " + error.getMessage());
	            }
	        });
	        Log.d(TAG, "Request: " + request.toString());
	        BambooApp.getInstance().addToRequestQueue(request, TAG);
        }
    }
    
    private static RuntimeExceptionDao<PartnerItem, Integer> getDatabaseHelper() {
    	if (dbHelper == null) {
    		dbHelper = BambooApp.getDbHelper(PartnerItem.class);
    	}
		return dbHelper;
    }
    
    /**
     * Empties the table but keeps the list time, so an in-window call finds no rows and goes to
     * the server.
     */
    public static void clearCachedItems() {
    	final RuntimeExceptionDao<PartnerItem, Integer> dao = getDatabaseHelper();
		try {
		    TableUtils.clearTable(dao.getConnectionSource(), PartnerItem.class);
		} catch (SQLException ex) {
		    Log.e(TAG, "Error clearing cache: " + ex.getMessage());
		}
    }
    
    public static List<PartnerItem> getCachedPartners() {

		final RuntimeExceptionDao<PartnerItem, Integer> dao = getDatabaseHelper();
        List<PartnerItem> partnerItems = new ArrayList<PartnerItem>();
        try {
            // No ordering is requested, so rows come back in whatever order the database returns
            // them.
            partnerItems.addAll(dao.queryBuilder().query());
        } catch (SQLException ex) {
            Log.e(TAG, "SQLException: " + ex.getMessage());
        }

        return partnerItems;
    }
}
