/*
 * Feeds a ViewPager from a fixed list of fragments: position i gives fragment i and title i. With
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the shown fragment is resumed, and the others stay
 * started.
 */
package mam.reader.ilibrary.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages over the given fragments, with their tab titles (may be null).
 */
public class MocoPagerAdapter extends FragmentPagerAdapter {

    /**
     * Kept as passed in; the page count follows this list's size.
     */
    List<Fragment> fragments;
    String[] titles;

    public MocoPagerAdapter(FragmentManager fm, List<Fragment> fragments, String[] titles) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A non-null titles array needs at least one entry per fragment, or this throws for the
        // later positions.
        return titles != null ? titles[position] : null;
    }
}
