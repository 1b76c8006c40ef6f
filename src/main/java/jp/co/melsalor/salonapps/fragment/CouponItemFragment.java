/*
 * Renders one coupon as a page inside a parent TabCouponFragment and sends every user action back
 * to that parent. newInstance packs the coupon, the page count and the page index into the
 * arguments, and onCreateView reads them back to fill the title, benefit section, usage limit, due
 * date and image. Arrow clicks call the parent's moveToPrevious and moveToNext, and a touch-down
 * on the use button calls useCoupon. The detail button toggles a panel whose layout changes make
 * the parent scroll. Each handler casts getParentFragment to TabCouponFragment, so this fragment
 * must be that fragment's child.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.common.ImageTransformer;
import jp.co.melsalor.salonapps.model.Coupon;

public class CouponItemFragment extends BaseFragment {

    private ImageView next_arrow;
    private Activity mActivity;
    private Coupon coupon;
    private int position;
    /**
     * Tracks whether detailContents is shown: the detail button flips it, the layout listener
     * reads it to pick a scroll direction, and closeDetail clears it.
     */
    private boolean isDetailed;
    private View detailContents;

    /**
     * The keys written here must match the ones read in onCreateView; itemNum is the total page
     * count and position is this page's zero-based index.
     */
    public static CouponItemFragment newInstance(Coupon coupon, int itemNum, int position) {
        CouponItemFragment mCouponItemFragment = new CouponItemFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("coupon", coupon);
        bundle.putInt("item_num", itemNum);
        bundle.putInt("position", position);
        mCouponItemFragment.setArguments(bundle);
        return mCouponItemFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coupon_item, null);

        int itemNum = getArguments().getInt("item_num");
        position = getArguments().getInt("position");

        coupon = getArguments().getParcelable("coupon");

        next_arrow = view.findViewById(R.id.next_arrow);

        view.findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TabCouponFragment) getParentFragment()).moveToPrevious();
            }
        });

        view.findViewById(R.id.next_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TabCouponFragment) getParentFragment()).moveToNext();
            }
        });

        // Hides the back arrow on the first page and the next arrow on the last; because of the
        // else-if, a single page (itemNum 1, position 0) only loses its back arrow here.
        if (position == 0) {
            view.findViewById(R.id.back_arrow).setVisibility(View.GONE);
        } else if (position == itemNum - 1) {
            view.findViewById(R.id.next_arrow).setVisibility(View.GONE);
        }

        // Covers that single-page case by also hiding the next arrow; INVISIBLE keeps its space in
        // the layout, while GONE above removes it.
        if (itemNum == 1) {
            next_arrow.setVisibility(View.INVISIBLE);
        }

        ((TextView) view.findViewById(R.id.title)).setText(coupon.getName());
        ((TextView) view.findViewById(R.id.condition)).setText(coupon.getDetails());

        // The benefit mode picks one section to reveal: 1 shows a percentage, 2 an original and an
        // offered price, 3 free text; any other value reveals none of them.
        if (1 == coupon.getTokuten_mode()) {
            view.findViewById(R.id.special_1).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.special_1_text)).setText(getString(R.string.tab_coupon_special_1_2, coupon.getPercentage()));
        } else if (2 == coupon.getTokuten_mode()) {
            view.findViewById(R.id.special_2).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.special_2_text_1)).setText(getString(R.string.tab_coupon_special_2_1, coupon.getOriginal_price()));
            ((TextView) view.findViewById(R.id.special_2_text_2)).setText(getString(R.string.tab_coupon_special_2_2, coupon.getOpen_price()));
        } else if (3 == coupon.getTokuten_mode()) {
            view.findViewById(R.id.special_3).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.special_3_text)).setText(coupon.getTokuten_free_word());
        }

        int limit_num = coupon.getLimit_num();
        // Zero or a negative limit shows the no-limit text; a limit of 3, for example, is passed
        // into the formatted limit string.
        if (limit_num > 0) {
            ((TextView) view.findViewById(R.id.limitNum)).setText(getString(R.string.tab_coupon_limit_num, limit_num));
        } else {
            ((TextView) view.findViewById(R.id.limitNum)).setText(R.string.tab_coupon_non_limit_num);
        }

        // Only a flag of 1 shows a date: the stored value is parsed as yyyy-MM-dd HH:mm:ss and
        // reformatted with a weekday in the default locale; if parsing fails, the limit view keeps
        // its layout text.
        if (coupon.getIs_due_date() == 1) {
            Date date = null;
            SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                date = inputDateFormat.parse(coupon.getDue_date());
                SimpleDateFormat outputDateFormat = new SimpleDateFormat("yyyy/MM/dd(E)");
                ((TextView) view.findViewById(R.id.limit)).setText(outputDateFormat.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            ((TextView) view.findViewById(R.id.limitLabel)).setText(R.string.tab_coupon_no_limit);
        }

        ((TextView) view.findViewById(R.id.detail)).setText(coupon.getCondition());

        ImageView image = view.findViewById(R.id.image);
        // A null or empty image name hides the image view; otherwise the name is appended to the
        // server path and Picasso loads it through ImageTransformer.
        if (coupon.getCoupon_image() != null && !coupon.getCoupon_image().isEmpty()) {
            ImageTransformer transformation = new ImageTransformer(mActivity, 0.9);
            Picasso.with(mActivity)
                    .load(String.format("https://api.example/%s", coupon.getCoupon_image()))
                    .transform(transformation)
                    .into(image);
        } else {
            image.setVisibility(View.GONE);
        }

        view.findViewById(R.id.couponUseButton).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Crashlytics.log("CouponItemFragment : couponUseButton");

                // Only ACTION_DOWN calls useCoupon and is consumed, so one press calls the parent
                // once; other events return false, while the log line above runs for every event.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                ((TabCouponFragment) getParentFragment()).useCoupon(coupon);
                return true;
            }
        });

        detailContents = view.findViewById(R.id.detailContents);
        view.findViewById(R.id.detailButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Crashlytics.log("CouponItemFragment : detailContents");
                if (isDetailed) {
                    detailContents.setVisibility(View.GONE);
                    isDetailed = false;
                } else {
                    detailContents.setVisibility(View.VISIBLE);
                    isDetailed = true;
                }
            }
        });

        // Fires on each layout pass of the panel, including the one caused by the toggle, so
        // opening asks the parent to scroll down and closing asks it to scroll up.
        detailContents.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (isDetailed) {
                    ((TabCouponFragment) getParentFragment()).scrollDown();
                } else {
                    ((TabCouponFragment) getParentFragment()).scrollUp();
                }
            }
        });

        return view;
    }

    /**
     * Lets the parent collapse this page's panel; the null check covers calls made before
     * onCreateView has assigned detailContents.
     */
    public void closeDetail() {
        isDetailed = false;
        if (detailContents != null) {
            detailContents.setVisibility(View.GONE);
        }
    }
}
