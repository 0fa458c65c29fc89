/*
 * Shows one comment with its replies for an image, and lets a signed-in user post a reply to it.
 * The image and parent comment arrive as serializable intent extras. These are read again on every
 * new intent, so one instance can switch to another thread. Replies are fetched from the server
 * and shown in a CommentAdapter, with the parent first. The adapter opens this screen's context
 * menu on click, and it remembers which comment was picked for the profile action. Posting a reply
 * reloads the whole list.
 */
package com.meldevo.lekinbufaktnew;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.meldevo.lekinbufaktnew.controller.AppController;
import com.meldevo.lekinbufaktnew.rest.models.Image;
import com.meldevo.lekinbufaktnew.rest.models.ImageComment;
import com.meldevo.lekinbufaktnew.rest.models.UserInfo;
import com.meldevo.lekinbufaktnew.rest.retrofit.ImageInfoEndPoint;
import com.meldevo.lekinbufaktnew.rest.retrofit.ServiceGenerator;
import com.meldevo.lekinbufaktnew.rest.retrofit.UserEndPoint;
import com.meldevo.lekinbufaktnew.ui.CommentAdapter;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentRepliesActivity extends BaseActivity {
    private ImageInfoEndPoint imageInfoEndPoint;
    private Image image;
    private ImageComment parentComment;
    private RecyclerView commentsRecyclerView;
    /**
     * Passed into each new adapter so a tap on a row opens the context menu registered on the
     * recycler view. onContextItemSelected then asks the adapter which comment was picked.
     */
    private View.OnClickListener contextMenuOpener;
    private CommentAdapter adapter;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_replies);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.image_comments);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        imageInfoEndPoint = ServiceGenerator.createService(ImageInfoEndPoint.class, App.getBaseUrl());
        commentsRecyclerView = (RecyclerView) findViewById(R.id.comments_recycler_view);
        commentsRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        commentsRecyclerView.setLayoutManager(layoutManager);
        registerForContextMenu(commentsRecyclerView);
        contextMenuOpener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContextMenu(v);
            }
        };
        readIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readIntent(intent);
    }

    /**
     * A missing parent comment closes the screen, because every request here needs its ids. The
     * image extra is not checked, though a reply later uses its id.
     */
    private void readIntent(Intent intent) {
        image = (Image) intent.getSerializableExtra("IMAGE");
        parentComment = (ImageComment) intent.getSerializableExtra("IMAGE_COMMENT");
        if (parentComment == null) {
            finish();
            return;
        }
        loadComments();
    }

    private void loadComments() {
        UserInfo userInfo = AppController.loadUser(preferences);
        // Uses the loaded user's id as the third argument of the request, together with the parent
        // comment's image and comment ids.
        imageInfoEndPoint.getImageComments(parentComment.getImageInfoId(), parentComment.getId(), userInfo.getId()).enqueue(new Callback<List<ImageComment>>() {
            @Override
            public void onResponse(Call<List<ImageComment>> call, Response<List<ImageComment>> response) {
                List<ImageComment> comments = response.body();
                String repliesFormat = getString(R.string.replies);
                String title;
                // The title counts only the server's replies, since the parent is added after
                // this. For example, 3 replies give the replies format with 3 over a 4-row list,
                // and an empty list falls back to the plain comments title.
                if (comments == null || comments.size() <= 0)
                    title = getString(R.string.image_comments);
                else
                    title = String.format(repliesFormat, comments.size());
                setTitle(title);
                // A null body, such as from an error response, leaves the previous adapter in
                // place. A request failure likewise changes nothing on screen.
                if (comments != null) {
                    // The parent comment is shown first, above its replies
                    comments.add(0, parentComment);
                    // A new adapter is built on each load, so after posting, the whole list, the
                    // parent included, is replaced with fresh data.
                    adapter = new CommentAdapter(CommentRepliesActivity.this, image, imageInfoEndPoint, comments, true, contextMenuOpener);
                    commentsRecyclerView.setAdapter(adapter);
                }
            }

            @Override
            public void onFailure(Call<List<ImageComment>> call, Throwable t) {
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getMenuInflater().inflate(R.menu.reply_item_menu, menu);
    }

    public void onClickSendCommentButton(View view) {
        // A stored server id of 0 means nobody is signed in. In that case the tap opens
        // LoginActivity for a result, and the reply is not sent.
        final long userServerId = preferences.getLong("USERSERVERID", 0);
        if (userServerId == 0) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, 5431);
        } else {
            final EditText commentField = (EditText) findViewById(R.id.comment);
            // An empty reply is rejected with a shake animation, and no request is made.
            if (commentField.getText().toString().isEmpty()) {
                commentField.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            }
            else {
                ImageComment imageComment = new ImageComment();
                imageComment.setText(commentField.getText().toString());
                imageComment.setUserId(userServerId);
                imageComment.setImageInfoId(image.getId());
                imageComment.setTime(new Date());
                // Setting the parent id is what makes the saved comment a reply to this thread
                // rather than a top-level comment on the image.
                imageComment.setParentId(parentComment.getId());
                imageInfoEndPoint.saveImageComment(imageComment).enqueue(new Callback<ImageComment>() {
                    @Override
                    public void onResponse(Call<ImageComment> call, Response<ImageComment> response) {
                        // The field is cleared and the list reloaded only when the server returns
                        // the saved comment. A null body leaves the typed text in place.
                        if (response.body() != null) {
                            commentField.setText("");
                            loadComments();
                        }
                    }

                    @Override
                    public void onFailure(Call<ImageComment> call, Throwable t) {
                        Snackbar.make(findViewById(R.id.send_comment_button), R.string.connection_error_retry, Snackbar.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_show_profile:
                ImageComment selectedComment = adapter.getSelectedComment();
                openProfile(selectedComment.getUserId());
                handled = true;
                break;
        }
        // Any other menu id falls through to the superclass so it can still be handled there.
        return handled ? handled : super.onContextItemSelected(item);
    }

    public class MyMenu implements Serializable {
    }

    /**
     * The full user record is fetched first because ProfileActivity.createIntent takes a UserInfo
     * rather than an id. If the request fails or returns no body, no profile opens.
     */
    private void openProfile(Long userId) {
        UserEndPoint userEndPoint = ServiceGenerator.createService(UserEndPoint.class, App.getBaseUrl());
        userEndPoint.getUserInfo(userId).enqueue(new Callback<UserInfo>() {
            @Override
            public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                UserInfo user = response.body();
                if (user != null) {
                    startActivity(ProfileActivity.createIntent(CommentRepliesActivity.this, user));
                }
            }

            @Override
            public void onFailure(Call<UserInfo> call, Throwable t) {

            }
        });
    }
}
