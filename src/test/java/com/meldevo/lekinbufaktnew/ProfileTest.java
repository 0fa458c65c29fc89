/*
 * Profile screen tests run against the backend that AppTest provides. They seed users, images,
 * likes and comments through userApi and imageApi, sign a user in, start ProfileActivity and then
 * poll its views with waitFor until the asynchronous loads show. The helpers that read the screen
 * return null while a view is not there yet, so they can be polled before layout without throwing.
 * One test covers the image grid's paging, the like and comment totals and a recreated grid page.
 * The other covers a moderator banning a user and the ban still holding after that user signs in
 * again.
 */
package com.meldevo.lekinbufaktnew;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.meldevo.lekinbufaktnew.rest.models.Authority;
import com.meldevo.lekinbufaktnew.rest.models.Image;
import com.meldevo.lekinbufaktnew.rest.models.ImageAndData;
import com.meldevo.lekinbufaktnew.rest.models.UserInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {
    private ProfileActivity open(UserInfo user) throws Exception {
        // The user is fetched again by id so the intent carries the server's current record, for
        // example with the image URL cleared by updateUserInfo, not the caller's local copy.
        user = userApi.getUserInfo(user.getId()).execute().body();
        return start(ProfileActivity.class, ProfileActivity.createIntent(RuntimeEnvironment.getApplication(), user));
    }

    private static ListAdapter grid(ProfileActivity activity) {
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        // A null adapter and a missing grid both come back as null, so a waitFor condition can
        // check for null first and then count.
        return grid == null ? null : grid.getAdapter();
    }

    private static Menu menu(ProfileActivity activity) {
        // Assumes the toolbar is always present, so no null check is made here.
        return ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu();
    }

    private static String text(ProfileActivity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // Null means the view is not in the layout at all; an empty TextView gives "" instead.
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void profileShowsTheUsersImagesAndTotals() throws Exception {
        UserInfo author = addUser("fb:1", "Ali");
        UserInfo fan = addUser("fb:2", "Vali");
        addImage(fan, "boshqa", true);
        Image image = null;
        // Adds 51 images with tags r1 to r51 and timestamps 1001 to 1051. Only the last one
        // returned, r51, is kept for the like and the comment, so each total below is exactly 1.
        for (int i = 1; i <= 51; i++) {
            Image added = new Image();
            added.setTag("r" + i);
            added.setTimestamp(1000 + i);
            // The same id is passed twice, so the author uploads as himself.
            image = imageApi.updateImageData2(author.getId(), author.getId(), new ImageAndData(added, null)).execute().body();
        }
        imageApi.updateImageLike(image.getId(), fan.getId()).execute();
        comment(image, fan, "zo'r", null);
        signIn(fan);

        ProfileActivity activity = open(author);
        assertEquals("Ali", text(activity, R.id.user_name));
        // The first page holds 50 images, so the 51st is not loaded yet.
        waitFor(() -> grid(activity) != null && grid(activity).getCount() == 50);
        ((GridView) activity.findViewById(R.id.grid_view)).setSelection(49);
        waitFor(() -> grid(activity).getCount() == 51);
        // Position 50 holding r1, the oldest timestamp, shows that the grid lists the newest
        // images first.
        assertEquals("r1", ((Image) grid(activity).getItem(50)).getTag());
        // The grid page's view made anew, as a pager does past its offscreen limit, shows the images again.
        FragmentManager pages = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getChildFragmentManager();
        // "android:switcher:<pager id>:0" is the tag FragmentPagerAdapter gives its first page.
        // Detaching and attaching it destroys and rebuilds that page's view.
        Fragment page = pages.findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
        pages.beginTransaction().detach(page).commitNow();
        pages.beginTransaction().attach(page).commitNow();
        // The rebuilt view starts again from the first page of 50 images.
        waitFor(() -> grid(activity) != null && grid(activity).getCount() == 50);
        waitFor(() -> "1 ta layk".equals(text(activity, R.id.likes_count)));
        assertEquals("1 ta izoh", text(activity, R.id.comments_count));
        // The signed-in fan has no moderator authority, so the ban action is not in the menu.
        assertNull(menu(activity).findItem(R.id.action_ban));

        // One's own profile has no grid.
        assertEquals(0, ((ViewGroup) open(fan).findViewById(R.id.content_frame)).getChildCount());
    }

    @Test
    public void moderatorBansTheUser() throws Exception {
        // The ADMIN authority is what puts the ban action in the menu.
        UserInfo moderator = addUser("fb:1", "Bosh", Authority.USER, Authority.ADMIN);
        UserInfo user = addUser("fb:2", "Vali");
        // Clearing the image URL on the server leaves the avatar to the app's own drawables, whose
        // resource id is checked after the ban.
        user.setImageUrl(null);
        userApi.updateUserInfo(user).execute();
        signIn(moderator);

        ProfileActivity activity = open(user);
        // This user has no images, so the likes total reads " - ". Waiting for it shows that the
        // profile has finished loading before the menu is used.
        waitFor(() -> " - ".equals(text(activity, R.id.likes_count)));
        menu(activity).performIdentifierAction(R.id.action_ban, 0);
        ImageView avatar = (ImageView) activity.findViewById(R.id.profile);
        waitFor(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() == R.drawable.avatar_small_banned);
        // The ban is checked on the server, not only on screen.
        assertEquals(true, userApi.getUserInfo(user.getId()).execute().body().isBanned());

        // The banned user signs in again on his own device: the ban holds.
        prefs.edit().putBoolean("USER_AUTH", true).putBoolean("USERINFOSENT", false).putLong("USERSERVERID", 0)
                .putString("UN", "Vali").putString("UUID", "fb:2").commit();
        // The preferences mimic a signed-in user whose info has not been sent yet and whose server
        // id is unknown (0). Starting MainActivity sends that info again.
        start(MainActivity.class, null);
        // The stored server id matches only after the server has answered, so the ban is checked
        // after the round trip.
        waitFor(() -> prefs.getLong("USERSERVERID", 0) == user.getId());
        assertEquals(true, userApi.getUserInfo(user.getId()).execute().body().isBanned());
    }
}
