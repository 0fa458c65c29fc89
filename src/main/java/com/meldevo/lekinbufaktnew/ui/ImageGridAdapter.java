/*
 * Supplies grid cells for a list of Image models, each cell loading its picture from a URL built
 * from the base URL and the image id. getView reuses convert views through a holder kept in the
 * view tag. Every cell's Glide load skips the disk cache and reports to one shared
 * GlideRequestListener built on the activity's content view.
 */
package com.meldevo.lekinbufaktnew.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.meldevo.lekinbufaktnew.App;
import com.meldevo.lekinbufaktnew.R;
import com.meldevo.lekinbufaktnew.controller.AppController;
import com.meldevo.lekinbufaktnew.rest.models.Image;
import com.meldevo.lekinbufaktnew.ui.glide.GlideRequestListener;

import java.util.List;

public class ImageGridAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Held by reference, so items the caller adds appear after it calls notifyDataSetChanged.
     */
    private final List<Image> images;
    private final GlideRequestListener requestListener;

    public ImageGridAdapter(Activity activity, List<Image> images) {
        this.context = activity;
        this.inflater = LayoutInflater.from(activity);
        this.images = images;
        this.requestListener = new GlideRequestListener<>(activity.findViewById(android.R.id.content));
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are the images' own ids, the same values buildImageUrl receives in getView.
        return images.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageGridViewHolder holder;
        // Only a freshly inflated view looks up its children. A recycled view gets its holder back
        // from the tag, which saves findViewById calls on every scroll.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_grid_item, parent, false);
            holder = new ImageGridViewHolder();
            assert convertView != null;
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.loading);

            convertView.setTag(holder);
        } else {
            holder = (ImageGridViewHolder) convertView.getTag();
        }

        // The background color is set on every call, recycled views included.
        holder.imageView.setBackgroundColor(LocaleHelper.getColor(this.context));

        Image image = (Image) getItem(position);
        final String url = AppController.buildImageUrl(App.getBaseUrl(), String.valueOf(image.getId()));
        // Calling into() on a recycled ImageView replaces the request it still had.
        // DiskCacheStrategy.NONE means no load is written to or read from the disk cache.
        com.bumptech.glide.Glide
                .with(holder.imageView.getContext())
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(requestListener)
                .into(holder.imageView);
        return convertView;

    }

    static class ImageGridViewHolder {
        ImageView imageView;
        ProgressBar progressBar;
    }
}
