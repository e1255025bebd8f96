/*
 * Supplies a ViewPager with one page per Film, each page an inflated layout whose ImageView shows
 * that film's poster image, fetched by Picasso from the poster's URL. The pager reads the page
 * total from getCount and builds pages through instantiateItem, which adds each view to the
 * container and returns that same view as the page key. destroyItem removes pages, and setItems
 * swaps the whole list and tells the pager to rebuild.
 */
package com.lanvilix.beingintouch.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.film.Film;

import java.util.ArrayList;

public class BackgroundFilmographyPagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<Film> items;

    public BackgroundFilmographyPagerAdapter(Context context, ArrayList<Film> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(ArrayList<Film> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The list must not be null, because the constructor and setItems store it unchecked and
        // this call would then throw; an empty list gives zero pages.
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.vp_item_background_filmography, null);
        final ImageView imgBanner = (ImageView) itemView.findViewById(R.id.imgBackground);

        // position indexes the list directly, so it has to stay below items.size(), which the
        // pager keeps by sizing itself from getCount.
        final String url = items.get(position).getPosterImage().getUrl();

        loadImage(url, imgBanner);

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough to match a view to its page.
        return view == object;
    }

    // Starts the load again each time it fails.
    private void loadImage(final String url, final ImageView imgBanner) {
        Picasso.with(context).load(url).into(imgBanner, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {
                Log.v("Filmography", "Back onError: " + url);
                loadImage(url, imgBanner);
            }
        });
    }
}
