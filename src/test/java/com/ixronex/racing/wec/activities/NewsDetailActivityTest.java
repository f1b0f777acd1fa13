/*
 * Tests NewsDetailActivity, which pages through the ids passed from the list. The pager must open
 * at the tapped id, and that page must show its position, title, date, teaser and rendered body.
 * Back must return the id then shown as the result. A second test holds the request queue while
 * pages are swiped out of view, then checks that every page, including a detached one, still
 * receives its item once requests run.
 */
package com.ixronex.racing.wec.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ixronex.racing.wec.BackendTestCase;
import com.ixronex.racing.wec.R;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class NewsDetailActivityTest extends BackendTestCase {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesFromTheTappedItemAndBackHandsTheShownIdBack() throws Exception {
        // Stories 1, 2 and 3 are 3, 2 and 1 days old, and the ids array lists them newest first.
        // Tapped id 2 is therefore index 1.
        write("news.json", "[" + NewsListActivityTest.news(1, 3) + ", " + NewsListActivityTest.news(2, 2) + ", "
                + NewsListActivityTest.news(3, 1) + "]");
        Intent intent = new Intent().putExtra("news_id", 2).putExtra("news_title", "Story 2")
                .putExtra("news_item_ids", new int[]{3, 2, 1});
        NewsDetailActivity activity = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());

        View page = null;
        // Pages are found by their "news_item" argument because the manager also holds the
        // neighbouring pages.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("news_item") == 2) {
                page = fragment.getView();
            }
        }
        // A final copy, so the lambda can capture it.
        View shown = page;
        idleUntil(() -> text(shown, R.id.news_title).length() > 0);

        assertEquals("2 of 3", text(shown, R.id.news_total));
        assertEquals("Story 2", text(shown, R.id.news_title));
        assertEquals(DateTime.now().minusDays(2).toString(app.getShortDatePattern()), text(shown, R.id.news_created));
        assertEquals("Teaser 2", text(shown, R.id.news_teaser));
        // The body fixture is HTML that renders as "Body 2". trim() drops the whitespace the
        // rendered paragraph leaves.
        assertEquals("Body 2", text(shown, R.id.news_body).trim());

        // Index 2 is story 1, so back must report id 1, and the result code is RESULT_CANCELED.
        pager.setCurrentItem(2);
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("news_item_id", -1));
    }

    @Test
    public void pagesSwipedAwayBeforeTheirItemsArriveAreLeftAlone() throws Exception {
        write("news.json", "[" + NewsListActivityTest.news(1, 4) + ", " + NewsListActivityTest.news(2, 3) + ", "
                + NewsListActivityTest.news(3, 2) + ", " + NewsListActivityTest.news(4, 1) + "]");
        Intent intent = new Intent().putExtra("news_id", 4).putExtra("news_title", "Story 4")
                .putExtra("news_item_ids", new int[]{4, 3, 2, 1});
        // With the queue stopped, no page has its item yet when the pager moves.
        app.getRequestQueue().stop();
        NewsDetailActivity activity = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
        List<NewsDetailActivity.NewsItemFragment> left = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            left.add((NewsDetailActivity.NewsItemFragment) fragment);
        }

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3, false);
        assertNull(left.get(0).getActivity());
        app.getRequestQueue().start();

        // Each page, including the one already detached, must still get its item set once the
        // queued requests are answered.
        idleUntil(() -> left.stream().allMatch(page -> page.item != null));
    }
}
