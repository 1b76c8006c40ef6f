/*
 * Binds each coupon into the shared row through bindRow: the image path goes after a fixed host,
 * the name is the title, and the details are the text, whose line is hidden when null.
 */
package jp.co.melsalor.salonapps.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

import jp.co.melsalor.salonapps.model.Coupon;

/**
 * Shareable coupons: image, name and details.
 */
public class ListCouponSnsAdapter extends BaseListAdapter<Coupon> {

    public ListCouponSnsAdapter(Context context, List<Coupon> couponList) {
        super(context, couponList);
    }

    @Override
    protected void bind(View view, Coupon coupon) {
        bindRow(view, "https://api.example/", coupon.getCoupon_image(), coupon.getName(), coupon.getDetails());
    }
}
