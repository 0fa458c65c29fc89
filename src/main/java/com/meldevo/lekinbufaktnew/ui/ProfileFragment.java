/*
 * Shows a user's profile as a two-page ViewPager: a grid of the user's images and a page with like
 * and comment totals. The UserInfo reaches each fragment in its arguments bundle under "USER",
 * placed there by the newInstance factories, so it survives when the system recreates a fragment.
 * ProfileImagesFragment pages through the user's images with the last loaded timestamp as the
 * cursor and loads more as the grid scrolls near its end. ProfileInfoFragment asks the endpoint
 * for the author's totals and fills its text views when the reply arrives.
 */
package com.meldevo.lekinbufaktnew.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.meldevo.lekinbufaktnew.App;
import com.meldevo.lekinbufaktnew.MainActivity;
import com.meldevo.lekinbufaktnew.R;
import com.meldevo.lekinbufaktnew.controller.FeedTypes;
import com.meldevo.lekinbufaktnew.rest.models.Image;
import com.meldevo.lekinbufaktnew.rest.models.ImageLikeCount;
import com.meldevo.lekinbufaktnew.rest.models.UserInfo;
import com.meldevo.lekinbufaktnew.rest.retrofit.ImageInfoEndPoint;
import com.meldevo.lekinbufaktnew.rest.retrofit.ServiceGenerator;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileFragment extends Fragment {
    /**
     * Read from the arguments in onCreateView, and passed on by the pager adapter to both pages.
     */
    UserInfo user;

    public ProfileFragment() {
        // Required empty public constructor
    }

    /**
     * The user goes in arguments rather than a constructor, because the system recreates fragments
     * through the empty constructor.
     */
    public static ProfileFragment newInstance(UserInfo user) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("USER", user);
        ProfileFragment profileFragment = new ProfileFragment();
        profileFragment.setArguments(arguments);
        return profileFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        user = (UserInfo) getArguments().getSerializable("USER");

        // The child fragment manager nests the page fragments inside this fragment, so they follow
        // its lifecycle.
        ProfilePagerAdapter pagerAdapter = new ProfilePagerAdapter(getChildFragmentManager());

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);

        return view;
    }

    public class ProfilePagerAdapter extends FragmentPagerAdapter {

        public ProfilePagerAdapter(FragmentManager fm) {
            super(fm);

        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 and 1 match the count of 2 from getCount. Any other position returns
            // null.
            switch (position) {
                case 0:
                    return ProfileImagesFragment.newInstance(user);
                case 1:
                    return ProfileInfoFragment.newInstance(user);
                default:
                    return null;

            }

        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Each title is a single space covered by an ImageSpan, so each tab shows an icon and
            // no text.
            SpannableStringBuilder builder = new SpannableStringBuilder(" ");
            switch (position) {
                case 0:
                    Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_grid_on_white_24dp);
                    // Bounds are set to the intrinsic size because ImageSpan draws the drawable at
                    // its bounds, and without them the icon would have no size.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
                    builder.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case 1:
                    Drawable infoDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_info_outline_white_24dp);
                    infoDrawable.setBounds(0, 0, infoDrawable.getIntrinsicWidth(), infoDrawable.getIntrinsicHeight());
                    ImageSpan infoSpan = new ImageSpan(infoDrawable, ImageSpan.ALIGN_BASELINE);
                    builder.setSpan(infoSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;

            }
            return builder;
        }
    }

    public static class ProfileInfoFragment extends Fragment {
        private ImageInfoEndPoint endPoint;
        private UserInfo user;

        public static ProfileInfoFragment newInstance(UserInfo userInfo) {
            Bundle arguments = new Bundle();
            arguments.putSerializable("USER", userInfo);
            ProfileInfoFragment profileInfoFragment = new ProfileInfoFragment();
            profileInfoFragment.setArguments(arguments);
            return profileInfoFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The endpoint is built once per fragment instance, before onCreateView uses it.
            endPoint = ServiceGenerator.createService(ImageInfoEndPoint.class, App.getBaseUrl());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_profile_info, container, false);
            user = (UserInfo) getArguments().getSerializable("USER");

            // The view is returned at once, and the totals are filled in whenever the reply
            // arrives.
            endPoint.getAuthorLikeCount(user.getId()).enqueue(new Callback<ImageLikeCount>() {
                @Override
                public void onResponse(Call<ImageLikeCount> call, Response<ImageLikeCount> response) {
                    ImageLikeCount likeCount = response.body();
                    // getView() is read inside the callback because the view may be gone by the
                    // time the reply arrives. A null view or body skips the update.
                    View view = getView();
                    if (likeCount == null || view == null) {
                        return;
                    }
                    TextView likesCountView = (TextView) view.findViewById(R.id.likes_count);
                    String likesFormat = getActivity().getString(R.string.likes);
                    // For example, a total of 12 fills R.string.likes with 12. A total of zero or
                    // less shows " - " instead.
                    likesCountView.setText(likeCount.getTotalLike() > 0 ? String.format(likesFormat, likeCount.getTotalLike()) : " - ");

                    TextView commentsCountView = (TextView) view.findViewById(R.id.comments_count);
                    String commentsFormat = getActivity().getString(R.string.comments);
                    commentsCountView.setText(likeCount.getTotalComment() > 0 ? String.format(commentsFormat, likeCount.getTotalComment()) : " - ");

                }

                @Override
                public void onFailure(Call<ImageLikeCount> call, Throwable t) {
                    t.printStackTrace();
                }
            });
            return view;
        }
    }

    public static class ProfileImagesFragment extends Fragment {
        private ArrayList<Image> images;
        private ImageGridAdapter adapter;
        private UserInfo user;
        private GridView gridView;
        private ImageInfoEndPoint endPoint;
        /**
         * loading and endReached gate onScroll so that at most one page request runs at a time and
         * none run after an empty page.
         */
        private boolean loading;
        private boolean endReached;
        /**
         * The number of rows from the end at which the next page is requested.
         */
        private int loadThreshold = 10;

        public static ProfileImagesFragment newInstance(UserInfo user) {
            Bundle arguments = new Bundle();
            arguments.putSerializable("USER", user);
            ProfileImagesFragment profileImagesFragment = new ProfileImagesFragment();
            profileImagesFragment.setArguments(arguments);
            return profileImagesFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            endPoint = ServiceGenerator.createService(ImageInfoEndPoint.class, App.getBaseUrl());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_profile_images, container, false);
            user = (UserInfo) getArguments().getSerializable("USER");
            this.gridView = (GridView) view.findViewById(R.id.grid_view);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.putExtra("CURSOR_POSITION", position);
                    intent.putExtra("FEED_TYPE", FeedTypes.Author);
                    // The tapped position goes along with the whole loaded list, which is in the
                    // same order the grid shows.
                    intent.putExtra("SEARCH_LIST", images);
                    intent.putExtra("USER", user);
                    startActivity(intent);
                }
            });

            gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // No request starts while one is in flight, after an empty page, or before
                    // images has been assigned.
                    if (images == null || endReached || loading) {
                        return;
                    }

                    // For example, with 40 items, 12 visible and the first visible at 20, 40 − 12
                    // = 28 ≤ 30, so a load starts. With the first visible at 15, 28 > 25, so
                    // nothing loads.
                    if (totalItemCount - visibleItemCount <= firstVisibleItem + loadThreshold) {
                        loadImages();
                    }

                }

            });

            // Assigned before the first load, which reads its size. A view made anew starts paging
            // over with its own adapter.
            images = new ArrayList<>();
            adapter = null;
            endReached = false;
            loadImages();

            return view;
        }

        private void loadImages() {
            // loading is set before the request is queued, so scroll events during the request
            // return early. Both callbacks clear it.
            loading = true;
            // maxTime is the timestamp of the last image in the list, or Long.MAX_VALUE while the
            // list is empty.
            final long maxTime = images.size() > 0 ? images.get(images.size() - 1).getTimestamp() : Long.MAX_VALUE;
            endPoint.getUsersImages(user.getId(), maxTime, 0, 50).enqueue(new Callback<List<Image>>() {
                @Override
                public void onResponse(Call<List<Image>> call, Response<List<Image>> response) {
                    List<Image> newImages = response.body();
                    if (newImages != null) {

                        if (newImages.size() == 0) {
                            // An empty page stops paging for good in this view.
                            endReached = true;
                        } else {

                            images.addAll(newImages);
                            // The first non-empty page creates the adapter and attaches it to the
                            // grid. Later pages go into the same list the adapter holds, so a
                            // notify is enough to show them.
                            if (adapter == null) {
                                adapter = new ImageGridAdapter(getActivity(), images);
                                gridView.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    // loading is also cleared after a null body, so a later scroll can try again.
                    loading = false;
                }

                @Override
                public void onFailure(Call<List<Image>> call, Throwable t) {
                    t.printStackTrace();
                    loading = false;
                }
            });
        }
    }
}
