/*
 * Drives one image page of the main feed. It covers the image load and its retry, a tap that
 * toggles full screen, a downward fling that opens a summary of likes and comments, and an upward
 * fling that opens the comments panel. That panel is used for sending, liking, replying and
 * closing. open stores the first fragment and its view in fields that text, fling and cell read,
 * so it must run before them. fragment.getState() tells which panel is open: the tests expect 0
 * for none, 1 for the summary and 2 for comments.
 */
package com.meldevo.lekinbufaktnew;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevo.lekinbufaktnew.rest.models.Image;
import com.meldevo.lekinbufaktnew.rest.models.ImageAndData;
import com.meldevo.lekinbufaktnew.rest.models.ImageComment;
import com.meldevo.lekinbufaktnew.rest.models.ImageData;
import com.meldevo.lekinbufaktnew.rest.models.UserInfo;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImageViewerTest extends AppTest {
    /**
     * Set by open and read by every helper; each test seeds the backend first and then calls open
     * once.
     */
    private MainActivity activity;
    private ImageFragment fragment;
    private View page;

    /** Starts the app on its main feed and waits for the first image. */
    private void open() {
        activity = start(MainActivity.class, null);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        // Waits for both images in the adapter and a page attached to the pager, since the
        // fragment's view is read next.
        waitFor(() -> pager.getAdapter().getCount() > 0 && pager.getChildCount() > 0);
        // The first fragment in the manager is taken as the page for item 0.
        fragment = (ImageFragment) activity.getSupportFragmentManager().getFragments().get(0);
        page = fragment.getView();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** A finger drags the image vertically by dy in 10 ms steps and lifts it. */
    private void fling(int dy) {
        View image = page.findViewById(R.id.image);
        long t = android.os.SystemClock.uptimeMillis();
        float x = image.getWidth() / 2f;
        float y = image.getHeight() / 2f;
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Three moves 10 ms apart carry the finger 3 * dy from the centre, so fling(100) ends 300
        // px lower, and it lifts at 30 ms.
        for (int i = 1; i <= 3; i++) {
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i, 0));
        }
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y + dy * 3, 0));
    }

    private Intent nextStarted() {
        Intent[] next = new Intent[1];
        // Polls until a start is recorded, running frames between polls; the array carries the
        // intent out of the lambda.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void failedLoadShowsRetryAndATapTogglesFullScreen() throws Exception {
        UserInfo ali = addUser("fb:1", "Ali");
        Image image = new Image();
        image.setTag("salom");
        image.setModerated(true);
        // Stored with metadata only, so the page's image load fails and the retry text shows.
        image = imageApi.updateImageData2(ali.getId(), ali.getId(), new ImageAndData(image, null)).execute().body();
        open();
        ImageView view = (ImageView) page.findViewById(R.id.image);
        waitFor(() -> shown(page.findViewById(R.id.fragment_error_content)));
        assertEquals(activity.getString(R.string.connection_error_retry), text(R.id.error_text));

        ImageData data = new ImageData();
        data.setImage(pngBytes());
        // Adds bytes to the same stored image, so pressing retry now finds data.
        imageApi.updateImageData2(ali.getId(), null, new ImageAndData(image, data)).execute();
        page.findViewById(R.id.try_again_button).performClick();
        waitFor(() -> view.getDrawable() != null);
        assertFalse(shown(page.findViewById(R.id.fragment_error_content)));

        // With the action bar shown the image sits below it, so its top is above 0. Full screen
        // hides the bar, moves the image to 0 and sets FULL_SCREEN.
        int barTop = view.getTop();
        assertTrue(barTop > 0);
        view.performClick();
        step(100);
        assertTrue(prefs.getBoolean("FULL_SCREEN", false));
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(0, view.getTop());
        view.performClick();
        step(100);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(barTop, view.getTop());
    }

    @Test
    public void flingDownShowsTheSummaryAndBackClosesIt() throws Exception {
        UserInfo ali = addUser("fb:1", "Ali");
        UserInfo bob = addUser("fb:2", "Bob");
        UserInfo cem = addUser("fb:3", "Cem");
        Image image = addImage(ali, "salom", true);
        imageApi.updateImageLike(image.getId(), bob.getId()).execute();
        imageApi.updateImageLike(image.getId(), cem.getId()).execute();
        // The seeded two likes and one comment are the counts the summary must show below.
        comment(image, cem, "zo'r", null);
        open();
        // A downward drag opens the summary (state 1) and hides the action bar.
        fling(100);
        waitFor(() -> fragment.getState() == 1 && shown(page.findViewById(R.id.fragment_summary_content)));
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals("Ali", text(R.id.user_name));
        assertEquals("salom", text(R.id.tag));
        // The counts arrive after the summary opens, so they are waited for instead of read at
        // once.
        waitFor(() -> text(R.id.likes_count).equals(String.format(activity.getString(R.string.likes), 2)));
        assertEquals(String.format(activity.getString(R.string.comments), 1), text(R.id.comments_count));
        RecyclerView likers = (RecyclerView) page.findViewById(R.id.likes_count_recycler_view);
        RecyclerView commenters = (RecyclerView) page.findViewById(R.id.comments_count_recycler_view);
        waitFor(() -> likers.getChildCount() == 2 && commenters.getChildCount() == 1);

        // The first liker row opens ProfileActivity with that user's UserInfo under USER.
        likers.getChildAt(0).performClick();
        Intent profile = nextStarted();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(bob.getId(), ((UserInfo) profile.getSerializableExtra("USER")).getId());

        // Back closes the open panel instead of finishing the activity, and the action bar
        // returns.
        activity.onBackPressed();
        waitFor(() -> fragment.getState() == 0);
        assertFalse(shown(page.findViewById(R.id.fragment_summary_content)));
        assertFalse(activity.isFinishing());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    private String cell(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void flingUpShowsCommentsToSendLikeAndUnlike() throws Exception {
        UserInfo ali = addUser("fb:1", "Ali");
        UserInfo bob = addUser("fb:2", "Bob");
        Image image = addImage(ali, "salom", true);
        ImageComment first = comment(image, bob, "birinchi", null);
        open();
        fling(-100);
        waitFor(() -> fragment.getState() == 2 && shown(page.findViewById(R.id.fragment_comments_content)));
        RecyclerView list = (RecyclerView) page.findViewById(R.id.comments_recycler_view);
        waitFor(() -> list.getChildCount() == 1);

        // Signed out, sending or liking asks for a login; its result reloads the comments.
        View send = page.findViewById(R.id.send_comment_button);
        send.performClick();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Masking to the low 16 bits would also match a code a fragment started, which keeps its
        // index in the upper bits. The exact checks below show the code here is plain 5431.
        assertEquals(5431, login.requestCode & 0xffff);
        list.getChildAt(0).findViewById(R.id.unlike_layout).performClick();
        assertEquals(5431, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        list.getChildAt(0).findViewById(R.id.like_layout).performClick();
        login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5431, login.requestCode);
        // The login is faked by writing the preferences and liking the first comment on the
        // server. The reload that the result triggers must then show 1 like.
        signIn(ali);
        imageApi.likeComment(first.getId(), ali.getId()).execute();
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null);
        waitFor(() -> list.getChildCount() == 1 && cell(list, 0, R.id.comment_like_counter).equals("1"));

        EditText edit = (EditText) page.findViewById(R.id.comment);
        // With an empty field, send posts nothing and only starts an animation on the field.
        send.performClick();
        assertNotNull(edit.getAnimation());
        edit.setText("ikkinchi");
        send.performClick();
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("ikkinchi", cell(list, 1, R.id.comment_text_view));
        // The row is clicked before the menu item so the reply acts on that comment, as the
        // IMAGE_COMMENT extra below shows.
        list.getChildAt(1).performClick();
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.action_reply));
        Intent replies = nextStarted();
        assertEquals(CommentRepliesActivity.class.getName(), replies.getComponent().getClassName());
        assertEquals("ikkinchi", ((ImageComment) replies.getSerializableExtra("IMAGE_COMMENT")).getText());

        // Unlike after a like moves the vote: likes fall to 0 as unlikes rise to 1, and the next
        // like reverses it.
        list.getChildAt(0).findViewById(R.id.unlike_layout).performClick();
        waitFor(() -> cell(list, 0, R.id.comment_unlike_counter).equals("1") && cell(list, 0, R.id.comment_like_counter).equals("0"));
        list.getChildAt(0).findViewById(R.id.like_layout).performClick();
        waitFor(() -> cell(list, 0, R.id.comment_like_counter).equals("1") && cell(list, 0, R.id.comment_unlike_counter).equals("0"));

        // Overscrolling the list down by more than 50 px closes the panel; less does not.
        list.scrollBy(0, -30);
        // A negative dy scrolls toward the top. 30 px stays under the 50 px limit, so after 400 ms
        // the panel is still open, while the later 80 px closes it.
        step(400);
        assertEquals(2, fragment.getState());
        list.scrollBy(0, -80);
        waitFor(() -> fragment.getState() == 0 && !shown(page.findViewById(R.id.fragment_comments_content)));
    }

    @Test
    public void commentMenuOnAListThatFailedToLoadDoesNothing() throws Exception {
        addImage(addUser("fb:1", "Ali"), "salom", true);
        open();
        waitFor(() -> ((ImageView) page.findViewById(R.id.image)).getDrawable() != null);
        // With the server stopped, the comments request fails and the panel opens with no rows.
        backend.stop();
        fling(-100);
        waitFor(() -> fragment.getState() == 2);
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.action_reply));
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.action_show_profile));
        // Neither context action may start an activity when no comment list loaded.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aLikeAnsweredAfterScrollingAwayUpdatesItsOwnComment() throws Exception {
        UserInfo ali = addUser("fb:1", "Ali");
        Image image = addImage(ali, "salom", true);
        // 40 comments make the list longer than the screen, so scrolling pushes row 0 off it and
        // its view gets reused.
        for (int i = 0; i < 40; i++) {
            comment(image, ali, "c" + i, null);
        }
        signIn(ali);
        open();
        fling(-100);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.comments_recycler_view);
        waitFor(() -> fragment.getState() == 2 && list.getChildCount() > 0);
        // The like goes out for the first row, then the list scrolls two heights on before the
        // answer can arrive.
        list.getChildAt(0).findViewById(R.id.like_layout).performClick();
        list.scrollBy(0, 2 * list.getHeight());
        // Waits on the server, not the UI, for the like to be stored; the first comment returned
        // is taken as c0.
        waitFor(() -> imageApi.getImageComments(image.getId(), null, ali.getId()).execute().body().get(0).getLikes() == 1);
        // The real sleep lets the app's own answer arrive, and the frames let it be applied.
        Thread.sleep(300);
        step(100);
        // Each visible row must show the text of its own adapter position, so the late answer did
        // not land in a reused row.
        for (int row = 0; row < list.getChildCount(); row++) {
            assertEquals("c" + list.getChildAdapterPosition(list.getChildAt(row)), cell(list, row, R.id.comment_text_view));
        }
        list.scrollToPosition(0);
        waitFor(() -> cell(list, 0, R.id.comment_text_view).equals("c0") && cell(list, 0, R.id.comment_like_counter).equals("1"));
    }
}
