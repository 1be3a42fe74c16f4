package android.support.v4.app;

import android.os.Parcelable;
import android.util.Log;

/**
 * FragmentStatePagerAdapter that rebuilds every page on notifyDataSetChanged and survives a saved
 * state whose fragments no longer exist.
 */
public abstract class FixedFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    private static final String LOG_TAG = FixedFragmentStatePagerAdapter.class.getSimpleName();

    public FixedFragmentStatePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /**
     * Pages are recreated after a data change, so a changed item list never shows stale fragments.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * A saved state that cannot be restored is logged and dropped, so the pager starts with fresh
     * pages instead of the exception ending the activity.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        try {
            super.restoreState(state, loader);
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: restoreState ::", e);
        }
    }
}
