/*
 * Lists shop items grouped by category. Each resume runs loadCallBack through DataHelper: the
 * three service calls run off the main thread, then end rebuilds mSections with a header for each
 * category and a row for each item, in recommend, favorite and category-list order. Tapping a row
 * pushes the detail fragment for that item id. The host must be a FunctionActivity, and
 * onCreateView must have run before end, because it sets the inflater and container that end uses.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.List;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.model.OnlineShopCategory;
import jp.co.melsalor.salonapps.model.OnlineShopItem;
import jp.co.melsalor.salonapps.model.OnlineShopList;
import jp.co.melsalor.salonapps.service.OnlineShopService;
import jp.co.melsalor.salonapps.view.OkDialog;

/**
 * オンラインショップ: おすすめ商品、お気に入り、カテゴリごとの商品。タップで商品詳細を開く。
 */
public class OnlineShopCategoryFragment extends BaseFragment {

    private Activity mActivity;
    private LayoutInflater mInflater;
    private LinearLayout mSections;

    public static OnlineShopCategoryFragment newInstance() {
        return new OnlineShopCategoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field so the callback and row listeners can use the activity.
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_online_shop_category, container, false);
        mSections = view.findViewById(R.id.shopSections);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        FunctionActivity activity = (FunctionActivity) mActivity;
        activity.setToolBarTitle(R.string.fragment_online_shop_title);
        // Menu item 0 is the favorite toggle that OnlineShopItemFragment shows, so it is hidden
        // again when this list comes back.
        activity.menu.getItem(0).setVisible(false);
        activity.resetBarPosition();
        // Reloads on every resume, including the return from an item screen, so favorite changes
        // show up here.
        new DataHelper(mActivity, loadCallBack).execute();
    }

    /**
     * lists is written in doWork on the worker and read in end on the main thread; the post to the
     * main looper orders the two.
     */
    private CallBack loadCallBack = new CallBack() {
        private List<OnlineShopList> lists;

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            OnlineShopService service = new OnlineShopService(mActivity);
            OnlineShopList recommend = service.getRecommendItem();
            // おすすめが取れなければ通信エラー (他の一覧はエラーでも空で返る)
            lists = recommend == null ? null
                    : Arrays.asList(recommend, service.getFavorite(), service.getOnlineShopList(0));
        }

        @Override
        public void end() {
            dismissProgressDialog();
            // null means only that the recommend call failed; the other two lists are not checked
            // here.
            if (lists == null) {
                new OkDialog(mActivity).setTitle("Error")
                        .setContent(mActivity.getResources().getString(R.string.network_timeout))
                        .setButton("OK", null).show();
                return;
            }
            // Clearing first keeps repeated resumes from stacking duplicate sections.
            mSections.removeAllViews();
            for (OnlineShopList list : lists) {
                for (OnlineShopCategory category : list.getCategories()) {
                    addCategory(category);
                }
            }
        }
    };

    /**
     * Adds a header, then one row per item, straight into mSections, so sections appear in the
     * order the categories arrive.
     */
    private void addCategory(OnlineShopCategory category) {
        TextView header = (TextView) mInflater.inflate(R.layout.row_online_shop_header, mSections, false);
        header.setText(category.getTitle());
        mSections.addView(header);
        for (final OnlineShopItem item : category.getItems()) {
            View row = mInflater.inflate(R.layout.row_list_item, mSections, false);
            ((TextView) row.findViewById(R.id.title)).setText(item.getTitle());
            ((TextView) row.findViewById(R.id.text)).setText(item.getPrice());
            // Picasso loads the image asynchronously into the row's image view.
            Picasso.with(mActivity).load(item.getImage()).into((ImageView) row.findViewById(R.id.image));
            // item is final so the lambda can capture it; each tap pushes a fresh detail fragment
            // for that id.
            row.setOnClickListener(v -> ((FunctionActivity) mActivity).addFragment(OnlineShopItemFragment.newInstance(item.getId())));
            mSections.addView(row);
        }
    }
}
