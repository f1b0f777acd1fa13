/*
 * Replacement for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh), which no registry
 * here serves: the listener that a pull calls.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

    public void onRefreshStarted(View view);
}
