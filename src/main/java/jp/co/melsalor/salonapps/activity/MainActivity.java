/*
 * Shows the tab screens in a ViewPager fed by TabFragmentPagerAdapter, with five tab buttons that
 * call changeTab. A feature code, from the intent's FUNCTION_CODE or from a home fragment through
 * addFragment, goes to showFunction: Common.getTabIndex maps it to a tab, and a code with no tab
 * opens FunctionActivity with that code and an optional Parcelable. mContentType is the state the
 * tab pages read through getCurrentContentType to decide whether to load. The coupon badge is
 * shown by a broadcast receiver that is registered only while the activity is resumed.
 */
package jp.co.melsalor.salonapps.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.adapter.TabFragmentPagerAdapter;
import jp.co.melsalor.salonapps.common.Common;
import jp.co.melsalor.salonapps.fragment.OnMainFragment;

/**
 * 5つのタブ (ホーム, クーポン, メニュー, アクセス, 設定) の画面。
 * タブ以外の機能は FunctionActivity で開く。
 */
public class MainActivity extends BaseActivity {

    /**
     * changeTab uses one index for this array, the pager page and Common.TAB_CODES, so their
     * orders must agree.
     */
    private static final int[] TAB_BUTTONS = {R.id.tabHome, R.id.tabCoupon, R.id.tabMenu, R.id.tabAccess, R.id.tabSetting};

    private ViewPager mViewPager;
    private TabFragmentPagerAdapter mAdapter;
    private View mLogo;
    private TextView mTitle;
    private View mCouponBadge;
    private String mContentType;
    /**
     * Set true only by a tab button click; other code clears it through setIsTabSelected.
     */
    private boolean mTabSelected;

    private final BroadcastReceiver mCouponReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setCouponNotification(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mLogo = findViewById(R.id.toolbarLogo);
        mTitle = findViewById(R.id.toolbarTitle);
        mCouponBadge = findViewById(R.id.couponBadge);
        mViewPager = findViewById(R.id.viewPager);
        mAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            // A final copy per iteration, because the lambda cannot capture the changing loop
            // variable i.
            final int position = i;
            findViewById(TAB_BUTTONS[i]).setOnClickListener(v -> {
                mTabSelected = true;
                changeTab(position);
            });
        }
        // Runs before the intent's code is handled, so a tab code then overrides the home tab, and
        // a non-tab code opens FunctionActivity on top of the home tab.
        changeTab(0);
        // BaseActivity.gotoFunction / FunctionActivity.performTabClick から開かれた場合
        String code = getIntent().getStringExtra("FUNCTION_CODE");
        if (code != null) {
            showFunction(code);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so each resume pairs with one pause; coupon
        // broadcasts sent while paused do not show the badge.
        setBroadCastReceiver("copupon_push", mCouponReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        removeBroadCastReceiver(mCouponReceiver);
    }

    /** タブの機能ならタブを切り替え、それ以外は FunctionActivity で開く */
    public void addFragment(OnMainFragment fragment) {
        showFunction(fragment.getFunction().getCode());
    }

    private void showFunction(String code) {
        int tab = Common.getTabIndex(code);
        // A negative index is treated as a code with no tab.
        if (tab >= 0) {
            changeTab(tab);
        } else {
            changeActivity(code);
        }
    }

    /**
     * タブを切り替える。各タブは onResume で現在のコンテンツ種別が自分のときだけ読み込むので、
     * ページを移してから種別を変え、ページを作り直す (TabFragmentPagerAdapter.getItemPosition は
     * POSITION_NONE)。移る途中で作られたページは古い種別で再開するので読み込まない。
     */
    public void changeTab(int position) {
        mViewPager.setCurrentItem(position, false);
        mContentType = Common.TAB_CODES.get(position);
        mAdapter.notifyDataSetChanged();
        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            findViewById(TAB_BUTTONS[i]).setAlpha(i == position ? 1f : 0.5f);
        }
        // Home shows the logo; any other tab uses its button's label as the title, for example
        // position 2 takes the label of tabMenu.
        if (position == 0) {
            setToolBarLogo();
        } else {
            setEnableTitleText(((TextView) findViewById(TAB_BUTTONS[position])).getText().toString());
        }
    }

    public String getCurrentContentType() {
        return mContentType;
    }

    public void changeActivity(String code) {
        changeActivity(code, null);
    }

    public void changeActivity(String code, Parcelable data) {
        Intent intent = new Intent(this, FunctionActivity.class);
        intent.putExtra(ARG_FUNCTION, code);
        // changeActivity(code) passes null here, so it suits only codes whose first screen in
        // FunctionActivity does not require ARG_DATA.
        intent.putExtra(FunctionActivity.ARG_DATA, data);
        startActivity(intent);
    }

    public void changeWebViewActivity(String url) {
        startActivity(new Intent(this, WebViewActivity.class).putExtra("url", url));
    }

    /** カルテ: ブラウザで開くボタンを出さない */
    public void changeWebViewActivityKarte(String url) {
        startActivity(new Intent(this, WebViewActivity.class).putExtra("url", url).putExtra("INVISIBLE_BROWSER", true));
    }

    public void setBroadCastReceiver(String action, BroadcastReceiver receiver) {
        registerReceiver(receiver, new IntentFilter(action));
    }

    public void removeBroadCastReceiver(BroadcastReceiver receiver) {
        unregisterReceiver(receiver);
    }

    public void setCouponNotification(boolean exists) {
        // GONE also removes the badge's space from the layout, unlike INVISIBLE.
        mCouponBadge.setVisibility(exists ? View.VISIBLE : View.GONE);
    }

    /** タブボタンで切り替えたか (ホームは先頭から表示する) */
    public boolean isTabSelected() {
        return mTabSelected;
    }

    public void setIsTabSelected(boolean selected) {
        mTabSelected = selected;
    }

    public void setToolBarLogo() {
        setEnableTitleLogo();
    }

    public void setEnableTitleLogo() {
        mLogo.setVisibility(View.VISIBLE);
        mTitle.setVisibility(View.GONE);
    }

    public void setEnableTitleText(String title) {
        mLogo.setVisibility(View.GONE);
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(title);
    }

    public void setTabEnable(boolean enable) {
        // Only the buttons are disabled; changeTab can still switch pages from code.
        for (int id : TAB_BUTTONS) {
            findViewById(id).setEnabled(enable);
        }
    }

    /** ツールバーにマイページボタンはない (会員情報は設定タブ) */
    public void setEnableMypageButton(boolean enable) {
    }

    /** サイドメニューはない (機能はタブとホームのボタンから開く) */
    public void setEnableSidemenuButton(boolean enable) {
    }

    /** ツールバーは固定で、各タブは自分のスクロールビューを持つので戻すものはない */
    public void resetScroll() {
    }

    /** ツールバーは固定表示なので位置を戻す必要はない */
    public void resetBarPosition() {
    }
}
