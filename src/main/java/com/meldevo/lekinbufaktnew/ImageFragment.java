/*
 * Shows one image with two sliding panels, a summary that drops in from above and a comments list
 * that rises from below, opened and closed by fling gestures. The int field state records which
 * panel is open (0 none, 1 summary, 2 comments), and the animating flag blocks new fling
 * transitions until a running one ends. Each transition's end handler updates state, reports the
 * mode to MainActivity through applyFullScreen and, when opening, loads that panel's data over
 * Retrofit. The image itself comes through Glide, with an error panel and retry on failure.
 * Paddings come from the arguments and later from a local broadcast whose receiver lives from
 * onCreate to onDestroy.
 */
package com.meldevo.lekinbufaktnew;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.meldevo.lekinbufaktnew.controller.AppController;
import com.meldevo.lekinbufaktnew.rest.models.Image;
import com.meldevo.lekinbufaktnew.rest.models.ImageComment;
import com.meldevo.lekinbufaktnew.rest.models.ImageLikeCount;
import com.meldevo.lekinbufaktnew.rest.models.UserInfo;
import com.meldevo.lekinbufaktnew.rest.models.UserProfile;
import com.meldevo.lekinbufaktnew.rest.retrofit.ImageInfoEndPoint;
import com.meldevo.lekinbufaktnew.rest.retrofit.ServiceGenerator;
import com.meldevo.lekinbufaktnew.rest.retrofit.UserEndPoint;
import com.meldevo.lekinbufaktnew.ui.AnimatorEndListener;
import com.meldevo.lekinbufaktnew.ui.CommentAdapter;
import com.meldevo.lekinbufaktnew.ui.FlingingImageView;
import com.meldevo.lekinbufaktnew.ui.UserAvatarAdapter;
import com.meldevo.lekinbufaktnew.ui.glide.GlideRequestListener;
import com.meldevo.lekinbufaktnew.ui.glide.module.GlideLoadingTarget;
import com.meldevo.lekinbufaktnew.ui.material.ContentBehavior;
import com.meldevo.lekinbufaktnew.ui.material.FlingCoordinatorLayout;
import com.meldevo.lekinbufaktnew.ui.material.FlingListener;

import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Displays a selected image.
 *
 */
public class ImageFragment extends BaseFragment {

    /**
     * Top and bottom insets for the image. They are first read from the arguments, then replaced
     * by each layout-change broadcast, and applyPadding hands them to the image's ContentBehavior.
     */
    private int topPadding;
    private int bottomPadding;

    /**
     * 0 means only the image is shown, 1 the summary panel and 2 the comments panel. It changes
     * only when a show or hide animation ends, or through setState.
     */
    private int state = 0;
    /**
     * True from the start to the end of a panel animation. Both fling handlers and hideIfExpanded
     * ignore requests while it is set, so a fling cannot start a second transition over a running
     * one.
     */
    private boolean animating;

    private RecyclerView commentsRecyclerView;
    /**
     * Null until the first successful comments load in bindComments, which is why
     * onContextItemSelected checks it before reading the selected comment.
     */
    private CommentAdapter commentsAdapter;

    private Image image;
    private FlingListener flingListener;
    private View.OnClickListener fullScreenListener;
    private View contentView;
    private SharedPreferences prefs;
    /**
     * The signed-in user as stored in preferences, read once in onCreate. Its avatar is shown
     * beside the comment box and its id is sent with the like-count request.
     */
    private UserInfo user;
    /**
     * Retrofit service for image data, built once in onCreate and shared by every request here and
     * by each CommentAdapter.
     */
    private ImageInfoEndPoint imageInfoService;
    private AccelerateInterpolator interpolator = new AccelerateInterpolator();
    /**
     * Handed to CommentAdapter so that a click on a view opens the host activity's context menu
     * for that view, leading to onCreateContextMenu and onContextItemSelected below.
     */
    private View.OnClickListener contextMenuListener;

    /**
     * Packs the image and both paddings under the same keys that onCreate reads back, so the
     * fragment can be rebuilt from its arguments alone.
     */
    public static ImageFragment newInstance(Image image, int topPadding, int bottomPadding) {
        final ImageFragment fragment = new ImageFragment();
        final Bundle args = new Bundle();

        args.putSerializable("image", image);
        args.putInt("TOP_PADDING", topPadding);
        args.putInt("BOTTOM_PADDING", bottomPadding);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // The default preferences hold the user record, the FULL_SCREEN flag and USERSERVERID.
        // Since every ImageFragment reads the same FULL_SCREEN key, a toggle made on one image
        // holds for all of them.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        user = AppController.loadUser(prefs);
        image = (Image) args.getSerializable("image");
        topPadding = args.getInt("TOP_PADDING");
        bottomPadding = args.getInt("BOTTOM_PADDING");

        fullScreenListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored flag, for example false becomes true. apply updates the
                // in-memory value at once and writes to disk later, so applyFullScreen on the next
                // line already reads the new value.
                prefs.edit().putBoolean("FULL_SCREEN", !prefs.getBoolean("FULL_SCREEN", false)).apply();
                applyFullScreen();
            }
        };
        // The host activity's root content view, passed to GlideRequestListener in loadImage.
        contentView = activity.findViewById(android.R.id.content);
        imageInfoService = ServiceGenerator.createService(ImageInfoEndPoint.class, App.getBaseUrl());
        // Registered for the fragment's whole life, not only while its view exists. onDestroy
        // removes it, and the receiver itself checks getView for null.
        LocalBroadcastManager.getInstance(activity).registerReceiver(layoutChangeReceiver, new IntentFilter("com.meldevo.lekinbufaktnew.ACTION_LAYOUT_CHANGE"));

        contextMenuListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Activity) view.getContext()).openContextMenu(view);
            }
        };
    }

    /**
     * Reports the current panel state and the full-screen flag to the host. The cast requires the
     * hosting activity to be MainActivity. It is called after every transition and on each tap of
     * the image.
     */
    public void applyFullScreen(){
        ((MainActivity)activity).setMode(state, prefs.getBoolean("FULL_SCREEN", false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_image, container, false);
        final FlingingImageView imageView = (FlingingImageView) rootView.findViewById(R.id.image);
        final FlingCoordinatorLayout summaryLayout = (FlingCoordinatorLayout) rootView.findViewById(R.id.fragment_summary_content);

        this.commentsRecyclerView = (RecyclerView) rootView.findViewById(R.id.comments_recycler_view);
        // A long press on the comments list opens the menu that onCreateContextMenu inflates.
        registerForContextMenu(commentsRecyclerView);
        commentsRecyclerView.setHasFixedSize(true);
        // Subclassed to turn overscroll of the comments list into the same fling events that the
        // image and the summary send. The flingListener field is assigned further down in this
        // method, before the view is returned and can be scrolled.
        commentsRecyclerView.setLayoutManager(new LinearLayoutManager(activity) {
            @Override
            public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
                final int scrolled = super.scrollVerticallyBy(dy, recycler, state);

                // Overscroll beyond the list's end switches between panels
                final int remaining = dy - scrolled;
                // The threshold is 50 pixels of leftover scroll in either direction, so a request
                // of dy = 80 that scrolls 20 leaves 60 and switches panels, while one that leaves
                // 30 does not.
                if (remaining > 50) {
                    flingListener.onFlingUp();
                    commentsRecyclerView.stopScroll();
                } else if (remaining < -50) {
                    flingListener.onFlingDown();
                    commentsRecyclerView.stopScroll();
                }
                return scrolled;
            }
        });
        // Placeholder with zero items, so the list shows nothing until bindComments installs a
        // CommentAdapter after a successful load.
        commentsRecyclerView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                return 0;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return null;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            }
        });

        // Horizontal strips of avatars. Their adapters are set later by loadProfileLists.
        final RecyclerView likesRecyclerView = (RecyclerView) rootView.findViewById(R.id.likes_count_recycler_view);
        likesRecyclerView.setHasFixedSize(true);
        likesRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

        final RecyclerView commentsCountRecyclerView = (RecyclerView) rootView.findViewById(R.id.comments_count_recycler_view);
        commentsCountRecyclerView.setHasFixedSize(true);
        commentsCountRecyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

        // Shared by the image, the summary layout and the comments list's overscroll. Up closes
        // the summary or opens comments, and down closes comments or opens the summary. Any other
        // pairing, such as up while comments are open, does nothing.
        flingListener = new FlingListener() {
            @Override
            public void onFlingUp() {
                if (!animating) {
                    if (state == 1) {
                        hideSummary();
                    } else if (state == 0) {
                        showComments();
                    }
                }
            }

            @Override
            public void onFlingDown() {
                if (!animating) {
                    if (state == 2) {
                        hideComments();
                    } else if (state == 0) {
                        showSummary();
                    }
                }
            }
        };
        imageView.setFlingListener(flingListener);
        summaryLayout.setFlingListener(flingListener);

        // Applies the paddings known now. Later broadcasts reapply them through
        // layoutChangeReceiver.
        applyPadding(rootView);
        loadImage(rootView);

        return rootView;
    }

    /**
     * Slides the comments panel up from below while the main content moves up out of view, both
     * over 300 ms. Only when the set ends does it mark state 2 and load the comments. For a
     * 1200-pixel panel its translation runs from 1200 to 0, and a 1000-pixel main view goes from 0
     * to -1000.
     */
    public void showComments(){
        final View rootView = getView();
        if (rootView != null) {
            final View mainView = rootView.findViewById(R.id.fragment_main_content);
            final View commentsView = rootView.findViewById(R.id.fragment_comments_content);

            final ValueAnimator panelAnimator = new ValueAnimator();
            panelAnimator.setInterpolator(interpolator);
            panelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    commentsView.setTranslationY((int) animation.getAnimatedValue());
                }
            });
            panelAnimator.setIntValues(commentsView.getHeight(), 0);
            panelAnimator.setDuration(300);

            final ValueAnimator mainAnimator = new ValueAnimator();
            mainAnimator.setInterpolator(interpolator);
            mainAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mainView.setTranslationY((int) animation.getAnimatedValue());
                }
            });
            mainAnimator.setIntValues(0, -mainView.getHeight());
            mainAnimator.setDuration(300);

            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.addListener(new AnimatorEndListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animating = true;
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;

                    // The panel is made visible only once the slide ends. Until then only its
                    // translation changes.
                    commentsView.setVisibility(View.VISIBLE);
                    state = 2;
                    applyFullScreen();
                    // Called on every opening, so each time the panel opens the list is fetched
                    // again from the server.
                    bindComments();
                    super.onAnimationEnd(animation);
                }
            });

            animatorSet.playTogether(panelAnimator, mainAnimator);
            animatorSet.start();
        }
    }

    /**
     * Every view registered here gets the same menu. In this class the only registered view is the
     * comments list.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        activity.getMenuInflater().inflate(R.menu.comment_item_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onContextItemSelected reaches every fragment that has not already handled the item, so
        // only the fragment visible to the user acts. The others pass the item on. The list itself
        // takes a long press too, so before a successful load or with no comment selected the item
        // is passed on as well.
        if (getUserVisibleHint() && commentsAdapter != null && commentsAdapter.getSelectedComment() != null) {
            switch (item.getItemId()) {
                case R.id.action_reply:
                    // commentsAdapter is assigned only in bindComments after a successful load.
                    ImageComment ic = commentsAdapter.getSelectedComment();
                    final Intent intent = new Intent(activity, CommentRepliesActivity.class);
                    intent.putExtra("IMAGE", image);
                    intent.putExtra("IMAGE_COMMENT", ic);
                    startActivity(intent);
                    return true;

                case R.id.action_show_profile:
                    // Opens the profile of the author of the selected comment, looked up by that
                    // user id.
                    openProfile(commentsAdapter.getSelectedComment().getUserId());
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Fetches the user's full record by id and opens ProfileActivity with it. A null body, which
     * Retrofit gives for non-success responses, does nothing, and so does a failure.
     */
    private void openProfile(Long userId) {
        UserEndPoint service = ServiceGenerator.createService(UserEndPoint.class, App.getBaseUrl());
        service.getUserInfo(userId).enqueue(new Callback<UserInfo>() {
            @Override
            public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                UserInfo user = response.body();
                if (user != null) {
                    activity.startActivity(ProfileActivity.createIntent(activity, user));
                }
            }

            @Override
            public void onFailure(Call<UserInfo> call, Throwable t) {

            }
        });
    }

    /**
     * Wires the send button, shows the current user's avatar and requests the comments. It runs on
     * each opening of the panel, after a comment is saved, from the Snackbar reload and from
     * refreshComments. It stays repeatable because setOnClickListener replaces the earlier
     * listener and each success installs a fresh CommentAdapter.
     */
    private void bindComments(){
        final View rootView = getView();

        if (rootView != null) {
            final ImageView authorProfileView = (ImageView) rootView.findViewById(R.id.author_profile);

            final View sendCommentView = rootView.findViewById(R.id.send_comment_button);
            sendCommentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A stored server id of 0 counts as not signed in, so the login screen opens
                    // with request code 5431 instead of posting.
                    long userServerId = prefs.getLong("USERSERVERID", 0);
                    if (userServerId == 0) {
                        startActivityForResult(new Intent(activity, LoginActivity.class), 5431);
                    } else {
                        final EditText commentEdit = (EditText) rootView.findViewById(R.id.comment);
                        final String comment = commentEdit.getText().toString();

                        // Only a string of length zero is caught here; one made of spaces is sent.
                        // An empty string shakes the field and sends nothing.
                        if (comment.isEmpty()) {
                            final Animation shakeAnimation = AnimationUtils.loadAnimation(activity, R.anim.shake);
                            commentEdit.startAnimation(shakeAnimation);
                        } else {
                            final ImageComment imageComment = new ImageComment();
                            imageComment.setText(commentEdit.getText().toString());
                            imageComment.setUserId(userServerId);
                            imageComment.setImageInfoId(image.getId());
                            imageComment.setTime(new Date());
                            // The field is cleared as soon as the request is queued, whatever its
                            // outcome.
                            commentEdit.setText("");
                            imageInfoService.saveImageComment(imageComment).enqueue(new Callback<ImageComment>() {
                                @Override
                                public void onResponse(Call<ImageComment> call, Response<ImageComment> response) {
                                    if (response.body() != null) {
                                        // On success the whole list is reloaded instead of the
                                        // returned comment being inserted.
                                        bindComments();
                                    }
                                }

                                @Override
                                public void onFailure(Call<ImageComment> call, Throwable t) {
                                    Snackbar.make(rootView, R.string.connection_error_retry, Snackbar.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
            });

            // The banned flag takes precedence over any avatar URL. With a null URL the view keeps
            // whatever image it already had.
            if (user.isBanned()){
                authorProfileView.setImageResource(R.drawable.avatar_small_banned);
            } else {
                if (user.getImageUrl() != null) {
                    Glide.with(activity).
                            load(user.getImageUrl()).
                            asBitmap().
                            into(authorProfileView);
                }
            }

            // The same stored id, 0 when signed out, goes with the comments request.
            final long userServerId = prefs.getLong("USERSERVERID", 0);

            imageInfoService.getImageComments(image.getId(), null, userServerId).enqueue(new Callback<List<ImageComment>>() {
                @Override
                public void onResponse(Call<List<ImageComment>> call, Response<List<ImageComment>> response) {
                    final List<ImageComment> list = response.body();
                    if (list != null) {
                        // The adapter gets the shared service and the click listener. Its selected
                        // comment is what the context menu actions use.
                        commentsAdapter = new CommentAdapter(activity, image, imageInfoService, list, false, contextMenuListener);
                        commentsRecyclerView.setAdapter(commentsAdapter);
                    }
                }

                @Override
                public void onFailure(Call<List<ImageComment>> call, Throwable t) {
                    // The reload action reruns the whole bind, which wires the send button again
                    // and repeats the request.
                    Snackbar.make(rootView, R.string.connection_error_retry, Snackbar.LENGTH_LONG).setAction(R.string.action_reload, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bindComments();
                        }
                    }).show();
                }
            });
        }
    }

    /**
     * Mirror of showComments for the summary. The panel drops in from above, from -height to 0,
     * while the main content moves down by its own height, for example from 0 to 900 for a
     * 900-pixel view. State 1 and bindInfo follow at the end of the set.
     */
    private void showSummary(){
        final View rootView = getView();
        if (rootView != null) {
            final View summaryView = rootView.findViewById(R.id.fragment_summary_content);
            final View mainView = rootView.findViewById(R.id.fragment_main_content);

            final ValueAnimator panelAnimator = new ValueAnimator();
            panelAnimator.setInterpolator(interpolator);
            panelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    summaryView.setTranslationY((int) animation.getAnimatedValue());
                }
            });
            panelAnimator.setIntValues(-summaryView.getHeight(), 0);
            panelAnimator.setDuration(300);

            final ValueAnimator mainAnimator = new ValueAnimator();
            mainAnimator.setInterpolator(interpolator);
            mainAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mainView.setTranslationY((int) animation.getAnimatedValue());
                }
            });
            mainAnimator.setIntValues(0, mainView.getHeight());
            mainAnimator.setDuration(300);

            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.addListener(new AnimatorEndListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animating = true;
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;

                    summaryView.setVisibility(View.VISIBLE);
                    state = 1;
                    applyFullScreen();
                    bindInfo();
                    super.onAnimationEnd(animation);
                }
            });

            animatorSet.playTogether(panelAnimator, mainAnimator);
            animatorSet.start();
        }
    }

    /**
     * Fills the summary from the Image already held, then asks the server for this image's like
     * and comment totals for the current user id. The avatar lists are loaded only when that
     * answer has a body, so a failed count leaves both strips empty.
     */
    private void bindInfo() {
        final View rootView = getView();
        if (rootView != null) {
            final ImageView profileView = (ImageView) rootView.findViewById(R.id.profile);
            final TextView userNameView = (TextView) rootView.findViewById(R.id.user_name);
            final TextView tagView = (TextView) rootView.findViewById(R.id.tag);

            profileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openProfile(image.getAuthorId());
                }
            });

            if (image.isAuthorBanned()){
                profileView.setImageResource(R.drawable.avatar_small_banned);
            } else {
                if (image.getAuthorProfile() != null) {
                    Glide.with(activity).
                            load(image.getAuthorProfile()).
                            asBitmap().
                            into(profileView);
                }
            }

            userNameView.setText(image.getAuthorName());
            tagView.setText(image.getTag());

            imageInfoService.getImageLikeCount(image.getId(), user.getId()).enqueue(new Callback<ImageLikeCount>() {

                @Override
                public void onResponse(Call<ImageLikeCount> call, Response<ImageLikeCount> response) {
                    final ImageLikeCount imageLikeCount = response.body();
                    if (imageLikeCount != null) {
                        final TextView likesCountView = (TextView) rootView.findViewById(R.id.likes_count);
                        final String likesFormat = activity.getString(R.string.likes);
                        // A positive total is formatted into the string resource, so 3 likes put 3
                        // into the likes text, while zero or any value not above zero shows " - ".
                        // The comments count below follows the same rule.
                        likesCountView.setText(imageLikeCount.getTotalLike()>0? String.format(likesFormat, imageLikeCount.getTotalLike()) : " - ");

                        final TextView commentsCountView = (TextView) rootView.findViewById(R.id.comments_count);
                        final String commentsFormat = activity.getString(R.string.comments);
                        commentsCountView.setText(imageLikeCount.getTotalComment()>0? String.format(commentsFormat, imageLikeCount.getTotalComment()) : " - ");

                        loadProfileLists();
                    }
                }

                @Override
                public void onFailure(Call<ImageLikeCount> call, Throwable t) {
                    // A failure is only printed, and the count views keep their previous text.
                    t.printStackTrace();
                }
            });
        }
    }

    /**
     * Two independent requests, one for the profiles that liked the image and one for those that
     * commented. Each fills its horizontal strip with a UserAvatarAdapter when a body arrives, and
     * a failure leaves that strip as it was.
     */
    private void loadProfileLists() {
        final View rootView = getView();
        if (rootView != null) {
            imageInfoService.getImageLikedProfiles(image.getId()).enqueue(new Callback<List<UserProfile>>() {
                @Override
                public void onResponse(Call<List<UserProfile>> call, Response<List<UserProfile>> response) {
                    List<UserProfile> list = response.body();
                    if (list != null) {
                        final RecyclerView likesRecyclerView = (RecyclerView) rootView.findViewById(R.id.likes_count_recycler_view);
                        likesRecyclerView.setAdapter(new UserAvatarAdapter(activity, list));
                    }
                }

                @Override
                public void onFailure(Call<List<UserProfile>> call, Throwable t) {

                }
            });

            imageInfoService.getImageCommentedProfiles(image.getId()).enqueue(new Callback<List<UserProfile>>() {
                @Override
                public void onResponse(Call<List<UserProfile>> call, Response<List<UserProfile>> response) {
                    List<UserProfile> list = response.body();
                    if (list != null) {
                        final RecyclerView commentsCountRecyclerView = (RecyclerView) rootView.findViewById(R.id.comments_count_recycler_view);
                        commentsCountRecyclerView.setAdapter(new UserAvatarAdapter(activity, list));
                    }
                }

                @Override
                public void onFailure(Call<List<UserProfile>> call, Throwable t) {

                }
            });
        }
    }

    /**
     * Reverse of showComments. The panel goes from 0 to its height and the main content from
     * -height back to 0. At the end the panel is GONE and state is 0, and no data is reloaded.
     */
    private void hideComments(){
        final View rootView = getView();
        if (rootView != null) {
            final View mainView = rootView.findViewById(R.id.fragment_main_content);
            final View commentsView = rootView.findViewById(R.id.fragment_comments_content);

            final ValueAnimator panelAnimator = new ValueAnimator();
            panelAnimator.setInterpolator(interpolator);
            panelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    commentsView.setTranslationY((int) animation.getAnimatedValue());
                }
            });
            panelAnimator.setIntValues(0, commentsView.getHeight());
            panelAnimator.setDuration(300);

            final ValueAnimator mainAnimator = new ValueAnimator();
            mainAnimator.setInterpolator(interpolator);
            mainAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mainView.setTranslationY((int) animation.getAnimatedValue());
                }
            });
            mainAnimator.setIntValues(-mainView.getHeight(), 0);
            mainAnimator.setDuration(300);

            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.addListener(new AnimatorEndListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animating = true;
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;

                    commentsView.setVisibility(View.GONE);
                    state = 0;
                    applyFullScreen();
                    super.onAnimationEnd(animation);
                }
            });

            animatorSet.playTogether(panelAnimator, mainAnimator);
            animatorSet.start();
        }
    }

    /**
     * Reverse of showSummary. The summary goes from 0 to -height and the main content from height
     * back to 0. At the end the summary is GONE and state returns to 0.
     */
    private void hideSummary(){
        final View rootView = getView();
        if (rootView != null) {
            final View summaryView = rootView.findViewById(R.id.fragment_summary_content);
            final View mainView = rootView.findViewById(R.id.fragment_main_content);

            final ValueAnimator panelAnimator = new ValueAnimator();
            panelAnimator.setInterpolator(interpolator);
            panelAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    summaryView.setTranslationY((int) animation.getAnimatedValue());
                }
            });
            panelAnimator.setIntValues(0, -summaryView.getHeight());
            panelAnimator.setDuration(300);

            final ValueAnimator mainAnimator = new ValueAnimator();
            mainAnimator.setInterpolator(interpolator);
            mainAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mainView.setTranslationY((int) animation.getAnimatedValue());
                }
            });
            mainAnimator.setIntValues(mainView.getHeight(), 0);
            mainAnimator.setDuration(300);

            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.addListener(new AnimatorEndListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    animating = true;
                    super.onAnimationStart(animation);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;

                    summaryView.setVisibility(View.GONE);
                    state = 0;
                    applyFullScreen();
                    super.onAnimationEnd(animation);
                }
            });

            animatorSet.playTogether(panelAnimator, mainAnimator);
            animatorSet.start();
        }
    }

    /**
     * Takes both paddings from the broadcast, using 0 for a missing extra. They are kept in the
     * fields so a view created later uses them too, and a view that already exists is updated at
     * once.
     */
    BroadcastReceiver layoutChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            topPadding = intent.getIntExtra("TOP_PADDING", 0);
            bottomPadding = intent.getIntExtra("BOTTOM_PADDING", 0);

            final View rootView = getView();
            if (rootView != null) {
                applyPadding(rootView);
            }
        }
    };

    @Override
    public void onDestroy() {
        /*
        Unregister the layout change receiver when the fragment is
        destroyed.
         */
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(layoutChangeReceiver);
        super.onDestroy();
    }

    /**
     * Paddings reach the image only through its CoordinatorLayout behavior, which must be a
     * ContentBehavior. With any other layout params nothing happens.
     */
    private void applyPadding(View rootView) {
        final ImageView imageView = (ImageView) rootView.findViewById(R.id.image);
        final ViewGroup.LayoutParams viewLayoutParams = imageView.getLayoutParams();

        if (viewLayoutParams instanceof CoordinatorLayout.LayoutParams) {
            final CoordinatorLayout.LayoutParams coordinatorLayoutParams = (CoordinatorLayout.LayoutParams) viewLayoutParams;
            final ContentBehavior behavior = (ContentBehavior) coordinatorLayoutParams.getBehavior();
            behavior.setPaddings(topPadding, bottomPadding);
        }
    }

    /**
     * Builds the URL from the base URL and the image id and loads it into a GlideLoadingTarget,
     * which also receives the progress view. GIFs load as drawables through
     * GlideDrawableImageViewTarget, and every other type is decoded as a bitmap. Both paths skip
     * Glide's disk cache.
     */
    private void loadImage(final View rootView) {
        final ImageView imageView = (ImageView) rootView.findViewById(R.id.image);
        final View alertView = rootView.findViewById(R.id.alert_view);

        // The alert is shown only for images that are not yet moderated.
        alertView.setVisibility(image.isModerated()? View.GONE : View.VISIBLE);
        imageView.setOnClickListener(fullScreenListener);
        imageView.setTag(image);
        final CircularProgressView loadingView = (CircularProgressView) rootView.findViewById(R.id.loading);

        final String imageUrl = AppController.buildImageUrl(App.getBaseUrl(), String.valueOf(image.getId()));

        // Errors show the error panel and a successful load hides it, so a retry that succeeds
        // clears the earlier error.
        final GlideRequestListener requestListener = new GlideRequestListener<>(contentView, new GlideRequestListener.LoadListener() {
            @Override
            public void onError(Exception e) {
                showError(e);
            }

            @Override
            public void onLoaded() {
                hideError();
            }
        });

        // The check is an exact match on "image/gif". Any other value, including a null type,
        // takes the bitmap path.
        if ("image/gif".equals(image.getType())){
            final GlideLoadingTarget loadingTarget = new GlideLoadingTarget<>(imageUrl,
                    new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(imageView),
                    loadingView, imageView);

            Glide.with(imageView.getContext()).
                    load(imageUrl).
                    diskCacheStrategy(DiskCacheStrategy.NONE).
                    listener(requestListener).
                    into(loadingTarget);
        } else {
            final GlideLoadingTarget loadingTarget = new GlideLoadingTarget<>(imageUrl,
                    new com.bumptech.glide.request.target.BitmapImageViewTarget(imageView),
                    loadingView, imageView);

            Glide.with(imageView.getContext()).
                    load(imageUrl).
                    asBitmap().
                    diskCacheStrategy(DiskCacheStrategy.NONE).
                    listener(requestListener).
                    into(loadingTarget);
        }
    }

    private void hideError(){
        final View rootView = getView();
        if (rootView != null) {
            final View errorContent = rootView.findViewById(R.id.fragment_error_content);
            errorContent.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the message: an UnknownHostException while no network is available gives
     * connection_error, and any other failure gives connection_error_retry. The retry button hides
     * the panel and runs loadImage again on the current view.
     */
    private void showError(Exception e){
        final View rootView = getView();
        if (rootView != null) {
            String errorText = e instanceof UnknownHostException && !AppController.isNetworkAvailable() ?
                    activity.getString(R.string.connection_error) :
                    activity.getString(R.string.connection_error_retry);

            final View errorContent = rootView.findViewById(R.id.fragment_error_content);
            final TextView errorTextView = (TextView) rootView.findViewById(R.id.error_text);
            errorTextView.setText(errorText);

            final View tryAgainButton = rootView.findViewById(R.id.try_again_button);
            tryAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorContent.setVisibility(View.GONE);
                    loadImage(getView());
                }
            });

            // Starts the panel shifted down by its own height and fully transparent, then slides
            // it to 0 and fades it to full opacity over 200 ms.
            errorContent.setTranslationY(errorContent.getHeight());
            errorContent.setAlpha(0);
            errorContent.setVisibility(View.VISIBLE);
            errorContent.animate().setDuration(200).translationY(0).alpha(1);
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Reads the same FULL_SCREEN flag that a tap on the image toggles.
     */
    public boolean isFullScreen(){
        return prefs.getBoolean("FULL_SCREEN", false);
    }

    /**
     * Sets the state directly, with no animation, no visibility change and no data load, so the
     * panel views stay as they are.
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Returns true when a summary or comments panel was open and its close animation has started
     * or is already running, and false in state 0 with nothing changed.
     */
    public boolean hideIfExpanded(){
        // While an opening animation runs, state is still 0, so this returns false. While a
        // closing one runs, state is still 1 or 2, so it returns true without starting another.
        if (state == 1 || state == 2){
            if (state == 1 && !animating){
                hideSummary();
            } else if (state == 2 && !animating){
                hideComments();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reloads only while the comments panel is open. In any other state the next opening loads the
     * list anyway.
     */
    public void refreshComments(){
        if (state == 2){
            bindComments();
        }
    }
}
