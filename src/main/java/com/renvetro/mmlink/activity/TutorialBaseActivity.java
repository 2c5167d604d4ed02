package com.renvetro.mmlink.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.renvetro.mmlink.R;
import com.tbuonomo.viewpagerdotsindicator.SpringDotsIndicator;

import unnamed.TutorialDoubleImageFragment;
import unnamed.TutorialSingleImageFragment;

/**
 * Subclasses must put the slide resource prefix and the title into the Bundle before calling
 * super.onCreate. Both are read from it here.
 */
public class TutorialBaseActivity extends AppCompatActivity {

    /**
     * Slide N, counting from 1, is either drawable prefix+N with a single image, or prefix+N_1 and
     * prefix+N_2 with two images. Texts use the same names as string resources.
     */
    public class SlideAdapter extends FragmentStateAdapter {

        public final String resourcePrefix;
        public final int slideCount;

        public SlideAdapter(FragmentActivity fragmentActivity, String resourcePrefix) {
            super(fragmentActivity);
            this.resourcePrefix = resourcePrefix;
            slideCount = countSlides(resourcePrefix);
        }

        /**
         * Counts consecutive slide numbers from 1 until neither form exists. Example: _1, _2_1 and
         * _3 present, _4 absent gives 3. A missing number ends the count, and later slides are
         * ignored.
         */
        public final int countSlides(String prefix) {
            int slideNumber = 0;
            int res = 1;
            while (res != 0) {
                slideNumber ++;
                res = getResourceId(prefix + slideNumber, "drawable");
                if (res == 0) {
                    // No single image, check for a slide with two images
                    res = getResourceId(prefix + slideNumber + "_1", "drawable");
                }
            }
            // The loop stops one number past the last slide it found. With no slides the result is
            // 0.
            return slideNumber - 1;
        }

        /**
         * getIdentifier returns 0 when no resource has that name and type.
         */
        public final int getResourceId(String name, String defType) {
            return getResources().getIdentifier(name, defType, getPackageName());
        }

        /**
         * Pager positions start at 0, but resource names start at 1.
         */
        public final boolean hasSlideImage(int index) {
            return getResourceId(resourcePrefix + (index + 1), "drawable") != 0;
        }

        @Override
        public Fragment createFragment(int position) {
            if (hasSlideImage(position)) {
                return TutorialSingleImageFragment.newInstance(TutorialBaseActivity.this,
                        getResourceId(resourcePrefix + (position + 1), "string"),
                        getResourceId(resourcePrefix + (position + 1), "drawable"));
            } else {
                // Any slide without a single image is built as a two-image slide.
                return TutorialDoubleImageFragment.newInstance(TutorialBaseActivity.this,
                        getResourceId(resourcePrefix + (position + 1) + "_1", "string"),
                        getResourceId(resourcePrefix + (position + 1) + "_1", "drawable"),
                        getResourceId(resourcePrefix + (position + 1) + "_2", "string"),
                        getResourceId(resourcePrefix + (position + 1) + "_2", "drawable"));
            }
        }

        @Override
        public int getItemCount() {
            return slideCount;
        }
    }

    public ViewPager2 viewPager;
    public SpringDotsIndicator dotsIndicator;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tutorial_slider_activity);

        viewPager = findViewById(R.id.tutorial_pager);
        // Subclass should have passed a Bundle from its onCreate
        SlideAdapter slideAdapter = new SlideAdapter(this, savedInstanceState.getString(getString(R.string.tutorial_res_prefix)));
        viewPager.setAdapter(slideAdapter);

        // A fresh start only carries the subclass's Bundle with no slide key. getInt then returns
        // 0, which is the first slide.
        if (savedInstanceState != null) {
            int slide = savedInstanceState.getInt(getString(R.string.current_slide_key));
            viewPager.setCurrentItem(slide);
        }

        dotsIndicator = findViewById(R.id.spring_dots_indicator);
        dotsIndicator.setViewPager2(viewPager);

        Toolbar toolbar = findViewById(R.id.subsection_toolbar);
        setSupportActionBar(toolbar);

        // Subclass should have passed a Bundle from its onCreate
        getSupportActionBar().setTitle(savedInstanceState.getString(getString(R.string.activity_title)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate. The subclass re-adds prefix and title to the restored Bundle.
        outState.putInt(getString(R.string.current_slide_key), viewPager.getCurrentItem());
    }
}
