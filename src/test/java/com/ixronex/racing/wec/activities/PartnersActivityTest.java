/*
 * Checks that the partners screen loads each partner's logo and that tapping a row opens a browser
 * only when that partner has a website. Both fixture partners share one logo URL, served from a
 * copied image; partner 1 has a website and partner 2 does not.
 */
package com.ixronex.racing.wec.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixronex.racing.wec.BackendTestCase;
import com.ixronex.racing.wec.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.nio.file.Paths;

public class PartnersActivityTest extends BackendTestCase {

    @Test
    public void listsThePartnersLogosAndATapOpensAWebsiteWhereThereIsOne() throws Exception {
        // The logo URL points at the stub server, so the image file must be in its data folder
        // before the screen requests it; REPLACE_EXISTING allows reruns.
        Files.copy(Paths.get("stubs/data/images/partner.png"), data.resolve("logo.png"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        write("partners.json", "[{'id': 1, 'logo': 'http://api.racing.example:8082/logo.png', "
                + "'website': 'http://partner.example/'}, {'id': 2, 'logo': 'http://api.racing.example:8082/logo.png'}]");
        PartnersActivity activity = Robolectric.buildActivity(PartnersActivity.class).setup().get();
        ListView partners = (ListView) activity.findViewById(R.id.partners_list);

        // Only the first row's logo is waited on; the second uses the same URL, so it is asserted
        // right after without a further wait.
        idleUntil(() -> partners.getChildCount() == 2
                && ((ImageView) partners.getChildAt(0).findViewById(R.id.partner_logo)).getDrawable() != null);
        assertNotNull(((ImageView) partners.getChildAt(1).findViewById(R.id.partner_logo)).getDrawable());

        // Tapping partner 1 should start a VIEW intent for its website URL.
        partners.performItemClick(partners.getChildAt(0), 0, 0);
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("http://partner.example/", website.getDataString());

        // Partner 2 has no website, so no activity should be started at all.
        partners.performItemClick(partners.getChildAt(1), 1, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
