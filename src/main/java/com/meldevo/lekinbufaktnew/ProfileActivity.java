/*
 * Shows one user's avatar and name, taken from a serialized UserInfo passed under the USER extra.
 * When that user differs from the one stored in prefs, a ProfileFragment for them is added below.
 * If the YRM preference is true, a menu offers a ban action that sends the changed user to the
 * server and rebinds the views from the server's answer.
 */
package com.meldevo.lekinbufaktnew;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.meldevo.lekinbufaktnew.controller.AppController;
import com.meldevo.lekinbufaktnew.rest.models.UserInfo;
import com.meldevo.lekinbufaktnew.rest.retrofit.ServiceGenerator;
import com.meldevo.lekinbufaktnew.rest.retrofit.UserEndPoint;
import com.meldevo.lekinbufaktnew.ui.ProfileFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends BaseActivity {
    private UserInfo user;
    private SharedPreferences prefs;

    /**
     * Pairs with onCreate, which reads the same USER key back with getSerializableExtra.
     */
    public static Intent createIntent(Context context, UserInfo user) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("USER", user);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        setTitle(R.string.profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Must be set before bindViews and the id check below, since both read it.
        user = (UserInfo) getIntent().getSerializableExtra("USER");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        UserInfo me = AppController.loadUser(prefs);

        bindViews();
        // A ProfileFragment for the shown user is added only when their id differs from the id of
        // the user loaded from prefs.
        if (user.getId() != me.getId()) {
            Fragment fragment = ProfileFragment.newInstance(user);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_frame, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean hasMenu;
        // With YRM false or unset, the default menu is used, so the ban action is not offered.
        if (prefs.getBoolean("YRM", false)) {
            getMenuInflater().inflate(R.menu.profile, menu);
            hasMenu = true;
        } else {
            hasMenu = super.onCreateOptionsMenu(menu);
        }
        return hasMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected;
        switch (item.getItemId()) {
            case R.id.action_ban:
                // The flag is set locally before the request. On an empty body it stays set, but the
                // views are not rebound. A failed request clears it again and says so.
                user.setBanned(true);
                UserEndPoint service = ServiceGenerator.createService(UserEndPoint.class, App.getBaseUrl());
                // The callbacks touch this activity's views, so they assume it is still alive when
                // the answer arrives.
                service.updateUserInfo(user).enqueue(new Callback<UserInfo>() {
                    @Override
                    public void onResponse(Call<UserInfo> call, Response<UserInfo> response) {
                        UserInfo updatedUser = response.body();
                        if (updatedUser != null) {
                            ProfileActivity.this.user = updatedUser;
                            bindViews();
                        }
                    }

                    @Override
                    public void onFailure(Call<UserInfo> call, Throwable t) {
                        user.setBanned(false);
                        Snackbar.make(findViewById(android.R.id.content), R.string.connection_error, Snackbar.LENGTH_LONG).show();
                    }
                });
                itemSelected = true;
                break;
            default:
                itemSelected = super.onOptionsItemSelected(item);
        }
        return itemSelected;
    }

    /**
     * A banned user always gets the banned avatar, even with an image URL. With neither, the
     * ImageView keeps whatever it showed before.
     */
    private void bindViews() {
        ImageView imgView = (ImageView) findViewById(R.id.profile);
        TextView txtUserName = (TextView) findViewById(R.id.user_name);

        if (user.isBanned()) {
            imgView.setImageResource(R.drawable.avatar_small_banned);
        } else if (user.getImageUrl() != null) {
            Glide.with(this).load(user.getImageUrl()).asBitmap().into(imgView);
        }
        txtUserName.setText(user.getName());
    }
}
