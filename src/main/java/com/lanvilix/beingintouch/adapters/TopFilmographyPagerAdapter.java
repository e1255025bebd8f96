/*
 * Supplies a ViewPager with one page per Film, showing each film's large poster image loaded by
 * Picasso over a placeholder view. instantiateItem inflates the page, makes the placeholder
 * visible and starts the load. It then adds the view to the container and returns it as the page
 * key. destroyItem removes pages, and setItems replaces the list and notifies the pager to
 * rebuild.
 */
package com.lanvilix.beingintouch.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.film.Film;
import com.lanvilix.beingintouch.utils.Logger;

import java.util.ArrayList;

public class TopFilmographyPagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<Film> items;

    public TopFilmographyPagerAdapter(Context context, ViewPager vp, ArrayList<Film> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(ArrayList<Film> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Requires a non-null list; an empty one yields a pager with no pages.
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.vp_item_top_filmography, null);
        final ImageView imgPlaceHolder = (ImageView) itemView.findViewById(R.id.imgPlaceHolder);
        final ImageView imgBanner = (ImageView) itemView.findViewById(R.id.imgFilmographyTop);

        RelativeLayout relItemFilmography = (RelativeLayout) itemView.findViewById(R.id.relItemFilmography);

        // The Film goes on the layout's tag, so code holding the page's view can reach the film
        // shown on it.
        relItemFilmography.setTag(items.get(position));

        imgPlaceHolder.setVisibility(View.VISIBLE);

        // Uses the poster's large URL, where the background pager in this package uses the plain
        // URL.
        final String url = items.get(position).getPosterImage().getLargeUrl();

        // position is only carried along into each retry; no code in loadImage reads it.
        loadImage(url, imgBanner, position);

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key is the page view itself, as returned by instantiateItem.
        return view == object;
    }

    // Starts the load again each time it fails.
    private void loadImage(final String url, final ImageView imgBanner, final int position) {
        Picasso.with(context).load(url).into(imgBanner, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {
                Logger.logDebug("Filmography", "Top onError: " + url);
                loadImage(url, imgBanner, position);
            }
        });
    }
}
