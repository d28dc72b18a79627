/*
 * Builds a three-tab pager in which every tab is a ResourceListingFragment for the same booking
 * spec id, each with a different filter: today, tomorrow or date. The position constants tie each
 * tab's fragment filter to its title. Fragments the pager attaches are tracked by position from
 * instantiateItem until destroyItem, so getFragmentAtPosition can return a live fragment and
 * throws for any position not held at that moment.
 */
package prilatia.net.optixapp.bookings.resource;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class ResourceListingTabPagerAdapter extends FragmentPagerAdapter {
    public static final int TABS_COUNT = 3;
    public static final int TAB_TODAY = 0;
    public static final int TAB_TOMORROW = 1;
    public static final int TAB_LATER = 2;

    private final int bookingSpecId;
    /**
     * Holds only the fragments that are currently attached, keyed by tab position.
     */
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public ResourceListingTabPagerAdapter(FragmentManager fm, int bookingSpecId) {
        super(fm);
        this.bookingSpecId = bookingSpecId;
    }

    @Override
    public ResourceListingFragment getItem(int pos) {
        switch (pos) {
            case TAB_TODAY:
                return ResourceListingFragment.newInstance(bookingSpecId, ResourceListingFragment.FilterType.TODAY);
            case TAB_TOMORROW:
                return ResourceListingFragment.newInstance(bookingSpecId, ResourceListingFragment.FilterType.TOMORROW);
            case TAB_LATER:
                // The later tab uses the DATE filter, which matches its "DATE" title.
                return ResourceListingFragment.newInstance(bookingSpecId, ResourceListingFragment.FilterType.DATE);
            default:
                throw new IllegalArgumentException("Unsupported number of items in view pager");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may hand back a fragment the FragmentManager already holds instead of
        // calling getItem. Recording it here, rather than in getItem, also catches those restored
        // fragments.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public ResourceListingFragment getFragmentAtPosition(int position) {
        // Throws for a tab that has not been instantiated yet or that the pager has already
        // destroyed.
        if (registeredFragments.get(position) == null) {
            throw new IllegalArgumentException("Illegal position to get fragment from pager adapter on: " + position);
        }
        return (ResourceListingFragment) registeredFragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case TAB_TODAY:
                return "TODAY";
            case TAB_TOMORROW:
                return "TOMORROW";
            case TAB_LATER:
                return "DATE";
            default:
                throw new IllegalArgumentException("Unsupported number of items in view pager on: " + position);
        }
    }

    @Override
    public int getCount() {
        return TABS_COUNT;
    }
}
