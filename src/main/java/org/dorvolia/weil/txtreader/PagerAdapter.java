package org.dorvolia.weil.txtreader;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Serves two pre-built fragments to a ViewPager: the list tab at position 0 and the bookmark tab
 * at position 1.
 */
public class PagerAdapter extends FragmentStatePagerAdapter{

    int mNumOfTabs;

    public TabFragmentList tab1 = null;
    public TabFragmentBookmark tab2 = null;

    public PagerAdapter(FragmentManager fm, int NumOfTabs, TabFragmentList tab1, TabFragmentBookmark tab2) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
        this.tab1 = tab1;
        this.tab2 = tab2;
    }

    @Override
    public Fragment getItem(int position) {

        // Any other position returns null, so the tab count must not exceed 2.
        switch (position) {
            case 0:
                return tab1;
            case 1:
                return tab2;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // The count comes from the constructor, not from how many tabs were supplied.
        return mNumOfTabs;
    }

}
