package jp.co.melsalor.salonapps.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import jp.co.melsalor.salonapps.fragment.CouponItemFragment;
import jp.co.melsalor.salonapps.model.Coupon;

/**
 * One CouponItemFragment page per coupon.
 */
public class CouponPagerAdapter extends FragmentStatePagerAdapter {

    private List<Coupon> couponList;

    public CouponPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /** Must be called before the adapter is set on the pager. */
    public void initItem(List<Coupon> couponList) {
        this.couponList = couponList;
    }

    @Override
    public Fragment getItem(int position) {
        return CouponItemFragment.newInstance(couponList.get(position), couponList.size(), position);
    }

    @Override
    public int getCount() {
        return couponList.size();
    }

    /**
     * Returns the page the pager already holds at this position, or one newly created through
     * getItem.
     */
    public CouponItemFragment findFragmentByPosition(ViewPager viewPager, int position) {
        return (CouponItemFragment) instantiateItem(viewPager, position);
    }
}
