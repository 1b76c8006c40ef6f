/*
 * Shows the terms of use from a static layout with no data loading; the view is inflated without
 * being attached, because the fragment manager adds it.
 */
package jp.co.melsalor.salonapps.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.melsalor.salonapps.R;

/**
 * 利用規約 (アプリに規約のURLはないので文面を表示する)。
 */
public class AgreementFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_agreement, container, false);
    }
}
