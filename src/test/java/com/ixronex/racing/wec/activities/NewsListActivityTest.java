/*
 * Tests the news list. news() builds fixture stories with a creation time some days back. The
 * first test checks newest-first order, a tap that starts the detail screen for a result with
 * every id, the result's id scrolling the list, and a pull that loads a newly written story at the
 * top. The others check the no-network panel when nothing is cached and the network is set to
 * mobile, and that a recycled row for a story without a photo shows the placeholder.
 */
package com.ixronex.racing.wec.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixronex.racing.wec.BackendTestCase;
import com.ixronex.racing.wec.R;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class NewsListActivityTest extends BackendTestCase {

    /**
     * The created time is an ISO string for now minus daysOld, so newer stories have smaller
     * daysOld. The body is HTML with a bold id.
     */
    static String news(int id, int daysOld) {
        return "{'id': " + id + ", 'title': 'Story " + id + "', 'teaser': 'Teaser " + id + "', 'body': '<p>Body <b>"
                + id + "</b></p>', 'photo': 'http://api.racing.example:8082/n" + id + ".png', 'created': '"
                + DateTime.now().minusDays(daysOld).toString() + "'}";
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A single drag from y 10 down to y 400 over 200 ms, the pull-down gesture for refresh.
     */
    private static void pull(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    @Test
    public void listsTheNewsNewestFirstOpensAnItemAndScrollsBackToTheOneShown() throws Exception {
        StringBuilder items = new StringBuilder("[");
        // Id n is 10−n days old, so story 8 is the newest at 2 days and story 1 the oldest at 9.
        for (int id = 1; id <= 8; id++) {
            items.append(id > 1 ? ", " : "").append(news(id, 10 - id));
        }
        write("news.json", items + "]");
        NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.news_list);

        idleUntil(() -> list.getAdapter().getCount() == 8);

        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Story 8", text(first, R.id.news_title));
        // The date shows in the app's short pattern, not the ISO string stored.
        assertEquals(DateTime.now().minusDays(2).toString(app.getShortDatePattern()), text(first, R.id.news_created));
        assertEquals("Story 7", text(list.getAdapter().getView(1, null, list), R.id.news_title));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The detail screen is started for a result, so it is read from the for-result queue.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NewsDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra("news_id", -1));
        assertEquals("Story 7", intent.getStringExtra("news_title"));
        // All ids are sent newest first, in list order, for the detail pager.
        assertArrayEquals(new int[]{8, 7, 6, 5, 4, 3, 2, 1}, intent.getIntArrayExtra("news_item_ids"));

        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, new Intent().putExtra("news_item_id", 4));
        // Newest first, the order is 8, 7, 6, 5, 4, so returning id 4 must scroll position 4 to
        // the top.
        idleUntil(() -> list.getFirstVisiblePosition() == 4);

        // The list is returned to the top and the test waits for it before the pull.
        list.setSelection(0);
        idleUntil(() -> list.getFirstVisiblePosition() == 0);
        // Story 9 is 0 days old, so after the refresh it must be row 0 and the count must reach 9.
        write("news.json", items + ", " + news(9, 0) + "]");
        pull(activity.findViewById(R.id.pull_to_refresh));
        idleUntil(() -> list.getAdapter().getCount() == 9);
        assertEquals("Story 9", text(list.getAdapter().getView(0, null, list), R.id.news_title));
    }

    @Test
    public void offlineWithNothingCachedShowsTheNoNetworkPanel() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_network).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void aRecycledPhotoRowForAnItemWithoutAPhotoShowsThePlaceholder() throws Exception {
        // Story 3's photo name resolves to this copied image, while story 1's photo field is
        // removed below.
        Files.copy(Paths.get("stubs/data/images/news.png"), data.resolve("n3.png"), StandardCopyOption.REPLACE_EXISTING);
        write("news.json", "[" + news(1, 9).replace("'photo': 'http://api.racing.example:8082/n1.png', ", "") + ", "
                + news(2, 8) + ", " + news(3, 7) + ", " + news(4, 6) + "]");
        NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.news_list);
        idleUntil(() -> list.getAdapter().getCount() == 4);

        // Row 1 shows story 3 with its 64 px photo; row 3 is story 1, which has none
        View row = list.getAdapter().getView(1, null, list);
        ImageView image = (ImageView) row.findViewById(R.id.news_image);
        idleUntil(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 64);
        // Row 3 is story 1, with no photo. Reusing the row of story 3 must replace its 64 px image
        // with the placeholder, which is 96 wide.
        list.getAdapter().getView(3, row, list);

        idleUntil(() -> image.getDrawable().getIntrinsicWidth() == 96);
    }
}
