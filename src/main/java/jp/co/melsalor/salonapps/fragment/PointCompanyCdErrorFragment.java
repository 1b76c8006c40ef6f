/*
 * Shows a static notice whose back button pops the host's back stack, returning to whatever screen
 * pushed it. The host activity must be a FunctionActivity, or the tap fails with
 * ClassCastException.
 */
package jp.co.melsalor.salonapps.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;

/**
 * ポイントカードの企業コードが取得できなかったときの案内。ボタンでログイン画面に戻る。
 */
public class PointCompanyCdErrorFragment extends BaseFragment {

    public static PointCompanyCdErrorFragment newInstance() {
        return new PointCompanyCdErrorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_point_company_cd_error, container, false);
        view.findViewById(R.id.backButton).setOnClickListener(v -> ((FunctionActivity) getActivity()).popBackStack());
        return view;
    }
}
