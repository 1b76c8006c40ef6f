/*
 * Feeds a ViewPager with five tab fragments, created fresh per position in this order: home,
 * coupon, menu, access and setting. Because getItemPosition always reports POSITION_NONE, every
 * notifyDataSetChanged makes the pager destroy its pages and rebuild them through getItem.
 * findFragmentByPosition gives callers the fragment currently held for a position.
 */
package jp.co.melsalor.salonapps.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jp.co.melsalor.salonapps.fragment.BaseFragment;
import jp.co.melsalor.salonapps.fragment.TabAccessFragment;
import jp.co.melsalor.salonapps.fragment.TabCouponFragment;
import jp.co.melsalor.salonapps.fragment.TabHomeFragment;
import jp.co.melsalor.salonapps.fragment.TabMenuFragment;
import jp.co.melsalor.salonapps.fragment.TabSettingFragment;

public class TabFragmentPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Must match the cases in getItem. getCount returns it, so the pager only asks for positions 0
     * to 4.
     */
    private static final int TAB_NUM = 5;

    public TabFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        // A position outside 0 to 4 leaves the fragment null.
        switch (position) {

            case 0:
                fragment = new TabHomeFragment();
                break;
            case 1:
                fragment = new TabCouponFragment();
                break;
            case 2:
                fragment = new TabMenuFragment();
                break;
            case 3:
                fragment = new TabAccessFragment();
                break;
            case 4:
                fragment = new TabSettingFragment();
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return TAB_NUM;
    }

    public BaseFragment findFragmentByPosition(ViewPager viewPager, int position) {

        // instantiateItem returns the fragment the adapter already holds for that position and
        // creates one through getItem only when none exists. The cast throws unless that fragment
        // is a BaseFragment.
        return (BaseFragment) instantiateItem(viewPager, position);
    }

    /**
     * notifyDataSetChangedのたびに呼ばれる。
     * POSITION_NONEを返すことにより、該当する内容に関して更新をかける
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
