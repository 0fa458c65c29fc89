/*
 * Search screen tests. Images are seeded as moderated or not, and queries go through the toolbar's
 * search view. The ACTION_SEARCH intent the activity starts is fed back into the same instance
 * with controller.newIntent, so several queries run in one screen. The tests check paging of
 * results, the intent that opens a tapped image in MainActivity, and that only the latest query's
 * results stay. A second test opens favourites from MainActivity's menu.
 */
package com.meldevo.lekinbufaktnew;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.meldevo.lekinbufaktnew.controller.FeedTypes;
import com.meldevo.lekinbufaktnew.rest.models.Image;
import com.meldevo.lekinbufaktnew.rest.models.ImageAndData;
import com.meldevo.lekinbufaktnew.rest.models.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTest {
    private ListAdapter grid(SearchActivity activity) {
        // Unlike ProfileTest's helper, this throws if the grid view is missing; only a null
        // adapter is passed through.
        return ((GridView) activity.findViewById(R.id.grid_view)).getAdapter();
    }

    @Test
    public void typedSearchShowsMatchesPagesOnAndOpensTheTappedImage() throws Exception {
        UserInfo author = addUser("fb:1", "Ali");
        addImage(author, "boshqa", true);
        // This image is not moderated, so it must never match "salom"; that is why the search
        // below counts 52, not 53.
        addImage(author, "salom kutilmoqda", false);
        // Adds "salom 1" to "salom 52" with rising timestamps. Newest first, item 0 is "salom 52"
        // and item 51 is "salom 1".
        for (int i = 1; i <= 52; i++) {
            Image image = new Image();
            image.setTag("salom " + i);
            image.setModerated(true);
            image.setTimestamp(1000 + i);
            imageApi.updateImageData2(author.getId(), author.getId(), new ImageAndData(image, null)).execute();
        }

        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, null).setup();
        SearchActivity activity = controller.get();
        // An uppercase query finding lowercase tags shows that matching ignores case.
        search(controller, "SALOM");

        waitFor(() -> grid(activity) != null && grid(activity).getCount() == 50);
        assertEquals("salom 52", ((Image) grid(activity).getItem(0)).getTag());
        GridView gridView = (GridView) activity.findViewById(R.id.grid_view);
        // Reaching position 49 loads the second page, 50 + 2 = 52 items.
        gridView.setSelection(49);
        waitFor(() -> grid(activity).getCount() == 52);

        // Tapping the last item opens MainActivity at cursor 51, in the search feed, with the
        // query as typed and the whole loaded list of 52.
        gridView.performItemClick(null, 51, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(51, open.getIntExtra("CURSOR_POSITION", -1));
        assertEquals(FeedTypes.Search, open.getSerializableExtra("FEED_TYPE"));
        assertEquals("SALOM", open.getStringExtra("SEARCH_TEXT"));
        assertEquals("salom 1", ((List<Image>) open.getSerializableExtra("SEARCH_LIST")).get(51).getTag());

        // A second query in the same screen shows only its own results, and a tap opens the tapped one.
        search(controller, "boshqa");
        waitFor(() -> grid(activity) != null && grid(activity).getCount() == 1);
        gridView.performItemClick(null, 0, 0);
        assertEquals("boshqa", ((List<Image>) shadowOf(activity).getNextStartedActivity().getSerializableExtra("SEARCH_LIST")).get(0).getTag());
        search(controller, "yomgir");
        // A query with no matches gives no count to wait for, so the wait is on the private
        // loading flag. The adapter may then be null or empty.
        waitFor(() -> !(Boolean) ReflectionHelpers.getField(activity, "loading"));
        assertEquals(0, grid(activity) == null ? 0 : grid(activity).getCount());

        // A query sent before the last one was answered: the late answer is dropped.
        search(controller, "salom");
        search(controller, "boshqa");
        waitFor(() -> grid(activity) != null && grid(activity).getCount() == 1 && !(Boolean) ReflectionHelpers.getField(activity, "loading"));
        // Real sleep and then a 100 ms step give a late "salom" answer time to arrive and be
        // handled, so the unchanged count shows it was dropped.
        Thread.sleep(300);
        step(100);
        assertEquals(1, grid(activity).getCount());
    }

    /** Types the query and submits it. */
    private void search(ActivityController<SearchActivity> controller, String text) {
        // Opening the search action shows the search view, whose first child is taken as its text
        // field. The editor action makes the activity start an ACTION_SEARCH intent, which
        // newIntent delivers back to the same activity.
        SearchActivity activity = controller.get();
        ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        EditText query = (EditText) ((android.view.ViewGroup) activity.findViewById(R.id.search_view)).getChildAt(0);
        query.setText(text);
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        controller.newIntent(search);
    }

    @Test
    public void favouritesShowTheImagesTheUserLiked() throws Exception {
        UserInfo me = addUser("fb:1", "Ali");
        Image liked = addImage(me, "yoqdi", true);
        addImage(me, "boshqa", true);
        // Only one of the two images is liked, so the favourites grid must show exactly that one.
        imageApi.updateImageLike(liked.getId(), me.getId()).execute();
        signIn(me);

        MainActivity main = start(MainActivity.class, null);
        // The favourites item starts SearchActivity, and that intent is started here to open the
        // screen.
        shadowOf(main).clickMenuItem(R.id.action_favorites);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SearchActivity activity = start(SearchActivity.class, intent);
        waitFor(() -> grid(activity) != null && grid(activity).getCount() == 1);
        assertEquals(liked.getId(), ((Image) grid(activity).getItem(0)).getId());
    }
}
