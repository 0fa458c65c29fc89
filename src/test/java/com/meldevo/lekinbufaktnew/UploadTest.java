/*
 * Drives ImageActivity through each way of adding an image and checks what BackendServer ends up
 * holding. The ways are a gallery pick, a camera capture, an image shared from another app, a
 * typed phrase turned into a picture, and the moderator sync menu. A test creates users, signs in,
 * opens the activity through MainActivity's menu or a share intent, and answers the tag dialog
 * through send(). It then waits for the activity to finish and reads the upload back through
 * imageApi and backend.imageBytes. The nested content providers are registered per test with
 * Robolectric.setupContentProvider to serve picked, camera or shared URIs.
 */
package com.meldevo.lekinbufaktnew;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.meldevo.lekinbufaktnew.rest.models.Authority;
import com.meldevo.lekinbufaktnew.rest.models.Image;
import com.meldevo.lekinbufaktnew.rest.models.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends AppTest {
    /**
     * Bytes last written by picture(); tests compare the uploaded image against them.
     */
    private byte[] png;

    /**
     * Starts ImageActivity from the very intent that MainActivity's new-image menu item launched,
     * so it gets the same extras as in the app.
     */
    private ImageActivity open() {
        MainActivity main = start(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.action_new_image);
        return start(ImageActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /**
     * Writes a fresh PNG to path and keeps the same bytes in png, so a later assertArrayEquals
     * compares against exactly what was offered.
     */
    private Uri picture(String path) throws Exception {
        png = pngBytes();
        FileOutputStream out = new FileOutputStream(path);
        out.write(png);
        out.close();
        return Uri.fromFile(new File(path));
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Child 0 of the flipper is the chooser page. In these tests, button 0 opens the gallery
     * picker, 1 the camera and 2 the phrase editor.
     */
    private View chooserButton(ImageActivity activity, int index) {
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.view_flipper);
        return ((ViewGroup) flipper.getChildAt(0)).getChildAt(index);
    }

    /** Waits for the add page, presses send and answers the dialog with the tag. */
    private AlertDialog send(ImageActivity activity, String tag) {
        waitFor(() -> activity.findViewById(R.id.send_button) != null);
        activity.findViewById(R.id.send_button).performClick();
        // The latest dialog is the one the send button just opened; it is returned so callers can
        // inspect a rejected tag or answer again.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tag)).setText(tag);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private List<Image> works(UserInfo user) throws Exception {
        // Runs the request synchronously and returns the parsed list of the user's images from the
        // backend.
        return imageApi.getUsersImages(user.getId(), 0, 0, 10).execute().body();
    }

    @Test
    public void pickedPictureIsRotatedAndUploadedWithItsTag() throws Exception {
        UserInfo user = addUser("fb:1", "Ali");
        signIn(user);
        ImageActivity activity = open();
        // The picker waits for the user to grant the storage permission.
        assertEquals(3543, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Granting in the shadow and then delivering the result by hand, with 0 meaning
        // PackageManager.PERMISSION_GRANTED, lets the activity go on to the picker.
        shadowOf(activity.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(3543, new String[]{READ_EXTERNAL_STORAGE}, new int[]{0});
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2521, picker.requestCode);
        // A gif that can't be read leaves the page without an image: rotating it does nothing.
        Robolectric.setupContentProvider(Gifs.class, "gifs");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gifs/none.gif")));
        // Even an unreadable pick moves the flipper to the add page, where the rotate buttons
        // exist.
        waitFor(() -> activity.findViewById(R.id.rotate_left_button) != null);
        activity.findViewById(R.id.rotate_left_button).performClick();
        assertEquals(0, activity.findViewById(R.id.image).getRotation(), 0);
        // Back returns to the chooser, whose first button opens the picker again for a readable
        // file.
        activity.onBackPressed();
        chooserButton(activity, 0).performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult();
        Uri uri = picture(activity.getCacheDir() + "/pick.png");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));

        // An empty tag keeps the dialog open with an error, so the same dialog is reused below.
        AlertDialog dialog = send(activity, "");
        // Page 1 of the flipper is still shown, so nothing was sent.
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.view_flipper)).getDisplayedChild());
        ImageView image = (ImageView) activity.findViewById(R.id.image);
        // The rotate buttons still act while the tag dialog is open.
        activity.findViewById(R.id.rotate_left_button).performClick();
        assertEquals(-90, image.getRotation(), 0);
        activity.findViewById(R.id.rotate_right_button).performClick();
        assertEquals(90, image.getRotation(), 0);
        EditText tag = (EditText) dialog.findViewById(R.id.tag);
        assertNotNull(tag.getError());
        // A plain user gets no author field; the moderator test below expects it shown.
        assertFalse(shown(dialog.findViewById(R.id.author_name)));
        tag.setText("salom");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The activity finishes once the upload is done, so the backend can be queried right
        // after.
        waitFor(activity::isFinishing);
        List<Image> works = works(user);
        assertEquals(1, works.size());
        assertEquals("salom", works.get(0).getTag());
        // The stored full image must equal, byte for byte, the file handed to the activity.
        assertArrayEquals(png, backend.imageBytes(works.get(0).getId()));
    }

    /** The system's media scanner: a file:// camera output passes through it (target SDK < 30). */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers any call by echoing the path argument as a file Uri under EXTRA_STREAM. Queries,
         * types, inserts, deletes and updates give null or 0.
         */
        public boolean onCreate() { return true; }
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A provider whose pictures are gifs, none of them there. */
    public static class Gifs extends MediaScanner {
        /**
         * Only the type differs: query still gives null, so no gif bytes can be found.
         */
        public String getType(Uri u) { return "image/gif"; }
    }

    @Test
    public void cameraPhotoIsUploaded() throws Exception {
        UserInfo user = addUser("fb:1", "Ali");
        signIn(user);
        ImageActivity activity = open();
        // Registered at the media authority so that calls the activity makes there reach
        // MediaScanner.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        chooserButton(activity, 1).performClick();
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(213, camera.requestCode);
        // Writes the photo where the camera intent's EXTRA_OUTPUT asked, as a camera app would.
        picture(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Null result data, as from a camera given EXTRA_OUTPUT: the activity must read the photo
        // from the Uri it chose.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        send(activity, "kamera");
        waitFor(activity::isFinishing);
        assertArrayEquals(png, backend.imageBytes(works(user).get(0).getId()));
    }

    @Test
    public void sharedImageIsSentUnderTheAuthorAModeratorPicks() throws Exception {
        // ADMIN counts as staff in BackendServer, which is what unlocks the author choice.
        UserInfo moderator = addUser("fb:1", "Ali", Authority.ADMIN);
        UserInfo author = addUser("fb:2", "Bobur");
        signIn(moderator);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, picture(app().getCacheDir() + "/share.png"));
        // The share intent is aimed at ImageActivity directly, as a system share would launch it.
        ImageActivity activity = start(ImageActivity.class, share.setClass(app(), ImageActivity.class));
        // A shared stream needs neither the picker nor the permission request, so no activity is
        // started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        AlertDialog dialog = send(activity, "");
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof ImageActivity.ImageAddFragment);
        AutoCompleteTextView name = (AutoCompleteTextView) dialog.findViewById(R.id.author_name);
        assertTrue(shown(name));
        name.setText("bob");
        // Autocomplete matches case-insensitively by substring, so "bob" matches "Bobur" but not
        // "Ali": exactly one suggestion.
        waitFor(() -> name.getAdapter().getCount() == 1);
        name.showDropDown();
        // Each step gives the popup time to show and take the selection before completion reads
        // it.
        step(100);
        name.setListSelection(0);
        step(100);
        name.performCompletion();
        assertEquals("Bobur", name.getText().toString());
        ((EditText) dialog.findViewById(R.id.tag)).setText("ulashildi");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        // The upload is listed among Bobur's works rather than the moderator's, because the picked
        // author becomes its author.
        assertEquals("ulashildi", works(author).get(0).getTag());
    }

    /** Another app's provider, as a FileProvider serves: bytes through openFile, no _data column. */
    public static class OutsideFiles extends MediaScanner {
        public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            // Serves the file named by the Uri's last segment from this provider's files
            // directory, read-only, as another app's provider would.
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), u.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // One row with no columns, so a lookup of a _data path finds no column and the bytes
            // must come through openFile.
            MatrixCursor cursor = new MatrixCursor(new String[0]);
            cursor.addRow(new Object[0]);
            return cursor;
        }
        public String getType(Uri u) { return "image/png"; }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharedContentWithoutAFilePathIsUploadedWithAThumbnail() throws Exception {
        UserInfo user = addUser("fb:1", "Ali");
        signIn(user);
        Robolectric.setupContentProvider(OutsideFiles.class, "outside.files");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 400x250 PNG; the thumbnail is expected at half each side, 200x125.
        Bitmap.createBitmap(400, 250, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        FileOutputStream out = new FileOutputStream(new File(app().getFilesDir(), "outside.png"));
        out.write(png.toByteArray());
        out.close();
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://outside.files/outside.png"));
        ImageActivity activity = start(ImageActivity.class, share.setClass(app(), ImageActivity.class));
        send(activity, "tashqi");
        waitFor(activity::isFinishing);
        long id = works(user).get(0).getId();
        // The full image must arrive unchanged even though no file path was available.
        assertArrayEquals(png.toByteArray(), backend.imageBytes(id));
        byte[] bytes = backend.thumbnailBytes(id);
        Bitmap thumbnail = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(200, thumbnail.getWidth());
        assertEquals(125, thumbnail.getHeight());
    }

    @Test
    public void phraseBecomesA600x375Picture() throws Exception {
        UserInfo user = addUser("fb:1", "Ali");
        signIn(user);
        ImageActivity activity = open();
        chooserButton(activity, 2).performClick();
        // The section must be laid out with a nonzero width before the phrase can be drawn into a
        // picture.
        waitFor(() -> activity.findViewById(R.id.image_section) != null
                && activity.findViewById(R.id.image_section).getWidth() > 0);
        EditText phrase = (EditText) activity.findViewById(R.id.idiom);
        phrase.setText("Sabr tagi sariq oltin");
        activity.findViewById(R.id.send_button).performClick();
        // A cancelled send leaves the phrase to be edited.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Being focusable in touch mode with a background means the phrase is editable again.
        assertTrue(phrase.isFocusableInTouchMode() && phrase.getBackground() != null);
        activity.findViewById(R.id.send_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's tag is prefilled with the phrase itself.
        assertEquals("Sabr tagi sariq oltin", ((EditText) dialog.findViewById(R.id.tag)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        byte[] bytes = backend.imageBytes(works(user).get(0).getId());
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Whatever the phrase, the rendered picture is a fixed 600 by 375.
        assertEquals(600, bitmap.getWidth());
        assertEquals(375, bitmap.getHeight());
    }

    @Test
    public void syncIsForModeratorsAndModeratesWaitingImages() throws Exception {
        UserInfo moderator = addUser("fb:1", "Ali", Authority.ADMIN);
        // Stored unmoderated, so only a moderation call can change its flag.
        Image waiting = addImage(addUser("fb:2", "Bobur"), "kutadi", false);
        signIn(addUser("fb:3", "Vali"));
        ImageActivity activity = open();
        Toolbar bar = (Toolbar) activity.findViewById(R.id.toolbar_actionbar);
        // Each step lets the toolbar menu be built before its items are read.
        step(100);
        assertFalse(bar.getMenu().findItem(R.id.action_sync).isVisible());
        signIn(moderator);
        // Signing in alone does not change the menu; it is rebuilt only after
        // invalidateOptionsMenu.
        activity.invalidateOptionsMenu();
        step(100);
        assertTrue(bar.getMenu().findItem(R.id.action_sync).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_sync);
        waitFor(activity::isFinishing);
        // BackendServer's moderate marks every stored image moderated when the calling user is
        // ADMIN or MODERATOR.
        assertTrue(imageApi.getImage(waiting.getId()).execute().body().isModerated());
    }
}
