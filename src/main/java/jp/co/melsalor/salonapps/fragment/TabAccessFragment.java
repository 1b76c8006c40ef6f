/*
 * Lists salon shops for the access tab. onResume starts a load only while the main activity shows
 * content type "5" and no load is running; dowbleAccess marks a running load, and end clears it.
 * doWork posts the form from ApiTask with limit 10 and keeps shop_id and shop_name from each entry
 * of data.menu. end then either shows an error dialog or fills the list with shop names. A tap
 * opens function "24" for the shop at that position through MainActivity.changeActivity.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.MainActivity;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.model.ShopMenu;
import jp.co.melsalor.salonapps.task.ApiTask;
import jp.co.melsalor.salonapps.view.OkDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アクセスタブ: サロンの店舗一覧 (メニュータブと同じ menu/getListMenu)。
 * タップで店舗のアクセス画面 (機能コード "24") を開く。
 * OnMainFragment にはしない: 隣の設定タブより後に再開すると、設定タブの API 結果を受け取る画面になってしまう。
 */
public class TabAccessFragment extends BaseFragment {

    private Activity mActivity;
    private ListView mListView;
    private List<ShopMenu> shopList;
    // set while a load is running, to avoid starting a second one
    private boolean dowbleAccess;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_access, container, false);
        mListView = view.findViewById(R.id.shopList);
        mListView.setOnItemClickListener((parent, row, position, id) ->
                ((MainActivity) mActivity).changeActivity("24", shopList.get(position)));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 店舗はアクセスタブ ("5") を表示しているときだけ読み込む
        if ("5".equals(((MainActivity) mActivity).getCurrentContentType()) && !dowbleAccess) {
            // Set on the main thread before the worker starts, so a second resume during the load
            // starts nothing.
            dowbleAccess = true;
            new DataHelper(mActivity, loadShopCallBack).execute();
        }
    }

    private CallBack loadShopCallBack = new CallBack() {
        private List<ShopMenu> loaded;

        @Override
        public void start() {
            ((MainActivity) mActivity).showProgressDialog();
        }

        @Override
        public void doWork() {
            // Reset on each run, so a failed load doesn't hand the previous list to end.
            loaded = null;
            String strResponse = HttpHelper.getData("https://api.example/index.php/services/menu/getListMenu",
                    ApiTask.createForm((MainActivity) mActivity).add("limit", "10"));
            // null covers both network failure and a non-2xx status.
            if (strResponse == null) {
                return;
            }
            try {
                JSONObject response = new JSONObject(strResponse);
                // getString turns a numeric 200 into "200" too; any other code leaves loaded null,
                // and end shows the timeout dialog.
                if ("200".equals(response.getString("error_code"))) {
                    JSONArray menu = response.getJSONObject("data").getJSONArray("menu");
                    List<ShopMenu> shops = new ArrayList<>();
                    for (int i = 0; i < menu.length(); i++) {
                        ShopMenu shop = new ShopMenu();
                        shop.setId(menu.getJSONObject(i).getInt("shop_id"));
                        shop.setShopName(menu.getJSONObject(i).getString("shop_name"));
                        shops.add(shop);
                    }
                    // Assigned only after the whole loop, so a parse error partway through leaves
                    // loaded null rather than partly filled.
                    loaded = shops;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void end() {
            // タブ切替でこの画面が外れた後でも閉じられるように Activity から閉じる
            ((MainActivity) mActivity).dismissProgressDialog();
            // Cleared before the error check, so the next resume can try again after a failure.
            dowbleAccess = false;
            if (loaded == null) {
                new OkDialog(mActivity).setTitle("Error")
                        .setContent(mActivity.getResources().getString(R.string.network_timeout))
                        .setButton("OK", null).show();
                return;
            }
            // shopList changes only on success, so after a failed reload, taps still match the
            // rows already shown.
            shopList = loaded;
            List<String> names = new ArrayList<>();
            for (ShopMenu shop : shopList) {
                names.add(shop.getShopName());
            }
            // A new adapter replaces the old rows on each successful load.
            mListView.setAdapter(new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_1, names));
        }
    };
}
