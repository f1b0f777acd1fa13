/*
 * Callback that receives a loaded bitmap and whether it came from a cache.
 */
package com.ixronex.racing.wec;

import android.graphics.Bitmap;

public interface BitmapListener {

    public void onResponse(Bitmap response, boolean isCached);

}
