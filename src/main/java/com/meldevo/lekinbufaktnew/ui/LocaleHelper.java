/*
 * Static helpers that share one language preference and the system notification service.
 * applyLocale reads the saved language, makes it the default Locale and writes it into a context's
 * resources; updateLocale does this for both the given context and the application context, so
 * strings loaded through either match. The notification methods build a NotificationCompat
 * notification whose PendingIntent request code equals the notification id, then post it through
 * notify. showShareDialog builds its own chooser from the installed ACTION_SEND handlers.
 */
package com.meldevo.lekinbufaktnew.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.meldevo.lekinbufaktnew.AnnounceActivity;
import com.meldevo.lekinbufaktnew.MainActivity;
import com.meldevo.lekinbufaktnew.R;
import com.meldevo.lekinbufaktnew.controller.ShareObject;

import java.util.List;
import java.util.Locale;

/**
 * Applies the language chosen in settings (APLOC, "uz" by default) and shows the app's
 * notifications and share dialog in it.
 */
public class LocaleHelper {
    /**
     * Used both as the notification id and the PendingIntent request code, so each call replaces
     * the previous unseen-images notification instead of adding another.
     */
    private static final int UNSEEN_IMAGES_NOTIFICATION = 4657;

    public static void applyLocale(Context context, Configuration configuration) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString("APLOC", "uz");
        // The stored value is used unchecked as a language code; an unknown code still yields a
        // Locale, and its strings fall back to the default resources.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        // The current configuration is copied first to keep density, orientation and the other
        // fields; only then is the locale replaced, so this order matters.
        configuration.setTo(context.getResources().getConfiguration());
        configuration.locale = locale;
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    public static void updateLocale(Context context) {
        // Each call gets a fresh Configuration because applyLocale overwrites it whole with setTo.
        applyLocale(context, new Configuration());
        // The application context is updated as well, so text loaded through it uses the same
        // language as the activity.
        applyLocale(context.getApplicationContext(), new Configuration());
    }

    public static int getColor(Context context) {
        return ContextCompat.getColor(context, R.color.imageBackground);
    }

    /**
     * A post notification: a tap opens AnnounceActivity with the title and text. A time of 0
     * keeps the notification's own time.
     */
    public static void showNotification(Context context, int id, String title, String text, long time, boolean sound, boolean vibration) {
        Intent intent = new Intent(context, AnnounceActivity.class);
        // The "TITLE" and "TEXT" extras carry the post into AnnounceActivity.
        intent.putExtra("TITLE", title);
        intent.putExtra("TEXT", text);
        // Using id as the request code keeps notifications with different ids from sharing one
        // PendingIntent; with FLAG_UPDATE_CURRENT, a repeated id swaps in the new title and text.
        // setDefaults ORs the flags: sound alone gives DEFAULT_SOUND, and neither gives 0, a
        // notification with no sound and no vibration.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.avatar_small)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setDefaults((sound ? Notification.DEFAULT_SOUND : 0) | (vibration ? Notification.DEFAULT_VIBRATE : 0))
                .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        // A negative time is skipped the same way as 0.
        if (time > 0) {
            builder.setWhen(time);
        }
        notify(context, id, builder.build());
    }

    public static void showUnseenImages(Context context, int count) {
        // Zero minutes dates the notification to now.
        showUnseenImages(context, count, 0);
    }

    /**
     * The unseen images notification: a tap opens MainActivity. The images arrived the given
     * number of minutes ago.
     */
    public static void showUnseenImages(Context context, int count, int minutes) {
        // This intent carries no extras, so a tap only opens MainActivity.
        Intent intent = new Intent(context, MainActivity.class);
        // setWhen moves the time back: 5 minutes gives now minus 300000 ms. The long literal keeps
        // the product from overflowing int, which would otherwise happen above 35791 minutes.
        // setNumber shows the count on the notification.
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.avatar_small)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.unseen_images, count))
                .setNumber(count)
                .setWhen(System.currentTimeMillis() - minutes * 60000L)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, UNSEEN_IMAGES_NOTIFICATION, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        notify(context, UNSEEN_IMAGES_NOTIFICATION, notification);
    }

    /**
     * Every notification goes through here, so all ids share one space: a showNotification id
     * equal to the unseen-images id would replace that notification.
     */
    private static void notify(Context context, int id, Notification notification) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }

    /**
     * Lists the apps that take a shared text. Picking one sends it the subject and message;
     * closing the dialog either way calls the dismiss listener.
     */
    public static void showShareDialog(final Activity activity, final ShareObject shareObject, DialogInterface.OnDismissListener dismissListener) {
        final Intent sendIntent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        final PackageManager packageManager = activity.getPackageManager();
        final List<ResolveInfo> apps = packageManager.queryIntentActivities(sendIntent, 0);
        // labels[i] is the name of apps.get(i), so the dialog's item index picks the app directly.
        // With no handlers, the dialog shows only its title.
        CharSequence[] labels = new CharSequence[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            labels[i] = apps.get(i).loadLabel(packageManager);
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.share_with)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ResolveInfo app = apps.get(which);
                        // Each pick copies the template, so the shared sendIntent never gains a
                        // component or extras.
                        Intent intent = new Intent(sendIntent);
                        // Naming the exact activity sends the text straight to the chosen app,
                        // with no second system chooser.
                        intent.setClassName(app.activityInfo.packageName, app.activityInfo.name);
                        intent.putExtra(Intent.EXTRA_SUBJECT, shareObject.getSubject());
                        intent.putExtra(Intent.EXTRA_TEXT, shareObject.getMessage());
                        activity.startActivity(intent);
                    }
                })
                .create();
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }
}
