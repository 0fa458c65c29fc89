/*
 * Lets a user pick an image from the gallery, take one with the camera, receive one shared from
 * another app, or type a phrase that is drawn as an image, and then upload it with a tag to a
 * server. The activity owns a ViewFlipper. Child 0 is the starting page, and child 1 shows a
 * fragment placed in content_frame. openAddImage and onClickWritePhrase put a fragment there and
 * flip forward, while back navigation flips back. Both fragments extend ImageInfoFragment, whose
 * dialog collects the tag and, for moderators, the author, then sends the bytes and metadata over
 * Retrofit and closes the activity once the upload succeeds. The preference keys "UN",
 * "USERSERVERID" and "YRM" supply the user name, the server user id and the moderator flag.
 */
package com.meldevo.lekinbufaktnew;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.meldevo.lekinbufaktnew.controller.AppController;
import com.meldevo.lekinbufaktnew.rest.models.Image;
import com.meldevo.lekinbufaktnew.rest.models.ImageAndData;
import com.meldevo.lekinbufaktnew.rest.models.ImageData;
import com.meldevo.lekinbufaktnew.rest.models.UserInfo;
import com.meldevo.lekinbufaktnew.rest.retrofit.ImageInfoEndPoint;
import com.meldevo.lekinbufaktnew.rest.retrofit.ServiceGenerator;
import com.meldevo.lekinbufaktnew.rest.retrofit.UserEndPoint;
import com.meldevo.lekinbufaktnew.ui.glide.GlideRequestListener;
import com.meldevo.lekinbufaktnew.ui.glide.module.GlideLoadingTarget;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the chosen image URI, the existing Image being edited (if any) and the fragment currently
 * in content_frame, and routes every entry path (share, gallery, camera, phrase) to one of the two
 * fragments.
 */
public class ImageActivity extends BaseActivity {


    /**
     * Set by the share intent, the gallery result, or onClickCamera before the camera starts.
     * openAddImage reads it, so it must be assigned before that call. It stays null if nothing was
     * chosen.
     */
    private Uri imageUri;
    private ViewFlipper viewFlipper;
    /**
     * Null when creating a new image. When non-null, the dialog later prefills its author and tag,
     * and ImageAddFragment loads it from the server by id.
     */
    private Image image;
    private SharedPreferences preferences;
    /**
     * The fragment last put into content_frame. onClickBack removes exactly this instance.
     */
    private Fragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.new_image);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        Intent intent = getIntent();
        // A missing "IMAGE" extra yields null, which means a new image rather than an edit.
        image = (Image) intent.getSerializableExtra("IMAGE");
        preferences = PreferenceManager.getDefaultSharedPreferences(this);


        viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);

        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/"))
                handleSharedImage(intent);
        } else
        onClickUpload(null);


    }


    /**
     * EXTRA_STREAM may be absent, which leaves imageUri null. ImageAddFragment then shows nothing
     * and its send button does nothing.
     */
    private void handleSharedImage(Intent intent) {
        imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        openAddImage(null);
    }


    @Override
    public void onBackPressed() {

        // On the fragment page, back flips to child 0 with right-sliding animations instead of
        // closing the activity. The fragment stays in content_frame until the next openAddImage or
        // onClickWritePhrase replaces it.
        if (viewFlipper.getDisplayedChild() == 1) {
            viewFlipper.setInAnimation(this, R.anim.view_transition_in_right);
            viewFlipper.setOutAnimation(this, R.anim.view_transition_out_right);
            viewFlipper.showPrevious();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.image_menu, menu);
        // The sync item is shown only to moderators. A missing "YRM" value counts as false.
        menu.findItem(R.id.action_sync).setVisible(preferences.getBoolean("YRM", false));
        return true;
    }


    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        super.onActivityResult(reqCode, resultCode, data);
        // A cancelled pick or capture changes nothing, so imageUri keeps whatever value it had
        // before.
        if (resultCode != RESULT_OK)
            return;

        switch (reqCode) {
            // 213 is the camera request. imageUri already points at the output file set in
            // onClickCamera, so the returned intent is not read.
            case 213: {

                openAddImage(null);
                break;
            }
            // 2521 is the gallery request, and the picked content URI comes back in the result
            // intent's data.
            case 2521: {
                imageUri = data.getData();
                openAddImage(null);

                break;
            }
        }
    }


    /**
     * On API 23 and above, READ_EXTERNAL_STORAGE must be granted at run time. If it is missing,
     * the request goes out with code 3543 and the picker opens later from
     * onRequestPermissionsResult. Below API 23 the install-time grant is enough. The View argument
     * is unused, so onCreate can pass null.
     */
    public void onClickUpload(final View v) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        3543);
            } else {
                openImagePicker();
            }
        } else {
            openImagePicker();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3543: {
                // Only one permission was requested, so only the first result is checked. A denial
                // or an empty result array (an interrupted request) simply leaves the picker
                // closed.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openImagePicker();
                }
            }
        }
    }

    /**
     * Wraps ACTION_PICK on external images in a chooser. The chosen URI arrives in
     * onActivityResult under request 2521.
     */
    private void openImagePicker() {

        startActivityForResult(
                Intent.createChooser(new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*"), getString(R.string.select_picture)),
                2521);
    }


    /**
     * The capture always targets the same file, Pic.jpg, in the app storage directory, so each new
     * photo overwrites the last one. imageUri is set before launch because the camera writes to
     * EXTRA_OUTPUT rather than returning a URI.
     */
    public void onClickCamera(View v) {

        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photo = new File(AppController.getStorageDirectory(), "Pic.jpg");
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(photo));
        imageUri = Uri.fromFile(photo);
        startActivityForResult(openCameraIntent, 213);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id)
        {
            case R.id.action_sync:
                // Calls moderate with the stored server id, which is 0 when none is stored. Only a
                // true body shows the success snackbar, and the activity finishes when that
                // snackbar is dismissed. A false or null body, or a network failure, gives no
                // visible feedback.
                ImageInfoEndPoint service = ServiceGenerator.createService(ImageInfoEndPoint.class, App.getBaseUrl());
                service.moderate(preferences.getLong("USERSERVERID", 0))
                .enqueue(new Callback<Boolean>() {
                    @Override
                    public void onResponse(Call<Boolean> call, Response<Boolean> response) {

                        Boolean result = response.body();
                        if(result!=null && result)
                        Snackbar.make(findViewById(android.R.id.content), R.string.sync_successful, Snackbar.LENGTH_LONG).addCallback(new Snackbar.Callback(){
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                super.onDismissed(snackbar, event);
                                ImageActivity.this.finish();
                            }
                        }).show();
                    }

                    @Override
                    public void onFailure(Call<Boolean> call, Throwable t) {
                    }
                });


                // Returning true marks the sync item as handled. All other items, such as home/up,
                // go to the superclass.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Follows the same replace-then-flip-forward sequence as openAddImage, but with a fresh
     * TextImageFragment that receives no arguments, so its image starts out null.
     */
    public void onClickWritePhrase(View v) {
        currentFragment = new TextImageFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, currentFragment)
                .commit();
        viewFlipper.setInAnimation(this, R.anim.view_transition_in_left);
        viewFlipper.setOutAnimation(this, R.anim.view_transition_out_left);
        viewFlipper.showNext();

    }


    /**
     * Captures image and imageUri at this moment in the fragment's arguments. Changes to either
     * field afterwards do not reach this fragment instance. The View argument is unused, which is
     * why the code calls this with null.
     */
    public void openAddImage(View v) {
        currentFragment = ImageAddFragment.newInstance(image, imageUri);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, currentFragment)
                .commit();
        viewFlipper.setInAnimation(this, R.anim.view_transition_in_left);
        viewFlipper.setOutAnimation(this, R.anim.view_transition_out_left);
        viewFlipper.showNext();
    }


    /**
     * Removes the fragment before flipping back, so content_frame is empty when the user returns
     * to child 0. The right-sliding animations match onBackPressed.
     */
    public void onClickBack(View v) {
        getSupportFragmentManager()
                .beginTransaction()
                .remove(currentFragment)
                .commit();
        viewFlipper.setInAnimation(this, R.anim.view_transition_in_right);
        viewFlipper.setOutAnimation(this, R.anim.view_transition_out_right);
        viewFlipper.showPrevious();
    }


    /**
     * Shared base of both upload fragments. A subclass produces the image bytes and calls
     * showImageInfoDialog, the dialog's OK button calls uploadImage, and a successful response
     * finishes the hosting activity.
     */
    public static class ImageInfoFragment extends BaseFragment {
        private ImageInfoEndPoint imageInfoEndPoint;
        protected Image image;
        protected SharedPreferences preferences;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);


            // Creating these in onCreate makes them available to onCreateView and to every click
            // handler that runs later.
            preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            imageInfoEndPoint = ServiceGenerator.createService(ImageInfoEndPoint.class, App.getBaseUrl());

        }

        /**
         * The author defaults to the logged-in user from preferences. An existing image overrides
         * it with its own author and also prefills the tag. The author id travels in the
         * AutoCompleteTextView's tag, not its text.
         */
        protected void showImageInfoDialog(final byte[] imageBytes, final byte[] thumbnail, final String type) {
            final String userName = preferences.getString("UN", null);
            final long userId = preferences.getLong("USERSERVERID", 0);

            final View promptsView = activity.getLayoutInflater().inflate(R.layout.layout_image_info, null);

            final boolean isModerator = preferences.getBoolean("YRM", false);

            TextView tagView = (TextView) promptsView.findViewById(R.id.tag);
            String authorName = userName;
            long authorId = userId;

            if (this.image != null) {
                authorName = this.image.getAuthorName();
                authorId = this.image.getAuthorId();
                tagView.setText(this.image.getTag());
            }


            final AutoCompleteTextView authorView = (AutoCompleteTextView) promptsView.findViewById(R.id.author_name);
            // Non-moderators never see or edit the author field, so the upload uses the default
            // author id chosen above.
            authorView.setVisibility(isModerator ? View.VISIBLE : View.GONE);
            authorView.setEnabled(isModerator);
            authorView.setText(authorName);
            authorView.setTag(authorId);
            // The adapter fetches user suggestions as the moderator types. Picking a row replaces
            // the tag with that user's id. Typing a name without picking a row keeps the earlier
            // id.
            final UserAutoCompleteAdapter adapter = new UserAutoCompleteAdapter(activity, android.R.layout.simple_list_item_1);
            authorView.setAdapter(adapter);
            authorView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    authorView.setTag(adapter.getUser(position).getId());

                }
            });

            // The positive button gets a null listener here and a real one after show(), because
            // buttons only exist once the dialog is shown. A listener attached this way does not
            // dismiss the dialog on its own, so an empty tag can keep it open.
            AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.AppTheme_Dialog_Alert)
                    .setTitle(R.string.send_image)
                    .setPositiveButton(R.string.ok, null)
                    .setNegativeButton(R.string.cancel, null)
                    .create();

            alertDialog.setView(promptsView);

            alertDialog.show();

            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    EditText inputTag = (EditText) promptsView
                            .findViewById(R.id.tag);

                    String tag = inputTag.getText().toString();
                    // An empty tag shows an inline error and leaves the dialog open for
                    // correction.
                    if (tag.isEmpty()) {
                        inputTag.setError(getString(R.string.error_fill_image_tag));
                        return;
                    }


                    // The tag holds a boxed long set from authorId above, or by a moderator's
                    // pick. For non-moderators the field is hidden, so this is the stored user id
                    // or the existing image's author id.
                    long userId = (Long) authorView.getTag();

                    // The upload request is only enqueued here, so the dialog closes right away
                    // and the result appears later as a snackbar.
                    uploadImage(imageBytes, thumbnail, type, tag, userId);

                    alertDialog.dismiss();

                }
            });

        }

        /**
         * Returns without any request or message when the author id or the stored server id is 0.
         * For example, a user with no stored "USERSERVERID" never sends anything.
         */
        private void uploadImage(final byte[] imageBytes, final byte[] thumbnail, final String type, final String tag, long userId) {

            if(userId==0)
                return;
            long userServerId = preferences.getLong("USERSERVERID", 0);

            if(userServerId==0)
                return;
            Image imageInfo;
            // An existing Image object is reused and changed in place. A new one gets its created
            // time and timestamp from AppController's calendar and the content type passed in.
            if (this.image != null) {
                imageInfo = this.image;
            } else {
                imageInfo = new Image();
                imageInfo.setCreated(AppController.getCalendar().getTimeInMillis());
                imageInfo.setTimestamp(AppController.getCalendar().getTimeInMillis());
                imageInfo.setModerated(true);
                imageInfo.setType(type);
            }
            imageInfo.setTag(tag);
            ImageData imageData = new ImageData();
            imageData.setImage(imageBytes);
            imageData.setThumbnail(thumbnail);

            // This runs after both branches, so every upload is sent with moderated set to false,
            // whatever was set before.
            imageInfo.setModerated(false);

            ImageAndData imageAndData = new ImageAndData();
            imageAndData.setImageInfo(imageInfo);
            imageAndData.setImageData(imageData);
            // The first id is the uploader from preferences, and the second is the chosen author.
            // Retrofit also yields a null body for non-2xx responses, so a server error shows the
            // same connection_error as an empty reply.
            imageInfoEndPoint.updateImageData2(userServerId, userId, imageAndData)
                    .enqueue(new Callback<Image>() {
                        @Override
                        public void onResponse(Call<Image> call, Response<Image> response) {
                            Image savedImage = response.body();
                            if (savedImage == null) {
                                Snackbar.make(activity.findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(activity.findViewById(android.R.id.content), R.string.image_sent_to_server, Snackbar.LENGTH_SHORT).addCallback(new Snackbar.Callback() {
                                    @Override
                                    public void onDismissed(Snackbar snackbar, int event) {
                                        super.onDismissed(snackbar, event);
                                        activity.finish();
                                    }
                                }).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<Image> call, Throwable t) {
                            Snackbar.make(activity.findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_SHORT).show();
                        }
                    });


        }



        /**
         * Returns true when nothing could be shown: a null URI or a failed read of the full image.
         * Returns false once it gets past the full read, even if reading the thumbnail then fails
         * and no dialog appears.
         */
        protected boolean sendImageFromUri(Uri uri) {

            if (uri != null) {
                // The full-size bytes come from the path that getFilePath resolves. The thumbnail
                // comes from a separate path built by getRealPath and getThumbnailPath.
                File imageFile = new File(AppController.getFilePath(activity, uri));
                byte[] imageBytes;
                try {
                    imageBytes = AppController.toByteArray(new FileInputStream(imageFile));
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return true;
                }

                // The resolver may return null for the content type, and that null is passed on
                // unchanged as the uploaded type.
                String contentType = activity.getContentResolver().getType(uri);
                String realPath = AppController.getRealPath(activity, uri);
                realPath = AppController.getThumbnailPath(realPath);
                try {
                    byte[] thumbnail = AppController.toByteArray(new FileInputStream(realPath));
                    showImageInfoDialog(imageBytes, thumbnail, contentType);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
            return true;
        }

        /**
         * Supplies author suggestions from the server. getCount and getItem read the users list,
         * not ArrayAdapter's own storage, so the dropdown shows whatever the latest filter run
         * returned.
         */
        private class UserAutoCompleteAdapter extends ArrayAdapter implements Filterable {

            List<UserInfo> users;
            /**
             * One endpoint is created per adapter, that is, once each time the dialog opens.
             */
            UserEndPoint userEndPoint = ServiceGenerator.createService(UserEndPoint.class, App.getBaseUrl());

            @Override
            public Object getItem(int position) {
                return getUser(position);
            }

            public UserAutoCompleteAdapter(Context context, int resource) {
                super(context, resource);
            }


            @Override
            public int getCount() {
                // Stays 0 before the first filter run and after any fetch that returned null.
                return users != null ? users.size() : 0;
            }

            /**
             * The position must be below getCount(). It is only called with positions from the
             * dropdown.
             */
            public UserInfo getUser(int position) {
                return users.get(position);
            }

            @Override
            public Filter getFilter() {
                return new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        FilterResults filterResults = new FilterResults();
                        // A null constraint returns empty results: null values and a count of 0.
                        if (constraint != null) {
                            // runs on the filter's worker thread, so the request is made synchronously;
                            // the adapter's list is only replaced in publishResults, on the UI thread
                            List<UserInfo> users = fetchUsers(constraint.toString());

                            filterResults.values = users;
                            filterResults.count = users != null ? users.size() : 0;
                        }

                        return filterResults;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        // The list is replaced even with null. A count of 0 invalidates the data
                        // so the dropdown closes instead of showing stale rows.
                        users = (List<UserInfo>) results.values;
                        if (results != null && results.count > 0) {
                            notifyDataSetChanged();
                        } else {
                            notifyDataSetInvalidated();
                        }
                    }};
            }


            /**
             * Blocks on execute(). An IOException is logged and turned into null, and a non-2xx
             * response also gives a null body, so both show no suggestions.
             */
            private List<UserInfo> fetchUsers(String filter) {
                List<UserInfo> users = null;
                try {
                    users = userEndPoint.autoComplete(filter).execute().body();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return users;
            }

        }
    }

    /**
     * Lets the user type a phrase into the idiom view and uploads a picture of the whole
     * image_section, so the text is sent as an image and not as a string.
     */
    public static class TextImageFragment extends ImageInfoFragment {

        private TextView idiomView;
        private ImageView imageView;
        private RelativeLayout imageSection;


        public TextImageFragment() {
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {


            View rootView = inflater.inflate(R.layout.fragment_text_add, null);

            imageView = (ImageView) rootView.findViewById(R.id.image);
            idiomView = (TextView) rootView.findViewById(R.id.idiom);
            imageSection = (RelativeLayout) rootView.findViewById(R.id.image_section);


            rootView.findViewById(R.id.send_button)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendPhrase();
                        }
                    });


            return rootView;


        }


        /**
         * Before capture, the field's background is cleared and focus is turned off, so the
         * snapshot shows only the text without the edit underline or cursor.
         */
        private void sendPhrase() {

            Drawable background = idiomView.getBackground();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                idiomView.setBackground(null);
            } else {
                idiomView.setBackgroundDrawable(null);
            }
            idiomView.setFocusable(false);


            imageSection.buildDrawingCache();

            // The drawing cache is scaled to a fixed 600x375 whatever the section's size, with
            // filtering off. A 1080x675 section shrinks evenly by about 0.56, but any section
            // whose aspect ratio is not 1.6 comes out stretched.
            Bitmap bitmap = Bitmap.createScaledBitmap(imageSection.getDrawingCache(), 600, 375,
                    false);
            // The field is restored once captured, so a cancelled dialog leaves the phrase to edit.
            ViewCompat.setBackground(idiomView, background);
            // setFocusableInTouchMode(true) also makes the view focusable again, which undoes the
            // setFocusable(false) above.
            idiomView.setFocusableInTouchMode(true);

            // convert Bitmap to byte array


            final byte[] imageBytes = AppController.bitmapToByteArray(bitmap);

            // Only the first send creates the Image, taking its author from preferences and its
            // tag from the phrase. Later sends reuse that object, so the dialog's prefilled tag
            // stays the first phrase.
            if (this.image == null) {
                this.image = new Image();
                final String userName = preferences.getString("UN", null);
                long userId = preferences.getLong("USERSERVERID", 0);
                this.image.setAuthorName(userName);
                this.image.setAuthorId(userId);
                this.image.setTag(idiomView.getText().toString());
                this.image.setCreated(AppController.getCalendar().getTimeInMillis());
                this.image.setTimestamp(AppController.getCalendar().getTimeInMillis());
                this.image.setModerated(true);
                this.image.setType("image/jpeg");
            }

            // The same bytes serve as both the image and the thumbnail, and the type is always
            // image/jpeg.
            showImageInfoDialog(imageBytes, imageBytes, "image/jpeg");

        }


    }

    /**
     * Shows either a newly chosen local image or an existing server image, offers rotate buttons
     * that turn only the view, and uploads the file behind imageUri.
     */
    public static class ImageAddFragment extends ImageInfoFragment {

        private Uri imageUri;
        private ImageView imageView;


        public ImageAddFragment() {
        }


        /**
         * Passing values as arguments lets them survive fragment recreation. The keys must match
         * the ones onCreate reads.
         */
        public static ImageAddFragment newInstance(Image image, Uri imageUri) {
            ImageAddFragment fragment = new ImageAddFragment();
            Bundle args = new Bundle();
            args.putSerializable("IMAGE", image);
            args.putParcelable(Intent.EXTRA_STREAM, imageUri);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            // Fills the image field inherited from ImageInfoFragment, so the dialog prefills the
            // author and tag of an edited image. imageUri may be null.
            image = (Image) args.getSerializable("IMAGE");
            imageUri = args.getParcelable(Intent.EXTRA_STREAM);
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {


            View rootView = inflater.inflate(R.layout.fragment_image_add, null);

            imageView = (ImageView) rootView.findViewById(R.id.image);

            rootView.findViewById(R.id.rotate_left_button).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    rotateLeft(view);
                }
            });
            rootView.findViewById(R.id.rotate_right_button).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    rotateRight(view);
                }
            });

            rootView.findViewById(R.id.send_button)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // With no local URI, as when editing a server image without choosing a
                            // new file, send does nothing.
                            if (imageUri != null) {
                                sendImageFromUri(imageUri);
                            }
                        }
                    });


            // An existing image is fetched from a URL built from its id. Gifs are loaded as gifs
            // and everything else as bitmaps. The disk cache is off, so each view re-downloads the
            // image, and the target shows the loading progress view meanwhile.
            if (image != null) {
                GlideRequestListener requestListener = new GlideRequestListener(rootView);
                CircularProgressView loadingProgress = (CircularProgressView) rootView.findViewById(R.id.loading);
                String url = AppController.buildImageUrl(App.getBaseUrl(), String.valueOf(image.getId()));
                GlideLoadingTarget loadingTarget = new GlideLoadingTarget<String>(url, new com.bumptech.glide.request.target.BitmapImageViewTarget(imageView), loadingProgress,
                        imageView);

                if ("image/gif".equals(image.getType()))
                    Glide.with(imageView.getContext()).load(url)
                            .asGif()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .listener(requestListener).into(loadingTarget);
                else
                    Glide.with(imageView.getContext()).load(url)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .listener(requestListener).into(loadingTarget);
            }
            if (imageUri != null)
                showImage(imageUri);
            return rootView;


        }

        /**
         * Gifs go through Glide so they animate. Other images are decoded at full size through
         * MediaStore, and any failure in that step shows a toast. The content type is read from
         * the field, which holds the same URI as the argument in the only call.
         */
        private void showImage(Uri imageUri) {
            String contentType = activity.getContentResolver().getType(this.imageUri);
            if ("image/gif".equals(contentType)) {
                Glide.with(this)
                        .load(imageUri)
                        .into(imageView);
            } else
                try {
                    final ContentResolver contentResolver = activity.getContentResolver();
                    contentResolver.notifyChange(imageUri, null);
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(contentResolver, imageUri);
                    imageView.setImageBitmap(bitmap);

                } catch (Exception e) {
                    Toast.makeText(activity, "Failed to load", Toast.LENGTH_SHORT).show();
                }


        }

        public void rotate(float angle) {
            Drawable drawable = imageView.getDrawable();

            // setRotation sets an absolute angle, so repeated presses keep the view at -90 or 90
            // rather than adding up. Only the view turns; the bytes sent come from the file at
            // imageUri. Nothing turns until an image (a bitmap, or a gif from Glide) is shown.
            if (drawable != null)
                imageView.setRotation(angle);

        }


        /**
         * Both rotate handlers ignore their View argument and pass a fixed angle to rotate.
         */
        public void rotateLeft(View v) {
            rotate(-90);
        }

        public void rotateRight(View v) {
            rotate(90);
        }


    }
}
