package com.meldevo.lekinbufaktnew.controller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import com.meldevo.lekinbufaktnew.App;
import com.meldevo.lekinbufaktnew.rest.models.Authority;
import com.meldevo.lekinbufaktnew.rest.models.UserInfo;
import com.meldevo.lekinbufaktnew.rest.retrofit.ServiceGenerator;
import com.meldevo.lekinbufaktnew.rest.retrofit.UserEndPoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Static helpers shared by the screens: the signed-in user from preferences, image addresses,
 * files and counts. initActivity keeps the application context for the helpers that take none.
 */
public class AppController {
    private static final int THUMBNAIL_SIZE = 200;
    private static Context context;

    public static void initActivity(Activity activity) {
        context = activity.getApplicationContext();
    }

    /**
     * The social network token of the signed-in user, or null when there is none.
     */
    public static String getAuthToken() {
        return context == null ? null : PreferenceManager.getDefaultSharedPreferences(context).getString("SNT", null);
    }

    public static String getMessageId() {
        return UUID.randomUUID().toString();
    }

    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void showToken(Context context, String token) {
        Toast.makeText(context, token, Toast.LENGTH_LONG).show();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isNetworkAvailable() {
        if (context == null) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 999 stays "999", 1500 becomes "1.5K", 2000 "2K" and 2500000 "2.5M".
     */
    public static String formatCount(long count) {
        if (count < 1000) {
            return String.valueOf(count);
        }
        String suffix = count < 1000000 ? "K" : "M";
        double value = count < 1000000 ? count / 1000.0 : count / 1000000.0;
        String text = String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10);
        return (text.endsWith(".0") ? text.substring(0, text.length() - 2) : text) + suffix;
    }

    public static String buildImageUrl(String baseUrl, String imageId) {
        return baseUrl + "api/v1/images/file/" + imageId;
    }

    public static Calendar getCalendar() {
        return Calendar.getInstance();
    }

    public static File getStorageDirectory() {
        File directory = new File(Environment.getExternalStorageDirectory(), "lekinbufakt");
        directory.mkdirs();
        return directory;
    }

    /**
     * A readable file with the uri's content: the path of a file uri, or the media store's DATA
     * column of a content uri, or else (no such column, or not readable) a copy in the cache.
     */
    public static String getRealPath(Context context, Uri uri) {
        String path = null;
        if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        } else {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column >= 0 && cursor.moveToFirst()) {
                    path = cursor.getString(column);
                }
                cursor.close();
            }
        }
        if (path != null && new File(path).canRead()) {
            return path;
        }
        File copy = new File(context.getCacheDir(), "shared_image");
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(copy);
            out.write(toByteArray(in));
            out.close();
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
        return copy.getPath();
    }

    /** The same readable file as getRealPath, under the name ImageActivity also calls. */
    public static String getFilePath(Context context, Uri uri) {
        return getRealPath(context, uri);
    }

    /**
     * Writes a JPEG of at most 200 px a side next to the image and returns its path. An image
     * that cannot be decoded is its own thumbnail.
     */
    public static String getThumbnailPath(String imagePath) {
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            return imagePath;
        }
        float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        File file = new File(getStorageDirectory(), "thumb_" + new File(imagePath).getName());
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(bitmapToByteArray(thumbnail));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return imagePath;
        }
        return file.getPath();
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * The signed-in user as the login and the server stored it. An id of 0 means signed out.
     */
    public static UserInfo loadUser(SharedPreferences prefs) {
        UserInfo user = new UserInfo();
        user.setId(prefs.getLong("USERSERVERID", 0));
        user.setUserId(prefs.getString("UUID", null));
        user.setName(prefs.getString("UN", null));
        user.setEmail(prefs.getString("USER_EMAIL", null));
        user.setImageUrl(prefs.getString("USER_IU", null));
        user.setSocialNetwork(prefs.getString("USER_SOC_NET", null));
        return user;
    }

    /**
     * Sends the signed-in user's info to the server and stores the id and authority it answers
     * with, as the ACTIVATED message does.
     */
    public static void sendUserInfo(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        UserEndPoint endPoint = ServiceGenerator.createService(UserEndPoint.class, App.getBaseUrl());
        endPoint.updateUserInfo(loadUser(prefs)).enqueue(new Callback<UserInfo>() {
            @Override
            public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                UserInfo userInfo = response.body();
                if (userInfo != null) {
                    prefs.edit()
                            .putLong("USERSERVERID", userInfo.getId())
                            .putString("UID", userInfo.getUserId())
                            .putBoolean("YRM", userInfo.getAuthorities().contains(Authority.ADMIN))
                            .putBoolean("USERINFOSENT", true)
                            .apply();
                }
            }

            @Override
            public void onFailure(Call<UserInfo> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }
}
