/*
 * Shows one shop item and lets the user switch its favorite state. The first load on resume and
 * each toolbar tap both run loadCallBack. doWork first applies any pending switch in mSwitch, then
 * reloads the item, and end clears mSwitch, fills the fields and sets the icon of menu item 0 from
 * the item's like flag. The item id comes from the arguments that newInstance sets.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.model.OnlineShopItem;
import jp.co.melsalor.salonapps.service.OnlineShopService;
import jp.co.melsalor.salonapps.view.OkDialog;

/**
 * オンラインショップの商品詳細。ツールバーのメニュー項目0がお気に入りの切り替え。
 */
public class OnlineShopItemFragment extends BaseFragment {

    private Activity mActivity;
    private View mView;
    private int itemId;
    private OnlineShopItem mItem;
    /** 次の読み込みの前に行うお気に入りの切り替え (なければ null) */
    private OnlineShopService.FavoriteType mSwitch;

    public static OnlineShopItemFragment newInstance(int itemId) {
        OnlineShopItemFragment fragment = new OnlineShopItemFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("item_id", itemId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // Reading the id here requires creation through newInstance.
        itemId = getArguments().getInt("item_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_online_shop_item, container, false);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FunctionActivity) mActivity).resetBarPosition();
        ((FunctionActivity) mActivity).mToolbar.setOnMenuItemClickListener(menuItem -> {
            // Decided from the last loaded item: like 1 means it is a favorite, so the tap deletes
            // it, otherwise it sets it.
            mSwitch = mItem.getLike() == 1 ? OnlineShopService.FavoriteType.DEL : OnlineShopService.FavoriteType.SET;
            new DataHelper(mActivity, loadCallBack).execute();
            return true;
        });
        new DataHelper(mActivity, loadCallBack).execute();
    }

    private CallBack loadCallBack = new CallBack() {
        private OnlineShopItem loaded;

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            OnlineShopService service = new OnlineShopService(mActivity);
            if (mSwitch != null) {
                // The switch runs before the reload so the fresh item shows the new like state;
                // the switch's own result isn't checked.
                service.switchFavorite(mSwitch, itemId);
            }
            loaded = service.getOnlineShopItem(itemId);
        }

        @Override
        public void end() {
            dismissProgressDialog();
            // Cleared whether or not the load worked, so a failed switch is not repeated by the
            // next resume.
            mSwitch = null;
            if (loaded == null) {
                new OkDialog(mActivity).setTitle("Error")
                        .setContent(mActivity.getResources().getString(R.string.network_timeout))
                        .setButton("OK", null).show();
                return;
            }
            // On failure mItem keeps the last good item, so the next tap still decides from it.
            mItem = loaded;
            ((TextView) mView.findViewById(R.id.itemTitle)).setText(mItem.getTitle());
            ((TextView) mView.findViewById(R.id.itemPrice)).setText(mItem.getPrice());
            ((TextView) mView.findViewById(R.id.itemOverview)).setText(mItem.getOverview());
            ((TextView) mView.findViewById(R.id.itemDetail)).setText(mItem.getDetail());
            Picasso.with(mActivity).load(mItem.getImage()).into((ImageView) mView.findViewById(R.id.itemImage));
            MenuItem favorite = ((FunctionActivity) mActivity).menu.getItem(0);
            favorite.setIcon(mItem.getLike() == 1 ? R.drawable.icon_favorite_on : R.drawable.icon_favorite_gray);
            // Shown only after a successful load, because the category screen hides it.
            favorite.setVisible(true);
        }
    };
}
