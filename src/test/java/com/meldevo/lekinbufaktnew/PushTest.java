/*
 * Push and upstream messaging tests. push turns key and value pairs into an Intent and runs
 * GcmListenerService on it once. Each test then reads the effects from SharedPreferences, from the
 * notifications posted, and from the broadcasts Robolectric recorded. Messages the app sends
 * upstream are read back from ShadowLog under the "GoogleCloudMessaging" tag, so those assertions
 * match logged text. AnnounceActivity's form and InstanceIDListenerService's registration are
 * covered through the same log.
 */
package com.meldevo.lekinbufaktnew;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmPubSub;
import com.meldevo.lekinbufaktnew.gcm.GcmListenerService;
import com.meldevo.lekinbufaktnew.gcm.InstanceIDListenerService;
import com.meldevo.lekinbufaktnew.rest.models.Authority;
import com.meldevo.lekinbufaktnew.rest.models.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {
    /**
     * Shared by the helpers to reach the notification manager and preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The arguments alternate key and value, so ("messageType", "AV", "version", "7") gives two
     * extras. An odd count throws ArrayIndexOutOfBoundsException on the last key. Every value is a
     * String, so the handler must parse numbers itself.
     */
    private void push(String... pairs) {
        Intent intent = new Intent();
        for (int i = 0; i < pairs.length; i += 2) {
            intent.putExtra(pairs[i], pairs[i + 1]);
        }
        // create and then startCommand with flags 0 and startId 1 run the service's start path at
        // once, before push returns.
        Robolectric.buildService(GcmListenerService.class, intent).create().startCommand(0, 1);
    }

    private static String upstream() {
        // Joins every message logged so far under the tag, one per line. A contains check
        // therefore matches anything sent earlier in the same test.
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleCloudMessaging")) {
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }

    private Notification notification(int id) {
        // The ids used here are 4656 for a new post and 4657 for unseen images.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private List<Intent> broadcasts() {
        // Broadcasts come back in the order they were sent, which the index-based assertions rely
        // on.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void announcementNeedsBothFieldsThenGoesUpstream() throws Exception {
        AnnounceActivity activity = start(AnnounceActivity.class, null);
        EditText title = (EditText) activity.findViewById(R.id.new_post_title);
        EditText text = (EditText) activity.findViewById(R.id.new_post_text);
        // The send button is taken as the third child (index 2) of the form that holds the title
        // field.
        ViewGroup form = (ViewGroup) title.getParent();
        // Both fields are empty, so both get errors and no service is started to send anything.
        form.getChildAt(2).performClick();
        assertEquals(activity.getString(R.string.title_not_filled), title.getError().toString());
        assertEquals(activity.getString(R.string.message_not_filled), text.getError().toString());
        assertNull(shadowOf(activity).getNextStartedService());

        title.setText("Yangilik");
        text.setText("Salom hammaga");
        form.getChildAt(2).performClick();
        // Sending goes through a started service, so it is run here before the sent toast is
        // awaited.
        runStartedServices();
        waitFor(() -> activity.getString(R.string.new_post_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The expected text fixes the order in which the fields are logged: body, messageType,
        // title.
        assertTrue(upstream().contains("body=Salom hammaga, messageType=NEW_POST, title=Yangilik"));
    }

    @Test
    public void registrationStoresTokenAndSignsInKnownUser() throws Exception {
        // A first registration with no stored user. It stores the token, sets TAV to 1 and TSTS,
        // subscribes to the topic and sends REGISTRATION, but no USER_REG.
        Robolectric.buildService(InstanceIDListenerService.class).create().startCommand(0, 1);
        runStartedServices();
        waitFor(() -> prefs.getString("TOKEN", null) != null);
        assertEquals(1, prefs.getInt("TAV", 0));
        assertTrue(prefs.getBoolean("TSTS", false));
        assertTrue(app.getSharedPreferences(GcmPubSub.PREFS, 0).getStringSet("topics", null).contains("/topics/lekinbufakt"));
        assertTrue(upstream().contains("messageType=REGISTRATION"));
        assertFalse(upstream().contains("USER_REG"));

        // A refresh once registered, with a stored user: registration again plus the sign-in.
        prefs.edit().putString("UN", "ali").putString("UP", "secret").commit();
        // Now a user name and password are stored, so the refresh sends USER_REG with them as
        // well.
        Robolectric.buildService(InstanceIDListenerService.class).create().startCommand(0, 1);
        runStartedServices();
        waitFor(() -> upstream().contains("messageType=USER_REG, password=secret, userName=ali"));
    }

    @Test
    public void simpleMessagesStorePreferences() {
        // Each message type writes its own keys. top_list_size goes to "top_size" and SETREF's
        // count to "RCount". AL's ids array of JSON objects spreads each object's pair into
        // preferences, so "ad2" becomes "x2".
        push("messageType", "YRM");
        push("messageType", "AL", "location", "uz", "MainActivity", "ad-main", "ids", "[{\"ad1\":\"x1\"},{\"ad2\":\"x2\"}]");
        push("messageType", "AV", "version", "7");
        push("messageType", "FHS", "server", "http://other.example/", "top_list_size", "30");
        // 123456789012 does not fit in an int, so it must be parsed and stored as a long.
        push("messageType", "ART", "time", "123456789012");
        push("messageType", "SETREF", "count", "4");
        // Messages of a type the table lacks, or of none, are passed over.
        push("messageType", "NEW_TYPE", "count", "9");
        // A message with no type, like NEW_TYPE above, must not throw and must not overwrite
        // RCount, which stays 4 from SETREF.
        push("count", "9");
        assertTrue(prefs.getBoolean("YRM", false));
        assertEquals("uz", prefs.getString("AL", null));
        assertEquals("ad-main", prefs.getString("MainActivity", null));
        assertEquals("x2", prefs.getString("ad2", null));
        assertEquals(7, prefs.getInt("AV", 0));
        assertEquals("http://other.example/", prefs.getString("FHS", null));
        assertEquals(30, prefs.getInt("top_size", 0));
        assertEquals(123456789012L, prefs.getLong("ART", 0));
        assertEquals(4, prefs.getInt("RCount", 0));
    }

    @Test
    public void signInResultsAreStoredOnlyOnSuccessAndBroadcast() {
        // A failed sign-in stores nothing but is still broadcast. A successful registration stores
        // UN and UP. Each result goes out as its own broadcast action, in push order.
        push("messageType", "USER_SIGN_IN", "result", "fail", "userName", "bad", "password", "p0");
        assertNull(prefs.getString("UN", null));
        push("messageType", "USER_REGISTRATION", "result", "success", "userName", "ali", "password", "p1");
        assertEquals("ali", prefs.getString("UN", null));
        assertEquals("p1", prefs.getString("UP", null));
        List<Intent> sent = broadcasts();
        assertEquals("com.meldevo.lekinbufaktnew.ACTION_USER_SIGN_IN", sent.get(0).getAction());
        assertEquals("fail", sent.get(0).getStringExtra("result"));
        assertEquals("com.meldevo.lekinbufaktnew.ACTION_USER_REGISTRATION", sent.get(1).getAction());
        assertEquals("ali", sent.get(1).getStringExtra("userName"));
    }

    @Test
    public void imagePackagesAddUpInTheUnseenNotification() {
        // Package counts add up across messages (2 + 3 = 5); minutes has no effect on the total.
        // The notification's number, its text and the stored count all read 5, and tapping it
        // opens MainActivity.
        push("messageType", "IMAGE_PACKAGE", "packageCount", "2", "minutes", "5");
        push("messageType", "IMAGE_PACKAGE", "packageCount", "3", "minutes", "1");
        assertEquals(5, prefs.getInt("UNSEEN_IMAGE_COUNT", 0));
        Notification unseen = notification(4657);
        assertEquals(5, unseen.number);
        assertEquals(app.getString(R.string.unseen_images, 5), shadowOf(unseen).getContentText().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(unseen.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void activatedFetchesTheUserFromTheServer() throws Exception {
        UserInfo admin = addUser("fb:7", "Vali", Authority.USER, Authority.ADMIN);
        // Only the server id is stored locally. The handler fetches that user and stores its
        // "fb:7" id in UID, sets YRM and USER_ACTIVATED, and asks open activities to recreate.
        prefs.edit().putLong("USERSERVERID", admin.getId()).commit();
        push("messageType", "ACTIVATED");
        assertEquals("fb:7", prefs.getString("UID", null));
        assertEquals(admin.getId(), prefs.getLong("USERSERVERID", 0));
        assertTrue(prefs.getBoolean("YRM", false));
        assertTrue(prefs.getBoolean("USER_ACTIVATED", false));
        assertEquals("com.meldevo.lekinbufaktnew.ACTION_RECREATE_ACTIVITIES", broadcasts().get(0).getAction());
    }

    @Test
    public void newPostNotificationOpensThePost() {
        // Sound is on by default, so the post notification both sounds and vibrates. Its content
        // intent, started as is, shows the title and body in AnnounceActivity.
        push("messageType", "NEW_POST", "title", "Yangilik", "body", "Salom hammaga");
        Notification post = notification(4656);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, post.defaults);
        Intent open = shadowOf(post.contentIntent).getSavedIntent();
        AnnounceActivity activity = start(AnnounceActivity.class, open);
        assertEquals("Yangilik", activity.getTitle().toString());
        assertEquals("Salom hammaga", ((TextView) activity.findViewById(R.id.post_text)).getText().toString());
        assertTrue(shown(activity.findViewById(R.id.post_text)));
    }
}
