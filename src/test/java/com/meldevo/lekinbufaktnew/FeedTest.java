/*
 * Checks how the feeds page through images. put stores tagged images with set timestamps and no
 * bytes. The tests then start MainActivity or SearchActivity, and tag reads which Image the
 * current pager page holds. Paging to the end, the extra feeds a moderator sees and opening a
 * search result in the main pager are covered.
 */
package com.meldevo.lekinbufaktnew;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.meldevo.lekinbufaktnew.rest.models.Authority;
import com.meldevo.lekinbufaktnew.rest.models.Image;
import com.meldevo.lekinbufaktnew.rest.models.ImageAndData;
import com.meldevo.lekinbufaktnew.rest.models.UserInfo;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedTest extends AppTest {
    /** An image with a set timestamp (no bytes: the feeds page by timestamp). */
    private void put(UserInfo user, String tag, boolean moderated, long time) throws Exception {
        Image image = new Image();
        image.setTag(tag);
        image.setModerated(moderated);
        image.setTimestamp(time);
        // Null data stores only the image's metadata, and the response is not read.
        imageApi.updateImageData2(user.getId(), user.getId(), new ImageAndData(image, null)).execute();
    }

    private static View page(ViewPager pager) {
        // For a FragmentStatePagerAdapter, instantiateItem returns the fragment already made for
        // that position, so this reads the live page and does not build a new one.
        return ((ImageFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private static String tag(ViewPager pager) {
        // The image view's view tag holds the shown Image, and that Image's own tag names it.
        return ((Image) page(pager).findViewById(R.id.image).getTag()).getTag();
    }

    /** Lets a request that went out come back (real time passes). */
    private void settle() {
        // The one-element array lets the lambda count its calls: waitFor returns on the 41st,
        // after 41 frames and 41 short real sleeps.
        int[] n = {0};
        waitFor(() -> ++n[0] > 40);
    }

    private void swipe(ViewPager pager, int position) {
        pager.setCurrentItem(position);
        // 300 ms of frames lets the page change finish and the new page's fragment load.
        step(300);
    }

    @Test
    public void mainFeedLoadsTheNextPageNearTheEndUntilEmpty() throws Exception {
        UserInfo ali = addUser("fb:1", "Ali");
        // Though newest, the unmoderated image is left out of a signed-out feed. So the first
        // 20-item page holds i26 down to i7, and i26 is item 0.
        put(ali, "pending", false, 1000);
        for (int i = 2; i <= 26; i++) {
            put(ali, "i" + i, true, i);
        }
        MainActivity activity = start(MainActivity.class, null);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        waitFor(() -> pager.getAdapter().getCount() == 20);
        assertEquals("i26", tag(pager));
        // Position 14, six from the end of 20, asks for nothing. Position 15, five from the end,
        // fetches the next page, which holds the last 5 (i6 to i2).
        swipe(pager, 14);
        settle();
        assertEquals(20, pager.getAdapter().getCount());
        swipe(pager, 15);
        waitFor(() -> pager.getAdapter().getCount() == 25);
        swipe(pager, 24);
        assertEquals("i2", tag(pager));
        settle();
        // The empty page ends the paging: an image put in later is not asked for.
        put(ali, "late", true, 1);
        // The request made at the last item came back empty, so going back one no longer asks for
        // more.
        swipe(pager, 23);
        settle();
        assertEquals(25, pager.getAdapter().getCount());
    }

    @Test
    public void moderatorGetsPendingImagesInMainAndCollectiveFeeds() throws Exception {
        UserInfo ali = addUser("fb:1", "Ali");
        UserInfo boss = addUser("fb:2", "Boss", Authority.ADMIN);
        put(ali, "plain", true, 1);
        put(boss, "staff", true, 2);
        put(ali, "pending", false, 3);
        imageApi.updateImageLike(1L, boss.getId()).execute();
        signIn(boss);
        MainActivity activity = start(MainActivity.class, null);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        // As an admin the main feed holds all three images, newest first, so it opens on the
        // unmoderated one with its alert shown.
        waitFor(() -> pager.getAdapter().getCount() == 3);
        assertEquals("pending", tag(pager));
        assertTrue(shown(page(pager).findViewById(R.id.alert_view)));

        shadowOf(activity).clickMenuItem(R.id.action_collective_feed);
        waitFor(() -> pager.getAdapter().getCount() == 2);
        assertEquals("pending", tag(pager));
        assertEquals(activity.getString(R.string.collective_feed), activity.getTitle().toString());

        // The top feed opens on the image liked above, which is moderated, so no alert shows.
        shadowOf(activity).clickMenuItem(R.id.action_top_feed);
        waitFor(() -> pager.getAdapter().getCount() == 2);
        assertEquals("plain", tag(pager));
        assertFalse(shown(page(pager).findViewById(R.id.alert_view)));
    }

    @Test
    public void searchResultOpensAtTheTappedImageAndPagesOnInTheSearch() throws Exception {
        UserInfo ali = addUser("fb:1", "Ali");
        put(ali, "cat two", true, 20);
        put(ali, "cat one", true, 30);
        SearchActivity search = start(SearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "cat"));
        GridView grid = (GridView) search.findViewById(R.id.grid_view);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // Put after the search loaded, so the pager only finds them by fetching the search's next
        // page. dog does not match; cat old does and follows cat two.
        put(ali, "dog", true, 10);
        put(ali, "cat old", true, 5);
        // Taps position 1, the second result, which is cat two since results come newest first.
        grid.performItemClick(null, 1, 1);

        Intent next = shadowOf(search).getNextStartedActivity();
        MainActivity activity = start(MainActivity.class, next);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        // The pager holds the two loaded results plus the one match from the next page, and it
        // opens at the tapped position.
        waitFor(() -> pager.getAdapter().getCount() == 3);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("cat two", tag(pager));
        swipe(pager, 2);
        assertEquals("cat old", tag(pager));
    }
}
