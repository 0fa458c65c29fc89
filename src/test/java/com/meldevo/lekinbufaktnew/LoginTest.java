/*
 * Covers sign-in from the launcher's login screen for each provider and by email sign-up, plus the
 * token header and the start-up send that follow. Each provider class has a static
 * setSignedInAccount that tests set before clicking a button and the After method clears.
 * openLogin seeds an image and reaches LoginActivity from the launcher menu. A path counts as
 * signed in when assertSessionSent succeeds and the activity finishes with RESULT_OK.
 * assertSessionSent reads the stored preferences, fetches the user from the server and comments as
 * that user. Email sign-up runs through a started service and a message given to
 * GcmListenerService.
 */
package com.meldevo.lekinbufaktnew;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.meldevo.lekinbufaktnew.gcm.GcmListenerService;
import com.meldevo.lekinbufaktnew.rest.models.Image;
import com.meldevo.lekinbufaktnew.rest.models.ImageComment;
import com.meldevo.lekinbufaktnew.rest.models.UserInfo;
import com.meldevo.lekinbufaktnew.rest.retrofit.ServiceGenerator;
import com.meldevo.lekinbufaktnew.rest.retrofit.UserEndPoint;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.ok.android.sdk.Odnoklassniki;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {
    /**
     * Set by openLogin or by the test itself, and commented on by assertSessionSent.
     */
    private Image image;

    @After
    public void signOutStandIns() {
        // The static accounts would outlive the test, so each is reset to signed out here.
        LoginButton.setSignedInAccount(null, null, null);
        Auth.setSignedInAccount(null);
        Odnoklassniki.setSignedInAccount(null, null);
    }

    /** Signed out, the profile menu of the launcher opens the login screen for result 5431. */
    private LoginActivity openLogin() throws Exception {
        image = addImage(addUser("fb:1", "Ali"), "salom", true);
        MainActivity main = start(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.action_profile);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(5431, login.requestCode);
        return (LoginActivity) start(LoginActivity.class, login.intent);
    }

    /** The server holds the signed-in user under the stored id, and that id can comment. */
    private void assertSessionSent(String name, String uuid) throws Exception {
        // Waits for a non-zero server id, 0 being the default for none stored yet.
        waitFor(() -> prefs.getLong("USERSERVERID", 0) != 0);
        long id = prefs.getLong("USERSERVERID", 0);
        assertTrue(prefs.getBoolean("USER_AUTH", false) && prefs.getBoolean("USERINFOSENT", false));
        assertEquals(uuid, prefs.getString("UUID", null));
        UserInfo user = userApi.getUserInfo(id).execute().body();
        assertEquals(name, user.getName());
        assertEquals(uuid, user.getUserId());
        ImageComment comment = new ImageComment();
        comment.setUserId(id);
        comment.setImageInfoId(image.getId());
        comment.setText("zo'r");
        // A comment saved under the stored id shows that the server knows that id.
        assertTrue(imageApi.saveImageComment(comment).execute().isSuccessful());
    }

    private static void assertReturnedOk(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private static boolean showsText(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window for the string, so it finds text shown in any view.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void facebookSignInSendsTheSession() throws Exception {
        LoginActivity login = openLogin();
        // The account the Facebook button will find: a token for user id 77 and profile JSON with
        // name and email. The session uuid becomes fb: plus that id.
        LoginButton.setSignedInAccount(new AccessToken("fbt", "77", new Date(4102444800000L)),
                new JSONObject().put("name", "Vali").put("email", "v@x.uz"), "http://pic/77");
        login.findViewById(R.id.loginFacebook).performClick();
        assertSessionSent("Vali", "fb:77");
        assertReturnedOk(login);
        assertEquals("v@x.uz", prefs.getString("USER_EMAIL", null));
    }

    @Test
    public void googleSignInSendsTheSession() throws Exception {
        LoginActivity login = openLogin();
        Auth.setSignedInAccount(new GoogleSignInAccount("g1", "gt", "g@x.uz", "Gulnora", Uri.parse("http://pic/g1")));
        // The user cancels the account picker first: still signed out.
        login.findViewById(R.id.loginGoogleSignIn).performClick();
        // The cancelled picker leaves the activity open and nothing stored.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(login.isFinishing() || prefs.getBoolean("USER_AUTH", false));
        login.findViewById(R.id.loginGoogleSignIn).performClick();
        ShadowActivity.IntentForResult google = shadowOf(login).getNextStartedActivityForResult();
        // The picker is started for request 5121. Its OK result, with an empty intent, makes the
        // app read the account set above, whose email becomes the uuid.
        assertEquals(5121, google.requestCode);
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_OK, new Intent());
        assertSessionSent("Gulnora", "g@x.uz");
        assertReturnedOk(login);
    }

    @Test
    public void okSignInSendsTheSession() throws Exception {
        LoginActivity login = openLogin();
        // The uid becomes the uuid ok:5; this path is waited out until the login screen finishes.
        Odnoklassniki.setSignedInAccount("okt", new JSONObject().put("name", "Olim").put("uid", "5").put("has_email", false));
        login.findViewById(R.id.loginOdnoklassniki).performClick();
        waitFor(login::isFinishing);
        assertReturnedOk(login);
        assertSessionSent("Olim", "ok:5");
    }

    @Test
    public void facebookSignInEndsWhenItsGraphRequestsFail() throws Exception {
        LoginActivity login = openLogin();
        LoginButton.setSignedInAccount(new AccessToken("fbt", "77", new Date(4102444800000L)), new JSONObject(), "http://pic/77");
        login.findViewById(R.id.loginFacebook).performClick();
        // The token is revoked before the picture and profile requests are answered.
        LoginButton.setSignedInAccount(null, null, null);
        assertSessionSent(null, "fb:77");
        assertReturnedOk(login);
        assertNull(prefs.getString("USER_IU", null));
    }

    /** A service made after the token changed sends the new one. */
    @Test
    public void servicesSendTheTokenStoredWhenTheyAreMade() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records each request's Authorization header, "null" when absent, and answers 204 with no
        // body.
        server.createContext("/", exchange -> {
            seen.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        start(MainActivity.class, null);
        // No SNT value is stored yet, so this request carries no header.
        ServiceGenerator.createService(UserEndPoint.class, url).getUserInfo(1L).execute();
        prefs.edit().putString("SNT", "t1").commit();
        // A service made after SNT is set sends a Basic header built from it, as the second
        // recorded value shows.
        ServiceGenerator.createService(UserEndPoint.class, url).getUserInfo(1L).execute();
        // Both execute calls are synchronous, so the handler has seen both requests before the
        // server stops.
        server.stop(0);
        assertEquals(Arrays.asList("null", "Basic dDE6dDE="), seen);
    }

    @Test
    public void withoutAnAccountEveryPathStaysSignedOut() throws Exception {
        LoginActivity login = openLogin();
        // With no account set, Facebook does nothing, Google is cancelled and Odnoklassniki ends
        // in the error text.
        login.findViewById(R.id.loginFacebook).performClick();
        login.findViewById(R.id.loginGoogleSignIn).performClick();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        login.findViewById(R.id.loginOdnoklassniki).performClick();
        step(500);
        assertTrue(showsText(login, R.string.something_went_wrong));
        assertFalse(login.isFinishing());
        assertFalse(prefs.getBoolean("USER_AUTH", false));
        assertEquals(0, prefs.getLong("USERSERVERID", 0));
    }

    /** A start with a session that never reached the server sends it. */
    @Test
    public void startSendsAnUnsentSession() throws Exception {
        image = addImage(addUser("fb:1", "Ali"), "salom", true);
        // A signed-in session with USERINFOSENT false and no server id; starting the app must post
        // it and store the id.
        prefs.edit().putBoolean("USER_AUTH", true).putBoolean("USERINFOSENT", false)
                .putString("UN", "Vali").putString("UUID", "fb:77").commit();
        start(MainActivity.class, null);
        assertSessionSent("Vali", "fb:77");
    }

    private SignUpActivity openSignUp(LoginActivity login) {
        login.findViewById(R.id.sign_up_mail).performClick();
        ShadowActivity.IntentForResult signUp = shadowOf(login).getNextStartedActivityForResult();
        // Sign-up is started for result 6314 and then run as its own activity.
        assertEquals(6314, signUp.requestCode);
        return (SignUpActivity) start(SignUpActivity.class, signUp.intent);
    }

    private SignUpActivity submit(SignUpActivity signUp, String name, String password) {
        ((EditText) signUp.findViewById(R.id.user_name)).setText(name);
        ((EditText) signUp.findViewById(R.id.password)).setText(password);
        signUp.findViewById(R.id.sign_up_button).performClick();
        return signUp;
    }

    private void reply(String result) {
        // The message the service gets for a registration answer, where result is success or
        // failed.
        Intent message = new Intent().putExtra("messageType", "USER_REGISTRATION").putExtra("result", result)
                .putExtra("userName", "a@b.uz").putExtra("password", "sir");
        // Runs the service directly with that intent, then lets frames pass so the screen reacts.
        Robolectric.buildService(GcmListenerService.class, message).create().startCommand(0, 1);
        step(500);
    }

    @Test
    public void emailSignUpSignsInAndSendsTheSession() throws Exception {
        LoginActivity login = openLogin();
        // The spaces around the name are trimmed before sending, as the logged message shows.
        SignUpActivity signUp = submit(openSignUp(login), " a@b.uz ", "sir");
        // Running the started service hands the registration to GoogleCloudMessaging, whose log
        // entry is then awaited.
        runStartedServices();
        waitFor(() -> ShadowLog.getLogsForTag("GoogleCloudMessaging").stream()
                .anyMatch(log -> log.msg.contains("{messageType=USER_REG, password=sir, userName=a@b.uz}")));
        reply("success");
        assertReturnedOk(signUp);
        // The login screen is given the sign-up's OK result by hand, which signs in with mail:
        // plus the name.
        shadowOf(login).receiveResult(new Intent(login, SignUpActivity.class), Activity.RESULT_OK, null);
        assertSessionSent("a@b.uz", "mail:a@b.uz");
        assertReturnedOk(login);
    }

    @Test
    public void emailSignUpShowsErrors() throws Exception {
        // A blank name puts an error on the name field and an empty password one on the password
        // field. Neither starts the ACTION_USER_SIGN_IN service.
        SignUpActivity signUp = submit(openSignUp(openLogin()), " ", "sir");
        assertNotNull(((EditText) signUp.findViewById(R.id.user_name)).getError());
        submit(signUp, "a@b.uz", "");
        assertNotNull(((EditText) signUp.findViewById(R.id.password)).getError());
        assertTrue(shadowOf(signUp.getApplication()).getAllStartedServices().stream()
                .noneMatch(service -> "com.meldevo.lekinbufaktnew.ACTION_USER_SIGN_IN".equals(service.getAction())));

        // A failed reply shows the failure text and keeps the sign-up screen open, still signed
        // out.
        reply("failed");
        assertTrue(showsText(signUp, R.string.sign_up_failed));
        assertFalse(signUp.isFinishing());
        assertFalse(prefs.getBoolean("USER_AUTH", false));
    }
}
