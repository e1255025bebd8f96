/*
 * Shows films in two linked ViewPagers, a carousel on top and a background pager that follows it,
 * plus a text block for the selected film. onCreate builds the views and pagers, then
 * loadFilmography requests page 0 from "GetFilmographyV2". onResponse appends each page to films,
 * advances pageNumber and lastTimestamp, and rebinds both pagers through showFilms.
 * pageChangeListener scrolls the background pager in step with the top one, animates and refreshes
 * the details, and requests the next page when the last film is selected; isLoading and
 * hasMorePages gate those requests.
 */
package com.lanvilix.beingintouch.filmography;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.adapters.BackgroundFilmographyPagerAdapter;
import com.lanvilix.beingintouch.adapters.TopFilmographyPagerAdapter;
import com.lanvilix.beingintouch.film.Film;
import com.lanvilix.beingintouch.model.film.FilmResponse;
import com.lanvilix.beingintouch.utils.ApiClient;
import com.lanvilix.beingintouch.utils.ApiCodeResponseListener;
import com.lanvilix.beingintouch.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shows the filmography as a carousel of films over a background pager, with the details of the selected film.
 */

public class FilmoGraphyActivity extends BaseActivity implements View.OnClickListener, ApiCodeResponseListener {

    /**
     * This activity, set in onCreate and used for toasts and the network check.
     */
    private Context context;

    private LinearLayout filmListLayout, filmInfoLayout;
    private TextView movieNameView, yearView, directorTitleView, directorValueView, writerTitleView, writerValueView, noRecordsView, descriptionView;
    private LinearLayout infoLayout;

    private ViewPager topPager, backgroundPager;

    /**
     * parse reads the year at the start of a release date and format writes only that year back.
     */
    private SimpleDateFormat yearFormat;

    private AppUtils appUtils;

    private Dialog progressDialog;

    private Animation slideOutTopAnim, slideInTopAnim;
    private Animation slideInBottomAnim, slideOutBottomAnim;

    /**
     * All films loaded so far, in page order; positions from pageChangeListener index into this
     * list.
     */
    private ArrayList<Film> films = new ArrayList<>();

    /**
     * Creation time of the last film received. It is sent as "timestamp" with the next page
     * request.
     */
    private String lastTimestamp = "";
    /**
     * Page to request next; starts at 0 and rises by one after each successful response.
     */
    private int pageNumber = 0;
    /**
     * isLoading blocks a second request while one is pending; hasMorePages turns false once the
     * server answers with a status other than success or logout.
     */
    private boolean isLoading = false, hasMorePages = true;

    /**
     * Fractions of screen width used as the top pager's side padding, chosen in setupPagers by
     * device type and aspect ratio.
     */
    private final float sizeFractionPhone = 0.16f, sizeFractionTabletNarrow = 0.2f, sizeFractionTabletWide = 0.24f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filmo_graphy_layout);

        setToolbarTitle((Toolbar) findViewById(R.id.my_toolbar), getString(R.string.filmographyTitle));

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        if (toolbar != null) {
            // The toolbar is made transparent, and its left icon closes the screen through
            // onClick.
            toolbar.setBackgroundColor(Color.TRANSPARENT);
            toolbar.findViewById(R.id.action_bar_iv_left).setOnClickListener(this);
        }

        context = this;

        // initViews must run first: setupPagers pads infoLayout and descriptionView, and
        // loadFilmography writes to the layouts it looks up.
        initViews();
        setupPagers();
        loadFilmography(pageNumber);

    }

    /**
     * Method to load filmography list
     */
    private void loadFilmography(int pageNo) {
        // Without network the list is hidden and the empty-state text shown; no request is made,
        // so isLoading stays false.
        if (!AppUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, getResources().getString(R.string.msg_internet_not_available), Toast.LENGTH_SHORT).show();
            filmListLayout.setVisibility(View.GONE);
            noRecordsView.setVisibility(View.VISIBLE);
        } else {
            showProgress();
            // Thumbnail width is the screen width less viewPagerMargin on both sides, e.g. 1080 px
            // with a 40 px margin gives 1000.
            int itemWidth = (AppUtils.getScreenSize(this)[0] - getResources().getDimensionPixelSize(R.dimen.viewPagerMargin) * 2);
            Map<String, String> params = new HashMap<>();
            params.put("page_no", "" + pageNo);
            // Empty on the first request, afterwards the creation time of the last film received.
            params.put("timestamp", lastTimestamp);
            params.put("full_width", "" + AppUtils.getScreenSize(this)[0]);
            params.put("thumb_width", "" + itemWidth);

            // Set before the request so a page selection during loading starts no second one;
            // onResponse and onError clear it.
            isLoading = true;
            // Request code 1; the result comes back to this activity's onResponse or onError.
            ApiClient.create().postWithCode(this, "GetFilmographyV2", params, 1);
        }
    }

    /**
     * Method to display selected film info in textviews
     *
     * @param film
     */
    private void showFilmDetails(Film film) {
        if (film != null) {
            try {
                movieNameView.setText(film.getName());
                // Parsing then formatting reduces the date to its year, e.g. "2015-06-12" shows
                // "(2015)"; a null or unparsable date throws and leaves the remaining fields
                // unchanged.
                yearView.setText("(" + yearFormat.format(yearFormat.parse(film.getReleaseDate())) + ")");
                directorTitleView.setText(getString(R.string.strDirector) + ": ");
                directorValueView.setText(film.getDirector());
                writerTitleView.setText(getString(R.string.strWriter) + ": ");
                writerValueView.setText(film.getWriter());
                descriptionView.setText(film.getDescription());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the loaded films to both pagers.
     *
     * @param films
     */
    private void showFilms(final ArrayList<Film> films) {
        // A null or empty list hides the pagers and shows the empty-state text.
        if (films != null && films.size() > 0) {
            filmListLayout.setVisibility(View.VISIBLE);
            noRecordsView.setVisibility(View.GONE);

            // Top Pager adapter
            TopFilmographyPagerAdapter topAdapter = (TopFilmographyPagerAdapter) topPager.getAdapter();
            // When an adapter with items already exists it gets the enlarged list instead of a new
            // adapter being set on the pager.
            if (topAdapter != null && topAdapter.getCount() > 0) {
                // pageChangeListener is removed here. It is added back only in
                // the background pager's posted runnable, after both adapters hold the new list.
                topPager.removeOnPageChangeListener(pageChangeListener);
                topAdapter.setItems(films);
                topPager.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stepping back one page and forward again without animation refreshes the
                        // pages around the current one; at position 0 the first call stays at 0
                        // and the second moves to 1. This runnable is posted before the background
                        // pager's, so it runs while pageChangeListener is still detached and
                        // triggers no animation or loading.
                        topPager.setCurrentItem(topPager.getCurrentItem() - 1, false);
                        topPager.setCurrentItem(topPager.getCurrentItem() + 1, false);
                    }
                });
            } else {
                // First load: the adapter receives the top pager itself along with the list.
                topAdapter = new TopFilmographyPagerAdapter(this, topPager, films);
                topPager.setAdapter(topAdapter);
            }

            // Background Pager adapter
            BackgroundFilmographyPagerAdapter backgroundAdapter = (BackgroundFilmographyPagerAdapter) backgroundPager.getAdapter();
            if (backgroundAdapter != null && backgroundAdapter.getCount() > 0) {
                backgroundAdapter.setItems(films);
                backgroundPager.post(new Runnable() {
                    @Override
                    public void run() {
                        // Re-attached only after the top pager's posted jumps have run.
                        topPager.addOnPageChangeListener(pageChangeListener);
                    }
                });
            } else {
                backgroundAdapter = new BackgroundFilmographyPagerAdapter(this, films);
                backgroundPager.setAdapter(backgroundAdapter);
            }
        } else {
            filmListLayout.setVisibility(View.GONE);
            noRecordsView.setVisibility(View.VISIBLE);
        }
    }

    private void showProgress() {
        // No dialog is created once the activity is finishing; each call replaces the stored
        // dialog.
        if (!isFinishing()) {
            progressDialog = AppUtils.createLoadingDialog(this);
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (!isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    private void initViews() {
        appUtils = new AppUtils();
        filmListLayout = (LinearLayout) findViewById(R.id.linFilmography);
        filmInfoLayout = (LinearLayout) findViewById(R.id.linFilmInfo);
        movieNameView = (TextView) findViewById(R.id.movie_name_text_view);
        yearView = (TextView) findViewById(R.id.year__text_view);
        directorTitleView = (TextView) findViewById(R.id.txtDirectorTitle);
        directorValueView = (TextView) findViewById(R.id.txtDirectorValue);
        writerTitleView = (TextView) findViewById(R.id.txtWriterTitle);
        writerValueView = (TextView) findViewById(R.id.txtWriterValue);
        noRecordsView = (TextView) findViewById(R.id.txtNoRecords);
        descriptionView = (TextView) findViewById(R.id.description__text_view);
        infoLayout = (LinearLayout) findViewById(R.id.LinearLayout);

        movieNameView.setTypeface(app.fontSemibold, Typeface.BOLD);
        directorTitleView.setTypeface(app.fontLight, Typeface.BOLD);
        directorValueView.setTypeface(app.fontLight, Typeface.BOLD);
        writerTitleView.setTypeface(app.fontLight, Typeface.BOLD);
        writerValueView.setTypeface(app.fontLight, Typeface.BOLD);
        descriptionView.setTypeface(app.fontRegular, Typeface.BOLD);
        noRecordsView.setTypeface(app.fontRegular, Typeface.BOLD);

        // Default locale; used for both parse and format in showFilmDetails.
        yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
        // Info and description stay hidden until the first non-empty page arrives in onResponse.
        filmInfoLayout.setVisibility(View.GONE);
        descriptionView.setVisibility(View.GONE);

        // Slide animations for the film info
        slideOutTopAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_top);
        slideInTopAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_top);

        slideOutBottomAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_bottom);
        slideInBottomAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom);
    }


    private void setupPagers() {

        int[] dims = AppUtils.getScreenSize(this);

        // Width over height; e.g. 1200x1920 gives 0.625, below 0.7, so a tablet uses the narrow
        // fraction: 1200 × 0.2 = 240 px padding per side.
        float ratio = (float) dims[0] / dims[1];

        int padding;
        if (getResources().getBoolean(R.bool.isTablet)) {
            if (ratio >= 0.7) {
                padding = (int) (dims[0] * sizeFractionTabletWide);
            } else {
                padding = (int) (dims[0] * sizeFractionTabletNarrow);
            }
        } else {
            padding = (int) (dims[0] * sizeFractionPhone);
        }

        backgroundPager = (ViewPager) findViewById(R.id.viewPagerBackground);
        backgroundPager = (ViewPager) findViewById(R.id.viewPagerBackground);
        topPager = (ViewPager) findViewById(R.id.viewpagerTop);

        if (topPager != null) {
            // Keeps three pages on each side attached, so neighbours remain laid out within the
            // padding.
            topPager.setOffscreenPageLimit(3);
            topPager.setPadding(padding, 0, padding, 0);
            // false keeps the normal drawing order of pages.
            topPager.setPageTransformer(false, new CarouselPageTransformer(this));
            topPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.pagerMargin));
        }

        // The info text is indented 20 dp more on the left than the pager padding.
        int paddingForDescriptionView = padding + AppUtils.dpToPx(20, this);


        infoLayout.setPadding(paddingForDescriptionView, 0, padding, 0);
        descriptionView.setPadding(paddingForDescriptionView, 0, padding, 0);

        // With clipping off, pages scaled or shifted by the transformer can draw into the pager's
        // padding.
        topPager.setClipChildren(false);

        topPager.addOnPageChangeListener(pageChangeListener);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        // Last selected position. The background pager is set to it once the scroll is idle.
        private int pageIndex = 0;

        @Override
        public void onPageScrollStateChanged(int state) {
            // During a drag onPageScrolled moves the background by pixels; once scrolling stops it
            // is snapped to the selected page.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                backgroundPager.setCurrentItem(pageIndex);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            final int width = backgroundPager.getWidth();
            // Mirrors the top pager's position in background-page widths, e.g. position 2 with
            // offset 0.5 on a 1080 px pager scrolls to 2700 px.
            backgroundPager.scrollTo((int) (width * positionOffset + width * position), 0);
        }

        @Override
        public void onPageSelected(final int position) {

            pageIndex = position;

            animateInfoChange();

            // The text is swapped halfway through the slide-out, so the old details leave and the
            // new ones arrive with the slide-in that animateInfoChange starts after the full
            // outDuration.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showFilmDetails(films.get(position));
                }
            }, getResources().getInteger(R.integer.outDuration) / 2);

            // Selecting the last loaded film requests the next page unless one is already loading
            // or the server reported no more.
            if (position == films.size() - 1) {
                if (!isLoading && hasMorePages) {
                    loadFilmography(pageNumber);
                }
            }
        }
    };

    /**
     * Slides the info block out upward and the description out downward, then slides both back in
     * after outDuration milliseconds.
     */
    private void animateInfoChange() {
        infoLayout.startAnimation(slideOutTopAnim);
        descriptionView.startAnimation(slideOutBottomAnim);

        int duration = getResources().getInteger(R.integer.outDuration);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                infoLayout.startAnimation(slideInTopAnim);
                descriptionView.startAnimation(slideInBottomAnim);
            }
        }, duration);
    }

    @Override
    public void onError(VolleyError error) {
        // Clearing isLoading lets a later selection of the last film retry the same page.
        isLoading = false;
        hideProgress();
    }

    @Override
    public void onResponse(String response, int code) {
        try {
            isLoading = false;
            hideProgress();
            if (response != null) {
                Gson gson = new Gson();
                FilmResponse filmographyResponse = gson.fromJson(response, FilmResponse.class);
                // Status 1 is handled as success, -10, -11 and -12 open the logout dialog, and any
                // other status ends paging.
                if (filmographyResponse.getResponse().getStatus() == 1) {

                    hasMorePages = true;
                    // pageNumber becomes 1 after the first success, which is when the first film's
                    // details are shown directly.
                    pageNumber++;

                    List<Film> pageFilms = filmographyResponse.getResponse().getFilms();

                    if (films == null) {
                        films = new ArrayList<>();
                    }

                    if (pageFilms != null && pageFilms.size() > 0) {
                        filmInfoLayout.setVisibility(View.VISIBLE);
                        descriptionView.setVisibility(View.VISIBLE);
                        films.addAll(pageFilms);
                        // The next request sends the creation time of this page's last film.
                        lastTimestamp = pageFilms.get(pageFilms.size() - 1).getCreatedOn();
                        if (pageNumber == 1) {
                            showFilmDetails(filmographyResponse.getResponse().getFilms().get(0));
                        }
                    }

                    // Runs even for an empty page; the list then holds only earlier films, and if
                    // it has none the empty-state text shows.
                    showFilms(films);

                } else if (filmographyResponse.getResponse().getStatus().intValue() == -10
                        || filmographyResponse.getResponse().getStatus().intValue() == -11
                        || filmographyResponse.getResponse().getStatus().intValue() == -12) {

                    AppUtils.showLogoutDialog(this, filmographyResponse.getResponse().getMessage());

                } else {

                    hasMorePages = false;
                    // The server message is shown only if no page has loaded yet; a failure on
                    // later pages is silent.
                    if (pageNumber < 1) {
                        Toast.makeText(context, filmographyResponse.getResponse().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(context, getResources().getString(R.string.server_error_msg), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // A malformed body or a response missing the expected fields ends here with the server
            // error toast.
            e.printStackTrace();
            Toast.makeText(context, getResources().getString(R.string.server_error_msg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The tapped item's tag must hold a Film; when its URL is non-empty the event is tracked and
     * WebViewActivity opens that URL, passed as an extra.
     */
    public void clickEvent(View view) {
        switch (view.getId()) {
            case R.id.relItemFilmography:
                if (view.getTag() != null) {
                    Film filmModel = (Film) view.getTag();
                    if (filmModel.getImdbUrl() != null && filmModel.getImdbUrl().length() > 0) {
                        app.trackEvent(getString(R.string.categoryGA), getString(R.string.eventFilmDetail), getString(R.string.labelFilmDetail));
                        Intent intentWebView = new Intent(this, WebViewActivity.class);
                        intentWebView.putExtra("imdb_url", filmModel.getImdbUrl());
                        startActivity(intentWebView);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports a screen view each time the activity comes to the front.
        app.trackScreen(getString(R.string.screenFilmoGraphy));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_bar_iv_left:
                finish();
                break;
        }
    }
}
