/*
 * Renders a list of image comments into RecyclerView rows and lets the user like or unlike each
 * one through the endpoint. onCreateViewHolder inflates a row whose holder caches its views, and
 * onBindViewHolder fills it through bindComment. bindComment loads the avatar, then hands the
 * text, counters, icon tints, star badge and replies link to bindCommentDetails. A like or unlike
 * tap sends a request with the user id kept in default shared preferences, stores the returned
 * comment in the shared list and refreshes only that row. Holder clicks and context-menu creation
 * record selectedPosition, which getSelectedComment later reads.
 */
package com.meldevo.lekinbufaktnew.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevo.lekinbufaktnew.CommentRepliesActivity;
import com.meldevo.lekinbufaktnew.LoginActivity;
import com.meldevo.lekinbufaktnew.R;
import com.meldevo.lekinbufaktnew.controller.AppController;
import com.meldevo.lekinbufaktnew.controller.TimeAgoFormatter;
import com.meldevo.lekinbufaktnew.rest.models.Image;
import com.meldevo.lekinbufaktnew.rest.models.ImageComment;
import com.meldevo.lekinbufaktnew.rest.retrofit.ImageInfoEndPoint;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentAdapter extends RecyclerView.Adapter {
    private final Activity activity;
    private final SharedPreferences preferences;
    private final Image image;
    private final int likeColor;
    private final int unlikeColor;
    private final ImageInfoEndPoint endPoint;
    private final LayoutInflater inflater;
    /**
     * Held by reference and changed in place by like and unlike replies through comments.set, so
     * the caller's list holds the server's updated copies too.
     */
    private final List<ImageComment> comments;
    /**
     * When true, bindCommentDetails never touches repliesText, so it keeps whatever the layout or
     * an earlier bind gave it.
     */
    private final boolean repliesHidden;
    /**
     * Indexed by star count minus one, so a comment with 3 stars takes the third entry. Its
     * characters end up drawn as starBitmap by the ImageSpan set in bindCommentDetails.
     */
    private String[] starLabels = new String[]{
            "\u2605", "\u2605\u2605", "\u2605\u2605\u2605", "\u2605\u2605\u2605\u2605", "\u2605\u2605\u2605\u2605\u2605", "\u2605\u2605\u2605\u2605\u2605\u2605"};
    private int accentColor;
    private Bitmap starBitmap;
    private View.OnClickListener itemClickListener;
    /**
     * Written from getAdapterPosition in the holder's onClick and onCreateContextMenu. It stays 0
     * until one of them runs.
     */
    private int selectedPosition;
    /**
     * Read once from the "YRM" preference in the constructor, so a later change to that preference
     * only shows in a new adapter.
     */
    private boolean showDelete;


    public CommentAdapter(Activity activity, Image image, ImageInfoEndPoint endPoint, List<ImageComment> comments, boolean repliesHidden, View.OnClickListener itemClickListener) {
        this.activity = activity;
        // Also supplies "USERSERVERID" at each like or unlike tap, so sign-in state is read fresh
        // on every tap rather than fixed here.
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        this.image = image;
        likeColor = ContextCompat.getColor(activity, R.color.likeColor);
        unlikeColor = ContextCompat.getColor(activity, R.color.unlikeColor);
        this.endPoint = endPoint;
        this.inflater = LayoutInflater.from(activity);
        this.comments = comments;
        this.repliesHidden = repliesHidden;
        accentColor = ContextCompat.getColor(activity, R.color.colorAccent);
        // Decoded once and shared by every row's ImageSpan instead of being decoded on each bind.
        starBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_grade_red_4dp);
        this.itemClickListener = itemClickListener;
        showDelete = preferences.getBoolean("YRM", false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCommentViewHolder(parent, viewType);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates CommentViewHolder instances.
        bindComment((CommentViewHolder) holder, position);
    }

    public CommentViewHolder createCommentViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_comment_item, parent, false);
        return new CommentViewHolder(view);
    }

    public void bindComment(final CommentViewHolder holder, final int position) {
        // position is the one RecyclerView passes for this bind, while the tap handlers below read
        // the holder's current position instead.
        final ImageComment comment = comments.get(position);
        // Without a profile URL the bundled small avatar is set explicitly, so a recycled row does
        // not keep the previous user's picture.
        if (comment.getUserProfile() != null) {
            com.bumptech.glide.Glide.with(activity).load(comment.getUserProfile()).asBitmap().into(holder.avatarImage);
        } else {
            holder.avatarImage.setImageResource(R.drawable.avatar_small);
        }
        bindCommentDetails(holder, comment);
        // The delete area shows only when the preference was true at construction, and it is
        // hidden otherwise.
        holder.deleteLayout.setVisibility(showDelete ? View.VISIBLE : View.GONE);
        holder.itemView.findViewById(R.id.comment_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });


        holder.itemView.findViewById(R.id.like_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index comes from holder.getAdapterPosition() at tap time, not from the position captured when
                // the row was bound.
                final int index = holder.getAdapterPosition();
                final ImageComment likedComment = comments.get(index);
                // A stored id of 0, which is also the default when the key is absent, counts as
                // signed out. LoginActivity then opens for a result and no request is sent.
                long userId = preferences.getLong("USERSERVERID", 0);
                if (userId == 0) {
                    activity.startActivityForResult(new Intent(activity, LoginActivity.class), 5431);
                    return;
                }

                // The reply is an ImageComment that replaces the list entry whole, so its counters
                // and like and unlike flags drive the redraw.
                endPoint.likeComment(likedComment.getId(), userId).enqueue(new Callback<ImageComment>() {
                    @Override
                    public void onResponse(Call<ImageComment> call, Response<ImageComment> response) {
                        ImageComment updatedComment = response.body();
                        // Retrofit gives a null body for an error status. In that case the list
                        // and the row stay as they were.
                        if (updatedComment == null) {
                            return;
                        }

                        comments.set(index, updatedComment);
                        // Only the details are rebound, so the avatar load is not repeated. A holder
                        // scrolled away meanwhile shows another row, so the row is rebound instead.
                        if (holder.getAdapterPosition() == index) {
                            bindCommentDetails(holder, updatedComment);
                        } else {
                            notifyItemChanged(index);
                        }
                    }

                    @Override
                    public void onFailure(Call<ImageComment> call, Throwable t) {

                    }
                });
            }
        });
        // Mirrors the like handler, calling unlikeComment in place of likeComment.
        holder.itemView.findViewById(R.id.unlike_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final int index = holder.getAdapterPosition();
                final ImageComment unlikedComment = comments.get(index);
                long userId = preferences.getLong("USERSERVERID", 0);
                // Signed out, the login screen opens instead, as for a like.
                if (userId == 0) {
                    activity.startActivityForResult(new Intent(activity, LoginActivity.class), 5431);
                    return;
                }

                endPoint.unlikeComment(unlikedComment.getId(), userId).enqueue(new Callback<ImageComment>() {
                    @Override
                    public void onResponse(Call<ImageComment> call, Response<ImageComment> response) {
                        ImageComment updatedComment = response.body();
                        if (updatedComment == null) {
                            return;
                        }

                        // The row is refreshed the same way as for a like. Only the details are
                        // rebound if the holder still shows index, otherwise notifyItemChanged is
                        // called.
                        comments.set(index, updatedComment);
                        if (holder.getAdapterPosition() == index) {
                            bindCommentDetails(holder, updatedComment);
                        } else {
                            notifyItemChanged(index);
                        }
                    }

                    @Override
                    public void onFailure(Call<ImageComment> call, Throwable t) {

                    }
                });
            }
        });

    }

    /**
     * Fills every part of a row except the avatar, so it can rerun after a like or unlike reply
     * without reloading the picture. Each branch sets both states, tinted or cleared and visible
     * or gone, because holders are reused across comments.
     */
    private void bindCommentDetails(CommentViewHolder holder, final ImageComment comment) {
        // Any nonzero getLikeByUser tints the icon with likeColor. Zero clears the filter, so a
        // reused holder drops a tint left by another comment.
        if (comment.getLikeByUser() == 0) {
            holder.likeIcon.clearColorFilter();
        } else {
            holder.likeIcon.setColorFilter(likeColor);
        }

        if (comment.getUnlikeByUser() == 0) {
            holder.unlikeIcon.clearColorFilter();
        } else {
            holder.unlikeIcon.setColorFilter(unlikeColor);
        }

        // For example, user "ann" with 2 stars gives "ann " plus the second label. The span starts
        // at index 3, the space, and runs to the end, so the space and label are drawn as the
        // single starBitmap after the name.
        if (comment.getStars() > 0) {
            String name = comment.getUserName();
            SpannableString spannableString = new SpannableString(name + " " + starLabels[comment.getStars() - 1]);

            spannableString.setSpan(new ImageSpan(activity, starBitmap), name.length(), spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            holder.nickText.setText(spannableString);
        } else {
            holder.nickText.setText(comment.getUserName());
        }

        // Elapsed time is now minus the comment's Date in milliseconds. A comment posted 90000 ms
        // ago passes 90000 to TimeAgoFormatter.
        holder.dateText.setText(TimeAgoFormatter.formatTimeAgo(activity, System.currentTimeMillis() - comment.getTime().getTime()));
        holder.likeCounter.setText(AppController.formatCount(comment.getLikes()));
        holder.unlikeCounter.setText(AppController.formatCount(comment.getUnlikes()));
        holder.commentText.setText(comment.getText());

        if (!repliesHidden) {
            // A count above zero fills R.string.replies with the count and shows it. Zero hides
            // the view.
            if (comment.getReplies() > 0) {
                String text = String.format(activity.getString(R.string.replies), comment.getReplies());

                holder.repliesText.setText(text);
                holder.repliesText.setVisibility(View.VISIBLE);
                // The listener is set again on every bind, so a click always carries the comment
                // bound last rather than one from an earlier use of the holder.
                holder.repliesText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, CommentRepliesActivity.class);
                        intent.putExtra("IMAGE", image);
                        intent.putExtra("IMAGE_COMMENT", comment);
                        activity.startActivity(intent);
                    }
                });
            } else {
                holder.repliesText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    // Comment at the last clicked or long-pressed position, or null when that position is past the end.
    public ImageComment getSelectedComment() {
        return comments.size() - 1 < selectedPosition ? null : comments.get(selectedPosition);
    }

    /**
     * Caches the row's views, which are looked up once per inflated row. As an inner class its
     * handlers can write the adapter's selectedPosition and reach itemClickListener.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        private ImageView avatarImage;
        private TextView nickText;
        private TextView dateText;
        private TextView likeCounter;
        private TextView unlikeCounter;
        private TextView commentText;
        private ImageView likeIcon;
        private ImageView unlikeIcon;
        private TextView repliesText;
        private View deleteLayout;

        public CommentViewHolder(View view) {
            super(view);
            avatarImage = (ImageView) view.findViewById(R.id.comment_image_view);
            nickText = (TextView) view.findViewById(R.id.comment_nick_text_view);
            dateText = (TextView) view.findViewById(R.id.comment_date_text_view);
            likeCounter = (TextView) view.findViewById(R.id.comment_like_counter);
            unlikeCounter = (TextView) view.findViewById(R.id.comment_unlike_counter);
            commentText = (TextView) view.findViewById(R.id.comment_text_view);
            likeIcon = (ImageView) view.findViewById(R.id.comment_like);
            unlikeIcon = (ImageView) view.findViewById(R.id.comment_unlike);
            repliesText = (TextView) view.findViewById(R.id.replies_text_view);
            deleteLayout = view.findViewById(R.id.delete_layout);

            // A long press then records the row in selectedPosition. This listener adds no menu
            // items of its own.
            view.setOnCreateContextMenuListener(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            selectedPosition = getAdapterPosition();
        }

        @Override
        public void onClick(View v) {
            // The position is stored before the outer listener runs, so that listener can call
            // getSelectedComment to learn which comment was tapped.
            selectedPosition = getAdapterPosition();
            if (itemClickListener != null) {
                itemClickListener.onClick(v);
            }
        }
    }

}
