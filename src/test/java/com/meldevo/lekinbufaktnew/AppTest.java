/*
 * Prepares each UI test: a Robolectric app, its default preferences, the shared backend and two
 * REST clients are set before the test, and the backend is stopped after it. Tests seed data
 * through the clients. They fake a sign-in by writing the preference keys the app reads, then
 * start activities through their full lifecycle. They then drive the main looper with waitFor or
 * step until the UI reaches the wanted state. waitFor mixes looper frames with short real sleeps,
 * so answers finished on other threads get delivered.
 */
package com.meldevo.lekinbufaktnew;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.meldevo.lekinbufaktnew.controller.AppController;
import com.meldevo.lekinbufaktnew.rest.models.Authority;
import com.meldevo.lekinbufaktnew.rest.models.Image;
import com.meldevo.lekinbufaktnew.rest.models.ImageAndData;
import com.meldevo.lekinbufaktnew.rest.models.ImageComment;
import com.meldevo.lekinbufaktnew.rest.models.ImageData;
import com.meldevo.lekinbufaktnew.rest.models.UserInfo;
import com.meldevo.lekinbufaktnew.rest.retrofit.ImageInfoEndPoint;
import com.meldevo.lekinbufaktnew.rest.retrofit.UserEndPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import backend.BackendServer;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as it starts on a device, against a fresh backend stand-in, and puts data in
 * through the backend's own endpoints, as other clients would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public abstract class AppTest {
    /**
     * The same default preference store the app reads, so values written here are seen by the
     * activities a test starts afterwards.
     */
    protected SharedPreferences prefs;
    /**
     * Taken from TestApp's static field, so the app and these clients talk to one server.
     */
    protected BackendServer backend;
    protected ImageInfoEndPoint imageApi;
    protected UserEndPoint userApi;

    @Before
    public void startApp() {
        // Spinners animate without end: frames only advance as the tests step the clock.
        ShadowChoreographer.setPaused(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        backend = TestApp.backend;
        // Retrofit requires a base URL ending in a slash, which addUser also relies on when it
        // appends the avatar path.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(backend.getBaseUrl())
                .addConverterFactory(JacksonConverterFactory.create()).build();
        imageApi = retrofit.create(ImageInfoEndPoint.class);
        userApi = retrofit.create(UserEndPoint.class);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Steps the main looper 16 ms at a time until the condition holds, for up to 30 s.
     */
    protected void waitFor(Callable<Boolean> condition) {
        // The 30 s limit is wall-clock time, not looper time. Each pass runs one 16 ms frame and
        // then sleeps 5 ms for real. A null result counts as not done, and an exception from the
        // condition fails the test at once as an AssertionError.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                Boolean done = condition.call();
                if (done != null && done) {
                    return;
                }
                Thread.sleep(5);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    protected void step(int millis) {
        // Only whole 16 ms frames run and the remainder is dropped, with no real sleep. For
        // example, step(100) runs 6 frames (96 ms) and step(10) runs none.
        for (int i = 0; i < millis / 16; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /**
     * Plays the system's part for the services the app started: each runs with its intent.
     */
    @SuppressWarnings("unchecked")
    protected void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        // Each call removes the intent it returns, so the loop ends once the queue is empty.
        // Services started by these services join the queue and are run as well.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Each queued intent must name its component, since the service class is loaded by
            // that name.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // setup takes the activity through create, start, post-create and resume and makes it
        // visible, so views exist when the test reads them.
        controller.setup();
        return controller.get();
    }

    protected UserInfo addUser(String uuid, String name, Authority... authorities) throws IOException {
        UserInfo user = new UserInfo();
        user.setUserId(uuid);
        user.setName(name);
        user.setImageUrl(backend.getBaseUrl() + "avatar/" + name);
        // With no authorities given the user is a plain USER; a moderator needs ADMIN passed in.
        user.setAuthorities(Arrays.asList(authorities.length == 0 ? new Authority[]{Authority.USER} : authorities));
        // Returns the server's copy, which carries the id the backend assigned; later calls use
        // that id.
        return userApi.updateUserInfo(user).execute().body();
    }

    /**
     * Uploads a small PNG for the user, as the app's upload does.
     */
    protected Image addImage(UserInfo user, String tag, boolean moderated) throws IOException {
        Image image = new Image();
        image.setTag(tag);
        image.setType("image/png");
        image.setModerated(moderated);
        ImageData data = new ImageData();
        data.setImage(pngBytes());
        data.setThumbnail(data.getImage());
        // Returns the stored image, whose id likes and comments refer to.
        return imageApi.updateImageData2(user.getId(), user.getId(), new ImageAndData(image, data)).execute().body();
    }

    protected static byte[] pngBytes() throws IOException {
        return AppController.toByteArray(RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.avatar_small));
    }

    /**
     * Saves a comment (a reply when parentId is set), as the app's send does.
     */
    protected ImageComment comment(Image image, UserInfo user, String text, Long parentId) throws IOException {
        ImageComment comment = new ImageComment();
        comment.setImageInfoId(image.getId());
        comment.setUserId(user.getId());
        comment.setText(text);
        comment.setParentId(parentId);
        return imageApi.saveImageComment(comment).execute().body();
    }

    /**
     * The state a sign-in leaves once the server has answered.
     */
    protected void signIn(UserInfo user) {
        // Writes the keys the app checks: signed in, user info already sent, the server id, the
        // user id under both UID and UUID, and the name under UN. YRM is set true only for an
        // ADMIN user. commit writes synchronously, so an activity started next sees these values.
        prefs.edit().putBoolean("USER_AUTH", true).putBoolean("USERINFOSENT", true)
                .putLong("USERSERVERID", user.getId()).putString("UID", user.getUserId())
                .putString("UUID", user.getUserId()).putString("UN", user.getName())
                .putBoolean("YRM", user.getAuthorities().contains(Authority.ADMIN)).commit();
    }

    protected static boolean shown(View view) {
        // A missing view counts as not shown, so a lookup that finds nothing gives false instead
        // of throwing.
        return view != null && view.getVisibility() == View.VISIBLE;
    }
}
