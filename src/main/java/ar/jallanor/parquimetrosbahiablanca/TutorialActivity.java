/*
 * Runs a two-page tutorial in a ViewPager and, when it is finished, records tutorialViewed in the
 * "Settings" preferences. The next button jumps to the second page. The finish button is hidden
 * whenever the first page is selected, and it calls empezar. empezar reads the flag before setting
 * it: on the first run it opens the map screen, and on later runs it behaves like a back press.
 * Each page is a fragment that only inflates its own layout.
 */
package ar.jallanor.parquimetrosbahiablanca;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TutorialActivity extends AppCompatActivity {

    /**
     * The adapter that provides the fragments for each of the tutorial pages.
     */
    private SectionsPagerAdapter pagerAdapter;

    /**
     * The [ViewPager] that will host the section contents.
     */
    private ViewPager viewPager;

    /**
     * Opened in onCreate; empezar reads and writes tutorialViewed through these.
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor settingsEditor;

    /* Finish tutorial */
    public void empezar(View view) {

        // The flag is read before it is written below. On the first run it is false, so the map
        // screen starts; on later runs the tutorial closes like a back press instead.
        if (!settings.getBoolean("tutorialViewed", false)) {
            Intent activity = new Intent(this, MapsActivity.class);
            startActivity(activity);
        } else {
            super.onBackPressed();
        }

        // Committed synchronously, so SplashActivity sees the flag on the next launch.
        settingsEditor.putBoolean("tutorialViewed", true);
        settingsEditor.commit();

        // Closes the tutorial in both branches, so it never stays under the map screen.
        finish();
    }

    /* Next button */
    public void nextSlide(View view) {
        // Page 1 is the last page, so the button always lands there, and pressing it again on that
        // page changes nothing.
        viewPager.setCurrentItem(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the tutorial pages.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
                                                  @Override
                                                  public final void onPageSelected(int position) {

                                                      // Page 0 hides the finish button and page 1 shows
                                                      // it. The listener fires only on page changes, so
                                                      // the button's state when the tutorial first opens
                                                      // comes from the layout.
                                                      if (position == 0) {
                                                          findViewById(R.id.finish).setVisibility(View.INVISIBLE);
                                                      } else {
                                                          findViewById(R.id.finish).setVisibility(View.VISIBLE);
                                                      }

                                                  }
                                              };

        // Register the page change listener on the pager
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Assigned after the listeners are built but before any click can reach empezar.
        settings = getSharedPreferences("Settings", MODE_PRIVATE);
        settingsEditor = settings.edit();

        // Finish button click listeners
        findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                empezar(view);
            }
        });

        // Next button click listeners
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextSlide(view);
            }
        });

    }

    /**
     * An adapter that returns a fragment corresponding to
     * one of the tutorial pages.
     */
    public final class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {

            // Returns the fragment for the given page.
            Fragment fragment = null;
            // Positions 0 and 1 map to the two fragments, with section numbers 1 and 2. Any other
            // position yields null, and getCount keeps such positions from being requested.
            switch (position) {
                case 0:
                    fragment = FirstFragment.newInstance(position + 1);
                    break;
                case 1:
                    fragment = SecondFragment.newInstance(position + 1);
                    break;
            }

            return fragment;
        }

        @Override
        public final int getCount() {
            // Pages 0 and 1.
            return 2;
        }

    }

    /**
     * The first tutorial page.
     */
    public static final class FirstFragment extends Fragment {

        /**
         * Stores the 1-based section number under "section_number" in the fragment arguments,
         * which are kept when the fragment is re-created.
         */
        public static FirstFragment newInstance(int sectionNumber) {
            FirstFragment fragment = new FirstFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // attachToRoot is false because the pager adds the returned view to container itself.
            View rootView = inflater.inflate(R.layout.first_fragment_tutorial, container, false);

            return rootView;
        }
    }

    public static final class SecondFragment extends Fragment {

        /**
         * Same argument scheme as FirstFragment.newInstance; the adapter calls it with 2.
         */
        public static SecondFragment newInstance(int sectionNumber) {
            SecondFragment fragment = new SecondFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.second_fragment_tutorial, container, false);

            return rootView;

        }
    }
}
