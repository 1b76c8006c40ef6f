/*
 * Thank-you screen whose button pops the host's back stack. The host activity must be a
 * FunctionActivity, or the tap throws ClassCastException.
 */
package jp.co.melsalor.salonapps.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;

/**
 * シェアのお礼。ボタンでシェア画面に戻る。
 */
public class CouponSnsThankFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coupon_sns_thank, container, false);
        view.findViewById(R.id.backButton).setOnClickListener(v -> ((FunctionActivity) getActivity()).popBackStack());
        return view;
    }
}
