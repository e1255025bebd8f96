/*
 * Builds ViewPager pages for a list of Film objects, where each page shows a fixed card drawable
 * instead of film artwork. instantiateItem inflates the page, adds it to the container and returns
 * it as the page key. destroyItem removes the view again, and isViewFromObject matches views to
 * keys by identity. setItems swaps the list and notifies the pager so the page count is read
 * again.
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

import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.film.Film;

import java.util.ArrayList;

public class GamePagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<Film> items;

    public GamePagerAdapter(Context context, ViewPager vp, ArrayList<Film> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(ArrayList<Film> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The list must be non-null, since neither the constructor nor setItems checks it.
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.vp_item_game, null);
        final ImageView imgPlaceHolder = (ImageView) itemView.findViewById(R.id.imgPlaceHolder);
        final ImageView imgBanner = (ImageView) itemView.findViewById(R.id.imgFilmographyTop);

        // The layout is looked up so that it can carry the Film, as the next comment notes.
        RelativeLayout relItemFilmography = (RelativeLayout) itemView.findViewById(R.id.relItemFilmography);

        // The page's Film is stored as the tag of the layout.
        relItemFilmography.setTag(items.get(position));

        // The banner is set from a local drawable at once, so no load is pending and the
        // placeholder is hidden straight away.
        imgPlaceHolder.setVisibility(View.GONE);
        imgBanner.setImageResource(R.drawable.card);

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
