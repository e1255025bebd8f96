/*
 * Backs a ViewPager whose page count follows a list of Film objects, inflating one background
 * layout per page. instantiateItem adds the inflated view to the container and returns it as the
 * page key. destroyItem removes that view, and isViewFromObject matches views to keys by identity.
 * setItems replaces the list and notifies the pager so that it reads the count again.
 */
package com.lanvilix.beingintouch.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.film.Film;

import java.util.ArrayList;

/**
 * Every page shows the same game_bg drawable; the Film items only set how many pages there are.
 */
public class BackgroundGamesPagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<Film> items;

    public BackgroundGamesPagerAdapter(Context context, ArrayList<Film> items) {
        this.context = context;
        this.items = items;
    }

    public void setItems(ArrayList<Film> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The list must not be null, since neither the constructor nor setItems checks it; an
        // empty list gives a pager with no pages.
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.vp_item_background_games, null);
        ((ImageView) itemView.findViewById(R.id.imgBackground)).setImageResource(R.drawable.game_bg);

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view that instantiateItem returned, so the cast always holds.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
