/*
 * Shows usage and apps tabs in a ViewPager with a sliding tab strip. The fragment instance is
 * retained across configuration changes. onViewCreated builds the adapter on the child fragment
 * manager, links the strip to the pager and widens the first two tabs to half the screen each.
 */
package app.support;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.pelvevik.R;

public class TabbedFragment extends Fragment {

  public static final String TAG = TabbedFragment.class.getSimpleName();

  public static TabbedFragment newInstance() {
    return new TabbedFragment();
  }

  public ViewPager pager;
  public TabPagerAdapter pagerAdapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A retained instance survives activity recreation, but onCreateView and onViewCreated run
    // again, so the pager and adapter are rebuilt.
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_pager, container, false);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) view.findViewById(R.id.tabs);

    tabs.setBackgroundResource(R.drawable.tab_indicator_ab);
    tabs.setIndicatorColorResource(R.color.brand_color_med);

    DisplayMetrics metrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int displayWidth = metrics.widthPixels;

    pager = (ViewPager) view.findViewById(R.id.pager);
    // The child fragment manager nests the page fragments inside this fragment instead of adding
    // them to the activity.
    pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
    pager.setAdapter(pagerAdapter);
    // Linking fills the strip's first child with one view per tab, which the next lines resize; a
    // 1080-pixel-wide display gives each tab at least 540 pixels.
    tabs.setViewPager(pager);

    // Force the first and second tabs to split screen evenly.
    ((ViewGroup) tabs.getChildAt(0)).getChildAt(0).setMinimumWidth(displayWidth / 2);
    ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).setMinimumWidth(displayWidth / 2);
  }

  public final class TabPagerAdapter extends FragmentPagerAdapter {
    private final String[] titles;
    FragmentManager fragmentManager;

    public TabPagerAdapter(FragmentManager fm) {
      super(fm);
      // getActivity is called here, so the adapter must be built while the fragment is attached;
      // the two titles also fix getCount.
      titles = new String[] { getActivity().getString(R.string.tab_usage), getActivity().getString(R.string.tab_apps) };
      fragmentManager = fm;
    }

    @Override
    public final int getCount() {
      return titles.length;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
      return titles[position];
    }

    /**
     * @return the fragment if it has been instantiated, null
     *         otherwise.
     */
    public final Fragment findFragment(int position) {
      // Rebuilds the tag the pager adapter gives each page from the pager's view id and the item
      // id, which by default is the position; a pager id of 42 and position 1 give
      // "android:switcher:42:1".
      return fragmentManager.findFragmentByTag("android:switcher:" + pager.getId() + ":" + getItemId(position));
    }

    @Override
    public final Fragment getItem(int position) {
      switch (position) {
        case 0:
          return new DataUsageFragment();
        case 1:
          return new UsageFragment();
        default:
          // Positions other than 0 and 1 do not arise while getCount returns two.
          throw new IllegalArgumentException("Tab index " + position + " is undefined");
      }
    }
  }
}
