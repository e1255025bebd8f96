/*
 * Shows a menu screen with a transparent toolbar, and sends its back icon and menu entries to one
 * click handler in this activity. Each menu entry logs an analytics event through the inherited
 * app object and opens another screen. Four entries open the same detail activity, told apart only
 * by a title string extra, while the films and games entries open their own activities. A screen
 * view is logged on every resume.
 */
package com.lanvilix.beingintouch.aboutsalman;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.filmography.FilmoGraphyActivity;
import com.lanvilix.beingintouch.skgames.GamesActivity;

public class AboutSalmanActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_salman);
        // The title comes from a string resource; the same toolbar is fetched again below to style
        // it and wire the back icon.
        setToolbarTitle((Toolbar) findViewById(R.id.my_toolbar), getString(R.string.about_salman_title));

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        // Only when the layout has a toolbar is its background cleared and its left icon wired;
        // the icon is searched for within the toolbar's own views.
        if (toolbar != null) {
            toolbar.setBackgroundColor(Color.TRANSPARENT);
            View standardBackButton = toolbar.findViewById(R.id.action_bar_iv_left);
            standardBackButton.setOnClickListener(this);
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, not just after creation, so coming back from any screen
        // opened here logs the view again.
        app.trackScreen(getString(R.string.screenAboutSalman));
    }

    @Override
    public void onClick(View v) {
        // Each branch compares the clicked view's id, so a click from a view whose id matches none
        // of them does nothing.
        if (v.getId() == R.id.action_bar_iv_left) {
            onBackPressed();
        } else if (v.getId() == R.id.about_salman_tv_biography) {
            app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventBiography),
                    getString(R.string.labelBiography));
            // The extra's key and value are both string resources; the four topic branches share
            // one activity class, and only this value tells them apart.
            Intent aboutSalmanDetailIntent = new Intent(this, AboutSalmanDetailActivity.class);
            aboutSalmanDetailIntent.putExtra(getString(R.string.intent_about_salman_detail_title), getString(R.string.str_biography));
            startActivity(aboutSalmanDetailIntent);
        } else if (v.getId() == R.id.about_salman_tv_hobbies) {
            app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventHobbies),
                    getString(R.string.labelHobbies));
            Intent aboutSalmanDetailIntent = new Intent(this, AboutSalmanDetailActivity.class);
            aboutSalmanDetailIntent.putExtra(getString(R.string.intent_about_salman_detail_title), getString(R.string.str_hobbies));
            startActivity(aboutSalmanDetailIntent);
        } else if (v.getId() == R.id.about_salman_tv_workout_schedule) {
            app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventWorkoutSchedule),
                    getString(R.string.labelWorkoutSchedule));
            Intent aboutSalmanDetailIntent = new Intent(this, AboutSalmanDetailActivity.class);
            aboutSalmanDetailIntent.putExtra(getString(R.string.intent_about_salman_detail_title), getString(R.string.str_workout_schedule));
            startActivity(aboutSalmanDetailIntent);
        } else if (v.getId() == R.id.about_salman_tv_favourite_food) {
            app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventFavoriteFood),
                    getString(R.string.labelFavoriteFood));
            Intent aboutSalmanDetailIntent = new Intent(this, AboutSalmanDetailActivity.class);
            aboutSalmanDetailIntent.putExtra(getString(R.string.intent_about_salman_detail_title), getString(R.string.str_favourite_food));
            startActivity(aboutSalmanDetailIntent);
        } else if (v.getId() == R.id.about_salman_tv_my_films) {   // My films (Filmography module)
            app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventFilmography),
                    getString(R.string.labelFilmography));

            Intent filmographyIntent = new Intent(this, FilmoGraphyActivity.class);
            startActivity(filmographyIntent);
        } else if (v.getId() == R.id.about_salman_tv_sk_games) { //SK games
            // Unlike the other branches, this one starts the activity first and logs the event
            // afterwards.
            Intent skgamesIntent = new Intent(AboutSalmanActivity.this,
                    GamesActivity.class);
            startActivity(skgamesIntent);
            app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventGamesClicked),
                    getString(R.string.labelGamesClicked));
        }
    }
}
