/*
 * Displays a privacy policy title and body passed in as a parcelable argument. newInstance stores
 * the UserInfo.Privacy under "privacy" and onCreateView reads it back, so the fragment must be
 * made through newInstance.
 */
package jp.co.melsalor.salonapps.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.model.UserInfo;

/**
 * プライバシーポリシー: 会員情報と一緒に届いたタイトルと本文。
 */
public class PrivacyFragment extends BaseFragment {

    public static PrivacyFragment newInstance(UserInfo.Privacy privacy) {
        PrivacyFragment fragment = new PrivacyFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("privacy", privacy);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy, container, false);
        // Arguments are restored when the system recreates the fragment, so this read also works
        // after recreation.
        UserInfo.Privacy privacy = getArguments().getParcelable("privacy");
        ((TextView) view.findViewById(R.id.privacyTitle)).setText(privacy.getTitle());
        ((TextView) view.findViewById(R.id.privacyContent)).setText(privacy.getContent());
        return view;
    }
}
