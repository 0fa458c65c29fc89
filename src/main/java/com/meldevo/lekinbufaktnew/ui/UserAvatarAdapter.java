/*
 * Shows a row of round user avatars and opens a user's profile when one is tapped. Each row is a
 * CircleImageView built in code at the avatar_size dimension and bound from a UserProfile. A
 * banned user with a photo URL gets a banned placeholder, other users with a URL are loaded by
 * Glide, and users without a URL get the default small avatar. A tap fetches the full UserInfo
 * through a UserEndPoint created for that call and starts ProfileActivity with it.
 */
package com.meldevo.lekinbufaktnew.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.meldevo.lekinbufaktnew.App;
import com.meldevo.lekinbufaktnew.ProfileActivity;
import com.meldevo.lekinbufaktnew.R;
import com.meldevo.lekinbufaktnew.rest.models.UserInfo;
import com.meldevo.lekinbufaktnew.rest.models.UserProfile;
import com.meldevo.lekinbufaktnew.rest.retrofit.ServiceGenerator;
import com.meldevo.lekinbufaktnew.rest.retrofit.UserEndPoint;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserAvatarAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final List<UserProfile> profiles;
    private final int avatarSize;

    public UserAvatarAdapter(Context context, List<UserProfile> profiles) {
        this.context = context;
        this.profiles = profiles;
        // Read once in pixels and used for both the width and the height of every avatar view.
        this.avatarSize = context.getResources().getDimensionPixelSize(R.dimen.avatar_size);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAvatarViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates UserAvatarViewHolder instances.
        bindAvatar((UserAvatarViewHolder) holder, position);
    }

    public UserAvatarViewHolder createAvatarViewHolder(ViewGroup parent, int viewType) {
        CircleImageView view = new CircleImageView(parent.getContext());
        view.setLayoutParams(new LinearLayout.LayoutParams(avatarSize, avatarSize));
        return new UserAvatarViewHolder(view);

    }

    public void bindAvatar(UserAvatarViewHolder holder, int position) {
        UserProfile userProfile = profiles.get(position);
        // A recycled row may still be loading the photo of its last user.
        com.bumptech.glide.Glide.clear(holder.avatarView);

        // The URL is checked first, so a banned user without a URL gets the plain avatar_small
        // rather than the banned image.
        if (userProfile.getImageUrl() != null) {
            if (userProfile.isBanned()) {
                holder.avatarView.setImageResource(R.drawable.avatar_small_banned);
            } else {
                com.bumptech.glide.Glide.with(holder.avatarView.getContext()).load(userProfile.getImageUrl()).asBitmap().into(holder.avatarView);
            }
        } else {
            holder.avatarView.setImageResource(R.drawable.avatar_small);
        }

    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    private void openProfile(Long id) {
        // A new UserEndPoint is created through ServiceGenerator with the app's base URL on every
        // tap.
        UserEndPoint endPoint = ServiceGenerator.createService(UserEndPoint.class, App.getBaseUrl());
        endPoint.getUserInfo(id).enqueue(new Callback<UserInfo>() {
            @Override
            public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                UserInfo userInfo = response.body();
                // With a null body the tap does nothing visible. A failed call says so.
                if (userInfo == null) {

                    return;
                }

                // The activity starts from the Context given to the constructor.
                context.startActivity(ProfileActivity.createIntent(context, userInfo));
            }

            @Override
            public void onFailure(Call<UserInfo> call, Throwable t) {
                Toast.makeText(context, R.string.connection_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public class UserAvatarViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView avatarView;

        public UserAvatarViewHolder(View view) {
            super(view);
            // The holder's only view is the CircleImageView itself, so no child lookups are
            // needed.
            avatarView = (ImageView) view;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The profile is looked up through holder.getAdapterPosition() at tap time, not fixed at bind time.
            UserProfile userProfile = profiles.get(getAdapterPosition());
            openProfile(userProfile.getId());
        }
    }
}
