/*
 * Shows a list of Film items as a carousel in a foreground ViewPager, with a second, background
 * ViewPager that follows it. onCreate builds a one-entry list, looks up the views, sets the pager
 * padding and then hands the list to showFilms, which creates both adapters or refills them. The
 * shared pageChangeListener scrolls the background pager in step with the top one. On each
 * selection it slides the info panel out and back in, and showFilm swaps the panel's text partway
 * through. The films list is shared state, and the listener indexes into it by page position.
 */
package com.lanvilix.beingintouch.skgames;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvilix.beingintouch.BaseActivity;
import com.lanvilix.beingintouch.R;
import com.lanvilix.beingintouch.adapters.BackgroundGamesPagerAdapter;
import com.lanvilix.beingintouch.adapters.GamePagerAdapter;
import com.lanvilix.beingintouch.filmography.CarouselPageTransformer;
import com.lanvilix.beingintouch.film.Film;
import com.lanvilix.beingintouch.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class GamesActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Backing list for both pagers; onPageSelected reads films.get(position), so this must stay
     * the same list the adapters were given.
     */
    private ArrayList<Film> films = new ArrayList<Film>();
    private String lastTimestamp = "";
    private int currentIndex = 0;
    private boolean loadingMore = false;
    private boolean canLoadMore = true;

    private ViewPager topPager;
    private LinearLayout filmographyLayout;
    private ViewPager backgroundPager;
    private TextView noRecordsText;

    private Context context;
    /**
     * Fractions of the screen width that setupPagers uses as the top pager's left and right
     * padding, which leaves room for neighbouring pages to show at the sides.
     */
    private final float phonePaddingRatio = 0.16f;
    private final float tabletPaddingRatio = 0.18f;
    private final float largeTabletPaddingRatio = 0.24f;

    private TextView movieNameText, yearText;
    private TextView directorTitleText, directorValueText, writerTitleText, writerValueText;
    private TextView descriptionText;
    private LinearLayout filmInfoLayout,infoLayout;
    private SimpleDateFormat yearFormat;
    private AppUtils screenUtils;
    private Animation slideOutTopAnim, slideInTopAnim;
    private Animation slideOutBottomAnim, slideInBottomAnim;


    /**
     * Fills the info panel from one Film; a null film leaves the panel as it was. The setters run
     * in order inside one try, so if parsing the release date throws, the catch only logs it and
     * director, writer and description keep the previous film's text.
     */
    private void showFilm(Film film)
    {
        if (film == null)
            return;
        try
        {
            movieNameText.setText(film.getName());
            // The date is parsed with the year-only pattern and formatted back, keeping just the
            // leading year: a release date of "2015-06-01" parses its first four digits and shows
            // "(2015)".
            yearText.setText("(" + yearFormat.format(yearFormat.parse(film.getReleaseDate())) + ")");
            directorTitleText.setText(getString(R.string.strDirector)+": ");
            directorValueText.setText(film.getDirector());
            writerTitleText.setText(getString(R.string.strWriter)+": ");
            writerValueText.setText(film.getWriter());
            descriptionText.setText(film.getDescription());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void showFilms(ArrayList<Film> films)
    {
        // A null or empty list hides the carousel and shows the no-records text; the pagers keep
        // whatever adapters they had.
        if (films == null || films.size() <= 0)
        {
            filmographyLayout.setVisibility(View.GONE);
            noRecordsText.setVisibility(View.VISIBLE);
            return;
        }
        filmographyLayout.setVisibility(View.VISIBLE);
        noRecordsText.setVisibility(View.GONE);

        final GamePagerAdapter topAdapter = (GamePagerAdapter) topPager.getAdapter();
        if(topAdapter != null && topAdapter.getCount() > 0)
        {
            // The listener is removed before the items change and added back
            // inside a runnable posted afterwards. The page jumps done during the refresh
            // therefore happen between those two calls.
            topPager.removeOnPageChangeListener(pageChangeListener);
            topAdapter.setItems(films);topPager.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The pair returns to the starting page except at page 0: ViewPager clamps -1
                    // to 0, so with three pages the first call stays on 0 and the second moves to
                    // 1.
                    topPager.setCurrentItem(topPager.getCurrentItem() - 1, false);
                    topPager.setCurrentItem(topPager.getCurrentItem() + 1, false);
                }
            });
        }
        else
        {
            GamePagerAdapter adapter = new GamePagerAdapter(this, topPager, films);
            topPager.setAdapter(adapter);
        }
        // The background adapter is refilled or created the same way. Its post is what re-attaches
        // the listener removed above, and it is queued on the main thread after the top pager's
        // post.
        final BackgroundGamesPagerAdapter backgroundAdapter = (BackgroundGamesPagerAdapter) backgroundPager.getAdapter();
        if(backgroundAdapter != null && backgroundAdapter.getCount() > 0)
        {
            backgroundAdapter.setItems(films);
            backgroundPager.post(new Runnable()
            {
                @Override
                public void run() {
                    topPager.addOnPageChangeListener(pageChangeListener);
                }
            });
        }
        else
        {
            BackgroundGamesPagerAdapter bAdapter = new BackgroundGamesPagerAdapter(this, films);
            backgroundPager.setAdapter(bAdapter);
        }
    }

    private void initViews()
    {
        screenUtils = new AppUtils();
        filmographyLayout = (LinearLayout) findViewById(R.id.linFilmography);
        filmInfoLayout = (LinearLayout) findViewById(R.id.linFilmInfo);
        movieNameText = (TextView) findViewById(R.id.movie_name_text_view);
        yearText = (TextView) findViewById(R.id.year__text_view);
        directorTitleText = (TextView) findViewById(R.id.txtDirectorTitle);
        directorValueText = (TextView) findViewById(R.id.txtDirectorValue);
        writerTitleText = (TextView) findViewById(R.id.txtWriterTitle);
        writerValueText = (TextView) findViewById(R.id.txtWriterValue);
        noRecordsText = (TextView) findViewById(R.id.txtNoRecords);
        descriptionText = (TextView) findViewById(R.id.description__text_view);
        infoLayout = (LinearLayout) findViewById(R.id.LinearLayout);

        movieNameText.setTypeface(app.fontSemibold, Typeface.BOLD);
        directorTitleText.setTypeface(app.fontLight, Typeface.BOLD);
        directorValueText.setTypeface(app.fontLight, Typeface.BOLD);
        writerTitleText.setTypeface(app.fontLight, Typeface.BOLD);
        writerValueText.setTypeface(app.fontLight, Typeface.BOLD);
        descriptionText.setTypeface(app.fontRegular, Typeface.BOLD);
        noRecordsText.setTypeface(app.fontRegular, Typeface.BOLD);

        // The year-only pattern is used both to parse release dates and to format them in
        // showFilm.
        yearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
        // The info panel and description start hidden; onCreate shows them again once the pagers
        // are set up.
        filmInfoLayout.setVisibility(View.GONE);
        descriptionText.setVisibility(View.GONE);

        slideOutTopAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_top);
        slideInTopAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_top);
        slideOutBottomAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_bottom);
        slideInBottomAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom);
    }

    /**
     * Computes a width-based side padding, applies it to the top pager so neighbouring pages peek
     * in, and lines the info text up with it. It pads infoLayout and descriptionText, so initViews
     * must run first.
     */
    private void setupPagers()
    {
        int[] screenSize = AppUtils.getScreenSize(this);
        final float aspectRatio = screenSize[0] / (float) screenSize[1];
        int padding = 0;
        if (getResources().getBoolean(R.bool.isTablet))
        {
            // The width-to-height ratio picks the tablet fraction: 1600×2000 gives 0.8 and 384 px
            // of padding, while 1200×1920 gives 0.625 and 216 px. A phone 1080 px wide gets 172
            // px.
            if (aspectRatio >= 0.7)
                padding = (int) (screenSize[0] * largeTabletPaddingRatio);
            else
                padding = (int) (screenSize[0] * tabletPaddingRatio);
        }
        else
        {
            padding = (int) (screenSize[0] * phonePaddingRatio);
        }

        backgroundPager = (ViewPager) findViewById(R.id.viewPagerBackground);
        backgroundPager = (ViewPager) findViewById(R.id.viewPagerBackground);
        topPager = (ViewPager) findViewById(R.id.viewpagerTop);
        if (topPager != null)
        {
            topPager.setOffscreenPageLimit(3);
            topPager.setPadding(padding, 0, padding, 0);
            topPager.setPageTransformer(false, new CarouselPageTransformer(this));
            topPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.pagerMargin));
        }
        // The text block is inset 20 dp further than the pager padding on the left; on the right
        // it matches the pager padding.
        int infoLayoutPadding = AppUtils.dpToPx(20, this) + padding;
        infoLayout.setPadding(infoLayoutPadding, 0, padding, 0);
        descriptionText.setPadding(infoLayoutPadding, 0, padding, 0);
        topPager.setClipChildren(false);
        topPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Starts both slide-out animations, then after outDuration milliseconds starts both slide-ins
     * on the same views.
     */
    private void animateInfoTransition()
    {
        infoLayout.startAnimation(slideOutTopAnim);
        descriptionText.startAnimation(slideOutBottomAnim);
        int duration = getResources().getInteger(R.integer.outDuration);
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                infoLayout.startAnimation(slideInTopAnim);
                descriptionText.startAnimation(slideInBottomAnim);
            }
        }, duration);
    }

    /**
     * Takes the clicked view directly. For the film item view, the Film is read from the view's
     * tag and its url is opened with ACTION_VIEW. A missing tag, a null or empty url, or any other
     * view id does nothing.
     */
    public void clickEvent(View view)
    {
        switch (view.getId())
        {
            case R.id.relItemFilmography:
                if (view.getTag() != null)
                {
                    Film item = (Film) view.getTag();
                    if (item.getImdbUrl() != null && item.getImdbUrl().length() > 0)
                    {
                        try
                        {
                            // If no installed app handles the url, the exception is only logged
                            // and the user sees nothing.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getImdbUrl()));
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.action_bar_iv_left:
                finish();
                break;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_games);
        setToolbarTitle((Toolbar) findViewById(R.id.my_toolbar), getString(R.string.str_games));
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        if (toolbar != null)
        {
            toolbar.setBackgroundColor(Color.TRANSPARENT);
            View backBtn = toolbar.findViewById(R.id.action_bar_iv_left);
            backBtn.setOnClickListener(this);
        }
        context = this;
        // initViews must run before setupPagers, which pads views that initViews looks up.
        initViews();
        setupPagers();

        // The list is seeded with a single Film that has only its url set, so the carousel shows
        // one page.
        Film film = new Film();
        film.setImdbUrl("https://play.google.com/store/apps/details?id=com.playizzon.sk3d");
        films.add(0, film);
        if (films == null)
            films = new ArrayList<>();
        filmInfoLayout.setVisibility(View.VISIBLE);
        descriptionText.setVisibility(View.VISIBLE);
        lastTimestamp = films.get(films.size() - 1).getCreatedOn();
        showFilms(films);
    }
    @Override
    protected void onResume() {
        super.onResume();

    }
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {
        private int currentPosition = 0;
        @Override
        public void onPageScrollStateChanged(int state)
        {
            // Once the top pager settles, the background pager's current item is set to the
            // selected page, matching the offset that onPageScrolled scrolled it to.
            if (state == ViewPager.SCROLL_STATE_IDLE)
                backgroundPager.setCurrentItem(currentPosition);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            int pageWidth = backgroundPager.getWidth();
            // Scrolls the background pager by the same fraction of its own width: with a width of
            // 1080 px, page 2 and offset 0.5 give x = 1080 × 0.5 + 2 × 1080 = 2700, halfway
            // between pages 2 and 3.
            backgroundPager.scrollTo((int) (pageWidth * positionOffset + position * pageWidth), 0);
        }

        @Override
        public void onPageSelected(final int position)
        {
            currentPosition = position;
            // The text is swapped at half of outDuration, while animateInfoTransition starts the
            // slide-in at the full duration. With an outDuration of 400 ms, the text changes at
            // 200 ms and the slide-in starts at 400 ms. The position is final, so the delayed call
            // reads the page that was selected.
            animateInfoTransition();
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    showFilm(films.get(position));
                }
            }, getResources().getInteger(R.integer.outDuration) / 2);
            if (position == films.size() - 1 && !loadingMore && canLoadMore)
            {
                // Last page reached; nothing more is loaded
            }
        }
    };
}
