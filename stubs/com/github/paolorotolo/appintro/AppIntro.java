// Stand-in for AppIntro 4.2.x (com.github.paolorotolo:appintro), which no registry serves here.
// Only the members the app calls: slides in a pager with skip / next / done, dot indicator,
// swipe lock and ISlidePolicy checks, and the subclass hooks onSkipPressed / onDonePressed / onSlideChanged.
package com.github.paolorotolo.appintro;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.comroads.comroads.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {

    protected AppIntroViewPager pager;

    private final List<Fragment> fragments = new ArrayList<>();
    private FragmentPagerAdapter adapter;

    private View bottomBar;
    private View separator;
    private TextView skipButton;
    private TextView nextButton;
    private TextView doneButton;
    private LinearLayout indicatorContainer;

    /**
     * These flags and the swipe lock live only in fields, so they start again from these defaults
     * when the activity is recreated, whereas the library's AppIntro saves and restores them with
     * the instance state.
     */
    private boolean progressButtonEnabled = true;
    private boolean baseProgressButtonEnabled = true;
    private boolean skipButtonEnabled = true;
    private boolean vibrate;
    private int vibrateIntensity = 20;
    private int selectedIndicatorColor = 0xFFFFFFFF;
    private int unselectedIndicatorColor = 0x88FFFFFF;
    private int currentlySelectedItem = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appintro_layout);

        pager = findViewById(R.id.appintro_view_pager);
        bottomBar = findViewById(R.id.appintro_bottom_bar);
        separator = findViewById(R.id.appintro_bottom_separator);
        skipButton = findViewById(R.id.appintro_skip);
        nextButton = findViewById(R.id.appintro_next);
        doneButton = findViewById(R.id.appintro_done);
        indicatorContainer = findViewById(R.id.appintro_indicator);

        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            // A slide restored by the fragment manager replaces the fresh one added in onCreate.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                fragments.set(position, fragment);
                return fragment;
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectSlide(position);
            }
        });
        pager.setOnNextPageRequestedListener(new AppIntroViewPager.OnNextPageRequestedListener() {
            @Override
            public boolean onCanRequestNextPage() {
                return isPolicyRespected(currentSlide());
            }

            @Override
            public void onIllegallyRequestedNextPage() {
                reportIllegalRequest(currentSlide());
            }
        });

        skipButton.setOnClickListener(v -> {
            vibrate();
            onSkipPressed(currentSlide());
        });
        nextButton.setOnClickListener(v -> {
            vibrate();
            if (checkPolicyBeforeLeaving()) {
                pager.goToNextSlide();
            }
        });
        doneButton.setOnClickListener(v -> {
            vibrate();
            if (checkPolicyBeforeLeaving()) {
                onDonePressed(currentSlide());
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass adds its slides in onCreate; the first one is announced once they are all in.
        if (currentlySelectedItem == -1 && !fragments.isEmpty()) {
            selectSlide(pager.getCurrentItem());
        }
    }

    public void addSlide(Fragment fragment) {
        fragments.add(fragment);
        adapter.notifyDataSetChanged();
        updateIndicator();
        updateButtons();
    }

    protected List<Fragment> getSlides() {
        return fragments;
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
    }

    /** Locking stops swiping and forces the progress buttons on; unlocking restores them. */
    public void setSwipeLock(boolean lockEnable) {
        if (lockEnable) {
            baseProgressButtonEnabled = progressButtonEnabled;
            setProgressButtonEnabled(true);
        } else {
            setProgressButtonEnabled(baseProgressButtonEnabled);
        }
        pager.setPagingEnabled(!lockEnable);
    }

    public void setBarColor(int color) {
        bottomBar.setBackgroundColor(color);
    }

    public void setSeparatorColor(int color) {
        separator.setBackgroundColor(color);
    }

    public void showSeparator(boolean showSeparator) {
        separator.setVisibility(showSeparator ? View.VISIBLE : View.INVISIBLE);
    }

    /** Both arguments are color values. */
    public void setIndicatorColor(int selectedIndicatorColor, int unselectedIndicatorColor) {
        this.selectedIndicatorColor = selectedIndicatorColor;
        this.unselectedIndicatorColor = unselectedIndicatorColor;
        updateIndicator();
    }

    public void setNextArrowColor(int color) {
        nextButton.setTextColor(color);
    }

    public void setSkipText(CharSequence text) {
        skipButton.setText(text);
    }

    public void setDoneText(CharSequence text) {
        doneButton.setText(text);
    }

    public void setColorDoneText(int color) {
        doneButton.setTextColor(color);
    }

    public void setColorSkipButton(int color) {
        skipButton.setTextColor(color);
    }

    public void showSkipButton(boolean showButton) {
        this.skipButtonEnabled = showButton;
        updateButtons();
    }

    public void setProgressButtonEnabled(boolean progressButtonEnabled) {
        this.progressButtonEnabled = progressButtonEnabled;
        updateButtons();
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public void setVibrateIntensity(int intensity) {
        this.vibrateIntensity = intensity;
    }

    private Fragment currentSlide() {
        int position = pager.getCurrentItem();
        return position < fragments.size() ? fragments.get(position) : null;
    }

    private static boolean isPolicyRespected(Fragment slide) {
        return !(slide instanceof ISlidePolicy) || ((ISlidePolicy) slide).isPolicyRespected();
    }

    private static void reportIllegalRequest(Fragment slide) {
        if (slide instanceof ISlidePolicy) {
            ((ISlidePolicy) slide).onUserIllegallyRequestedNextPage();
        }
    }

    /** Next and done leave the slide only when its policy holds; otherwise the slide is told. */
    private boolean checkPolicyBeforeLeaving() {
        Fragment slide = currentSlide();
        if (isPolicyRespected(slide)) {
            return true;
        }
        reportIllegalRequest(slide);
        return false;
    }

    private void selectSlide(int position) {
        Fragment oldFragment = currentlySelectedItem >= 0 && currentlySelectedItem < fragments.size()
                ? fragments.get(currentlySelectedItem) : null;
        Fragment newFragment = position < fragments.size() ? fragments.get(position) : null;
        currentlySelectedItem = position;
        updateIndicator();
        updateButtons();
        onSlideChanged(oldFragment, newFragment);
    }

    private void updateButtons() {
        if (pager == null) {
            return;
        }
        boolean lastSlide = pager.getCurrentItem() >= fragments.size() - 1;
        nextButton.setVisibility(progressButtonEnabled && !lastSlide ? View.VISIBLE : View.GONE);
        doneButton.setVisibility(progressButtonEnabled && lastSlide ? View.VISIBLE : View.GONE);
        skipButton.setVisibility(skipButtonEnabled && !lastSlide ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateIndicator() {
        if (indicatorContainer == null) {
            return;
        }
        indicatorContainer.removeAllViews();
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < fragments.size(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == pager.getCurrentItem() ? selectedIndicatorColor : unselectedIndicatorColor);
            View dotView = new View(this);
            dotView.setBackground(dot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            indicatorContainer.addView(dotView, params);
        }
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrate && vibrator != null) {
            vibrator.vibrate(vibrateIntensity);
        }
    }
}
