/*
 * Hosts every non-tab feature in one activity. onCreate reads the feature code and optional
 * Parcelable from the launching intent, and createFragment picks the first screen and sets its
 * toolbar title through screen; later screens are stacked with addFragment. The toolbar back arrow
 * and the system back (doBack) both go through popBackStack, which pops one screen or, when it
 * can't or shouldn't, calls the superclass doBack. Fragments call back into this activity to
 * retitle the toolbar, scroll or recolour the shared NestedScrollView, hide the keyboard or hand a
 * tab code to MainActivity. hairCatalogType is plain state held here so it survives moving between
 * the stacked screens.
 */
package jp.co.melsalor.salonapps.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.fragment.AccessAnotherFragment;
import jp.co.melsalor.salonapps.fragment.AgreementFragment;
import jp.co.melsalor.salonapps.fragment.CategoryMenuFragment;
import jp.co.melsalor.salonapps.fragment.CouponSnsFragment;
import jp.co.melsalor.salonapps.fragment.HairCatalogCategoryFragment;
import jp.co.melsalor.salonapps.fragment.ListMovieFragment;
import jp.co.melsalor.salonapps.fragment.ListNewsFragment;
import jp.co.melsalor.salonapps.fragment.ListRecommendMenuFragment;
import jp.co.melsalor.salonapps.fragment.ListStaffFragment;
import jp.co.melsalor.salonapps.fragment.NewsDetailFragment;
import jp.co.melsalor.salonapps.fragment.OnlineShopCategoryFragment;
import jp.co.melsalor.salonapps.fragment.PointDetailFragment;
import jp.co.melsalor.salonapps.fragment.PointFragment;
import jp.co.melsalor.salonapps.fragment.PrivacyFragment;
import jp.co.melsalor.salonapps.fragment.RecommendMenuDetailFragment;
import jp.co.melsalor.salonapps.fragment.ReservationFragment;
import jp.co.melsalor.salonapps.fragment.SettingChangeMobileFragment;
import jp.co.melsalor.salonapps.fragment.SettingHikitugiFragment;
import jp.co.melsalor.salonapps.fragment.StampFragment;
import jp.co.melsalor.salonapps.model.Category;
import jp.co.melsalor.salonapps.model.News;
import jp.co.melsalor.salonapps.model.RecommendMenu;
import jp.co.melsalor.salonapps.model.ShopMenu;
import jp.co.melsalor.salonapps.model.UserInfo;

/**
 * タブ以外の機能の画面。ARG_FUNCTION の機能コードで最初の画面を決め、以降は addFragment で積む。
 */
public class FunctionActivity extends BaseActivity {

    /** 最初の画面に渡すデータ (Parcelable) */
    public static final String ARG_DATA = "ARG_DATA";

    public Toolbar mToolbar;
    /** ツールバーのメニュー (項目0: マイページ / お気に入り。使う画面が表示する) */
    public Menu menu;
    private TextView mTitle;
    private NestedScrollView mNestedScrollView;
    /** ヘアカタログの種別 (0: なし, 1: レディース, 2: メンズ, 3: お気に入り) */
    private int hairCatalogType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_function);
        // mTitle must be looked up before createFragment runs on the line below, because screen
        // writes the title into it.
        mTitle = findViewById(R.id.toolbarTitle);
        mNestedScrollView = findViewById(R.id.nestedScrollView);
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.drawable.back_arrow);
        // Same path as doBack except that no progress dialog is dismissed first.
        mToolbar.setNavigationOnClickListener(v -> popBackStack());
        mToolbar.inflateMenu(R.menu.menu_function);
        menu = mToolbar.getMenu();
        // Called even on recreation, where the fragment itself is dropped, because the call also
        // sets the toolbar title for the restored screen.
        Fragment fragment = createFragment(getIntent().getStringExtra(ARG_FUNCTION), getIntent().getParcelableExtra(ARG_DATA));
        // Only on first creation: on recreation the fragment manager has already restored the
        // container, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    /** 機能コードの最初の画面 (タイトルも設定する) */
    private Fragment createFragment(String code, Parcelable data) {
        // Codes 11 and 31 open the same screen. Codes 18, 19, 23, 24 and 27 cast ARG_DATA to the
        // type that screen takes, so callers must pass a matching Parcelable; code 24 also reads
        // getId from it, so for 24 it must be non-null.
        switch (code) {
            case "2":
                return screen("お知らせ", new ListNewsFragment());
            case "7":
                return screen("ヘアカタログ", new HairCatalogCategoryFragment());
            case "9":
                return screen("予約", new ReservationFragment());
            case "10":
                return screen("スタンプカード", new StampFragment());
            case "11":
            case "31":
                return screen("オンラインショップ", OnlineShopCategoryFragment.newInstance());
            case "12":
                return screen("ポイントカード", new PointFragment());
            case "13":
                return screen("ムービー", new ListMovieFragment());
            case "14":
                return screen("スタッフ", new ListStaffFragment());
            case "17":
                return screen("おすすめメニュー", new ListRecommendMenuFragment());
            case "18":
                return screen("おすすめメニュー", RecommendMenuDetailFragment.newInstance((RecommendMenu) data));
            case "19":
                // News なしはプッシュ通知のIDで読み込む
                return screen("お知らせ", NewsDetailFragment.newInstance((News) data));
            case "20":
                return screen("シェアでクーポン", CouponSnsFragment.newInstance(CouponSnsFragment.TYPE_FACEBOOK));
            case "21":
                return screen("シェアでクーポン", CouponSnsFragment.newInstance(CouponSnsFragment.TYPE_TWITTER));
            case "22":
                return screen("シェアでクーポン", CouponSnsFragment.newInstance(CouponSnsFragment.TYPE_LINE));
            case "23":
                return screen("メニュー", CategoryMenuFragment.newInstance((Category) data));
            case "24":
                return screen("アクセス", AccessAnotherFragment.newInstance(((ShopMenu) data).getId()));
            case "25":
                return screen("機種変更", new SettingChangeMobileFragment());
            case "26":
                return screen("利用規約", new AgreementFragment());
            case "27":
                return screen("プライバシーポリシー", PrivacyFragment.newInstance((UserInfo.Privacy) data));
            case "35":
                return screen("引継ぎ", new SettingHikitugiFragment());
            // An unknown code, for example "3", throws here, and onCreate does not finish setting
            // up the activity.
            default:
                throw new IllegalArgumentException("function code " + code);
        }
    }

    /**
     * Sets the title as a side effect and returns the fragment unchanged, so each case stays a
     * single return expression.
     */
    private Fragment screen(String title, Fragment fragment) {
        mTitle.setText(title);
        return fragment;
    }

    /** 画面を積む (戻るで前の画面に戻る) */
    public void addFragment(Fragment fragment) {
        // replace swaps the visible screen and addToBackStack records it, so popBackStack restores
        // the previous screen using the third and fourth (reverse) slide animations.
        // commitAllowingStateLoss lets a screen be stacked after state was saved, but such a
        // transaction is not kept if the activity is then recreated.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    public void removeFragment(Fragment fragment) {
        // No back stack entry is recorded, so back cannot bring a removed fragment back.
        getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    /** 前の画面に戻る。最初の画面なら閉じる。カード保存中のポイント詳細も閉じる (下のログイン画面は詳細をまた開くため) */
    public void popBackStack() {
        FragmentManager manager = getSupportFragmentManager();
        // cardNb defaults to -1 when nothing is stored, so only a stored positive number counts;
        // with cardNb 1234 on the point detail screen, back leaves through doBack even if screens
        // are stacked below.
        boolean pointCardStored = manager.findFragmentById(R.id.container) instanceof PointDetailFragment
                && getSharedPreferences().getLong("cardNb", -1) > 0;
        if (manager.getBackStackEntryCount() > 0 && !pointCardStored) {
            manager.popBackStack();
        } else {
            super.doBack();
        }
    }

    @Override
    public void doBack() {
        // Any progress dialog is closed before leaving so it does not outlive the screen it
        // belongs to.
        dismissProgressDialog();
        popBackStack();
    }

    /** MainActivity のタブ (コンテンツ種別) を表示して閉じる */
    public void performTabClick(String code) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("FUNCTION_CODE", code);
        // Without FLAG_ACTIVITY_SINGLE_TOP, an existing MainActivity below is finished and created
        // anew, so its onCreate reads FUNCTION_CODE and switches tabs.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // This activity closes too, so back from the tab does not return here.
        finish();
    }

    public void changeWebViewActivity(String url) {
        startActivity(new Intent(this, WebViewActivity.class).putExtra("url", url));
    }

    public NestedScrollView getNestedScrollView() {
        return mNestedScrollView;
    }

    /** 画面の先頭を表示する (ツールバーは固定) */
    public void resetBarPosition() {
        mNestedScrollView.scrollTo(0, 0);
    }

    public void setToolBarTitle(int resId) {
        mTitle.setText(resId);
    }

    /** 日本語のタイトル (表示は setToolBarTitle と同じ) */
    public void setToolBarTitleJa(int resId) {
        setToolBarTitle(resId);
    }

    /** 動画詳細のバー: タイトルを動画にし、メニュー項目を隠す */
    public void setupMovieDetailBar() {
        setToolBarTitle(R.string.fragment_movie_title);
        // Assumes menu_function inflates at least one item, since index 0 is read directly.
        menu.getItem(0).setVisible(false);
    }

    public void changeBackground(int colorResId) {
        mNestedScrollView.setBackgroundResource(colorResId);
    }

    public void hideIME() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The scroll view's window token stands for this activity's window, where any focused
        // input field lives.
        manager.hideSoftInputFromWindow(mNestedScrollView.getWindowToken(), 0);
    }

    public void setHairCatalogType(int type) {
        hairCatalogType = type;
    }

    public int getHairCatalogType() {
        return hairCatalogType;
    }
}
