/*
 * Shows a paged grid of images that either match a search query or were liked by the user whose
 * server id is in prefs. Each new intent, from onCreate or onNewIntent, clears the list and
 * adapter and loads the first page. Scrolling near the end loads the next page, using the last
 * item's timestamp as the cursor, while the loading and endReached flags hold back overlapping or
 * useless requests. Tapping an item opens MainActivity with the whole loaded list and the tapped
 * position.
 */
package com.meldevo.lekinbufaktnew;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.meldevo.lekinbufaktnew.controller.FeedTypes;
import com.meldevo.lekinbufaktnew.rest.models.Image;
import com.meldevo.lekinbufaktnew.rest.retrofit.ImageInfoEndPoint;
import com.meldevo.lekinbufaktnew.rest.retrofit.ServiceGenerator;
import com.meldevo.lekinbufaktnew.ui.ImageGridAdapter;
import com.meldevo.lekinbufaktnew.ui.material.MaterialSearchView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchActivity extends BaseActivity {
    private boolean favoritesOnly;
    private String searchQuery;
    private ArrayList<Image> images;
    private GridView gridView;
    private ImageGridAdapter adapter;
    private ImageInfoEndPoint imageEndpoint;
    /**
     * The next page is requested once at most this many items lie beyond the last visible one.
     */
    private int visibleThreshold = 10;
    private MaterialSearchView searchView;
    /**
     * Set when a page comes back empty and cleared only by handleIntent, which stops further
     * paging for the current query.
     */
    private boolean endReached;
    /**
     * True while a page request for the current list is in flight, so the frequent onScroll calls
     * cannot start a second one.
     */
    private boolean loading;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        setTitle(getString(R.string.image_list));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        gridView = (GridView) findViewById(R.id.grid_view);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchActivity.this, MainActivity.class);
                intent.putExtra("SEARCH_TEXT", searchQuery);
                intent.putExtra("CURSOR_POSITION", position);
                intent.putExtra("FAVORITES", favoritesOnly);
                intent.putExtra("FEED_TYPE", favoritesOnly ? FeedTypes.Favorite : FeedTypes.Search);
                intent.putExtra("SEARCH_LIST", images);
                startActivity(intent);
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (images != null && !endReached && !loading) {
                    // With 60 items loaded, 12 visible and the first visible at 40, 48 <= 50 and
                    // the next page loads. At first visible 30, 48 <= 40 fails and nothing loads.
                    if ((totalItemCount - visibleItemCount) <= visibleThreshold + firstVisibleItem) {
                        loadImages();
                    }
                }
            }
        });

        setupSearchView();
        imageEndpoint = ServiceGenerator.createService(ImageInfoEndPoint.class, App.getBaseUrl());

        handleIntent(getIntent());
    }

    private void setupSearchView() {
        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Restarts this activity with ACTION_SEARCH. The query reaches handleIntent
                // through onNewIntent if the instance is reused, or through onCreate otherwise.
                Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
                intent.setAction(Intent.ACTION_SEARCH);
                intent.putExtra(SearchManager.QUERY, query);
                startActivity(intent);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
            }

            @Override
            public void onSearchViewClosed() {
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Replacing images makes any page still in flight fail the list check in loadImages, so old
     * results are dropped. searchQuery changes only on ACTION_SEARCH, so any other intent keeps
     * the previous query.
     */
    private void handleIntent(Intent intent) {
        endReached = false;
        images = new ArrayList<Image>();
        adapter = null;
        gridView.setAdapter(null);
        favoritesOnly = intent.getBooleanExtra("FAVORITES", false);
        
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            searchQuery = intent.getStringExtra(SearchManager.QUERY);
            setTitle(searchQuery);
        } else if (favoritesOnly) {
            setTitle(R.string.i_liked);
        }

        loadImages();
    }

    private void loadImages() {
        loading = true;
        // The list this page is for. A new query or mode replaces it, and then the answer is dropped.
        final List<Image> list = images;

        // An empty list uses Long.MAX_VALUE as the cursor. Otherwise the last loaded item's
        // timestamp is passed, so each page follows on from the one before.
        long lastTimestamp = images.size() > 0 ? images.get(images.size() - 1).getTimestamp() : Long.MAX_VALUE;
        Call<List<Image>> call;
        if (favoritesOnly) {
            // Falls back to 0 when no server id has been stored.
            long userId = prefs.getLong("USERSERVERID", 0);
            call = imageEndpoint.getFavoriteImages(userId, lastTimestamp, 0, 50);
        } else {
            call = imageEndpoint.getFilteredImages(searchQuery, lastTimestamp, 0, 50);
        }
        call.enqueue(new Callback<List<Image>>() {
            @Override
            public void onResponse(Call<List<Image>> call, Response<List<Image>> response) {
                List<Image> response_images = response.body();
                // Returning here leaves loading alone, because it now belongs to the newer list's
                // own request.
                if (list != images) {
                    return;
                }
                if (response_images != null) {
                    // Only an empty page sets endReached. A null body leaves it false, so a later
                    // scroll can retry.
                    if (response_images.size() == 0) {
                        endReached = true;
                    } else {
                        images.addAll(response_images);
                        // The adapter is created on the first non-empty page, since handleIntent
                        // set it to null, and later pages only notify it.
                        if (adapter == null) {
                            adapter = new ImageGridAdapter(SearchActivity.this, images);
                            gridView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                loading = false;
            }

            @Override
            public void onFailure(Call<List<Image>> call, Throwable t) {
                t.printStackTrace();
                if (list == images) {
                    loading = false;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        // searchView is already set here, because setupSearchView runs in onCreate.
        searchView.setMenuItem(item);

        return true;
    }
}
