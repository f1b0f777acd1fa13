/*
 * Replacement for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh), which no registry
 * here serves: wires a PullToRefreshLayout to its listener.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    private OnRefreshListener listener;

    public static ActionBarPullToRefresh from(Activity activity) {
        return new ActionBarPullToRefresh();
    }

    /**
     * Every child of the layout is pullable; this replacement knows no other kind.
     */
    public ActionBarPullToRefresh allChildrenArePullable() {
        return this;
    }

    public ActionBarPullToRefresh listener(OnRefreshListener listener) {
        this.listener = listener;
        return this;
    }

    public void setup(PullToRefreshLayout layout) {
        layout.setOnRefreshListener(listener);
    }
}
