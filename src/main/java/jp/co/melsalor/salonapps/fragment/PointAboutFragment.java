/*
 * Shows the static point card explanation layout; newInstance adds no arguments, so it acts just
 * like the default constructor.
 */
package jp.co.melsalor.salonapps.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.melsalor.salonapps.R;

/**
 * ポイントカードの説明。
 */
public class PointAboutFragment extends BaseFragment {

    public static PointAboutFragment newInstance() {
        return new PointAboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_point_about, container, false);
    }
}
