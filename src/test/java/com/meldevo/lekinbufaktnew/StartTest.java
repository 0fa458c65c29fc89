/*
 * Checks that a first start of MainActivity shows the newest of two images first in the main feed
 * pager. It also checks that running the services the start launched stores a push token and sets
 * the lekinbufakt preference.
 */
package com.meldevo.lekinbufaktnew;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.meldevo.lekinbufaktnew.rest.models.UserInfo;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {
    @Test
    public void startShowsTheFirstImageOfTheMainFeed() throws Exception {
        UserInfo author = addUser("fb:1", "Ali");
        addImage(author, "older", true);
        addImage(author, "newest", true);

        final MainActivity activity = start(MainActivity.class, null);
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        waitFor(() -> pager.getAdapter().getCount() == 2);
        final ImageView image = (ImageView) pager.findViewById(R.id.image);
        waitFor(() -> image.getDrawable() != null);
        // BackendServer sorts feeds by timestamp and then by id, newest first, so the image added
        // second leads even when both share a millisecond.
        assertEquals("newest", ((com.meldevo.lekinbufaktnew.rest.models.Image) image.getTag()).getTag());

        // The first start registers for push messages.
        runStartedServices();
        waitFor(() -> prefs.getString("TOKEN", null) != null);
        assertTrue(prefs.getBoolean("lekinbufakt", false));
    }
}
