/*
 * Settings, about and share screen tests. The settings test reads the preference list to show the
 * stored token, switches notification sound off and checks its effect on a pushed post
 * notification. It then changes the language and waits for both the open activities to be
 * recreated. The about test taps the first link in the about text by touch coordinates, with and
 * without the page's app installed. The share test registers a fake send target and checks the
 * intent sent to it.
 */
package com.meldevo.lekinbufaktnew;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.meldevo.lekinbufaktnew.gcm.GcmListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
    @Test
    public void settingsShowTokenSwitchSoundAndChangeLanguage() {
        // The version row shows this stored token in a toast when tapped.
        prefs.edit().putString("TOKEN", "tok-1").commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity oldMain = main.get();
        shadowOf(oldMain).clickMenuItem(R.id.action_settings);
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, shadowOf(oldMain).getNextStartedActivity()).setup();
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.content_frame);
        final ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Four rows are expected: the version row at position 1 and the sound switch at position
        // 2.
        waitFor(() -> list.getChildCount() == 4);

        list.performItemClick(list.getChildAt(1), 1, 1); // version
        assertEquals("tok-1", ShadowToast.getTextOfLatestToast());
        list.performItemClick(list.getChildAt(2), 2, 2); // sound off
        // The post is pushed straight to the service after the switch, so the setting must be read
        // when the notification is built.
        Robolectric.buildService(GcmListenerService.class, new Intent()
                .putExtra("messageType", "NEW_POST").putExtra("title", "T").putExtra("body", "B")).create().startCommand(0, 1);
        Notification post = shadowOf(settings.get().getSystemService(android.app.NotificationManager.class)).getNotification(4656);
        assertEquals(Notification.DEFAULT_VIBRATE, post.defaults);

        // The old instances are kept so that recreation can be seen as new objects behind both
        // controllers.
        SettingsActivity oldSettings = settings.get();
        // Robolectric's recreate needs the view roots' frames to run by themselves.
        ShadowChoreographer.setPaused(false);
        ((ListPreference) fragment.findPreference("APLOC")).setValue("ru");
        waitFor(() -> main.get() != oldMain && settings.get() != oldSettings);
        assertEquals("Настройки", settings.get().getTitle().toString());
        // The fragment is looked up again because the old one belonged to the destroyed activity.
        fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals("Русский", fragment.findPreference("APLOC").getSummary().toString());
    }

    @Test // Legacy graphics lays no text out, so the tap needs native graphics.
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void facebookLinkOpensAppOrMobileSite() {
        AboutActivity about = start(AboutActivity.class, null);
        TextView text = (TextView) about.findViewById(R.id.about_text);
        // The tap needs the text layout, which exists only after the view is laid out.
        waitFor(() -> text.getLayout() != null);
        tap(text);
        assertEquals("https://m.facebook.com/examplepage", shadowOf(about).getNextStartedActivity().getDataString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(about.getPackageManager()).installPackage(facebook);
        tap(text);
        assertEquals("fb://page/examplepage", shadowOf(about).getNextStartedActivity().getDataString());
    }

    private void tap(TextView text) {
        Spanned spanned = (Spanned) text.getText();
        // Aims two characters into the first URLSpan so the point falls inside the link, not on
        // its edge. A text with no URLSpan throws here on index 0.
        int at = spanned.getSpanStart(spanned.getSpans(0, spanned.length(), URLSpan.class)[0]) + 2;
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(at);
        // Layout positions are relative to the text area, so the view's total padding is added to
        // reach view coordinates. y is the middle of the line that holds the offset.
        float x = layout.getPrimaryHorizontal(at) + text.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point, which the view handles as a tap.
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void shareSendsTheShownImageToThePickedApp() throws Exception {
        // A single moderated image, so the pager holds exactly one page to share.
        addImage(addUser("fb:1", "Ali"), "salom", true);
        ResolveInfo chat = new ResolveInfo();
        chat.nonLocalizedLabel = "Chat";
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.chat";
        chat.activityInfo.name = "com.chat.Send";
        MainActivity main = start(MainActivity.class, null);
        // The fake "Chat" target is registered for text/plain ACTION_SEND, so the share dialog
        // lists it first.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        waitFor(() -> pager.getAdapter().getCount() == 1);
        shadowOf(main).clickMenuItem(R.id.action_share);
        ShareDialogActivity share = start(ShareDialogActivity.class, shadowOf(main).getNextStartedActivity());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Chat", dialog.getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog).clickOnItem(0);
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals("com.chat.Send", sent.getComponent().getClassName());
        // The subject is the image's tag, and the text begins with the app's base URL.
        assertEquals("salom", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(App.getBaseUrl()));
        // Picking a target also finishes the share activity.
        waitFor(share::isFinishing);
    }
}
