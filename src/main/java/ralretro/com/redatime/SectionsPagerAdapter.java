/*
 * Supplies the four tabs of a view pager: prayer times, qibla, alarm and settings. Each fragment
 * comes from its newInstance factory, and the stored context resolves each tab title from string
 * resources.
 */
package ralretro.com.redatime;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class SectionsPagerAdapter extends FragmentPagerAdapter {

    Context context;

    public SectionsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        return position == 0 ? TimesFragment.newInstance() :
                position == 1 ? QiblaFragment.newInstance() :
                position == 2 ? AlarmFragment.newInstance() :
                SettingsFragment.newInstance();
    }

    @Override
    public int getCount() {
        // Show 4 total pages.
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside 0 to 3 has no title and returns null.
        switch (position) {
            case 0:
                return context.getString(R.string.prayerTimes);
            case 1:
                return context.getString(R.string.qibla);
            case 2:
                return context.getString(R.string.alarm);
            case 3:
                return context.getString(R.string.settings);
        }
        return null;
    }
}
