/*
 * Fetches the whole recommended-menu list each time the fragment resumes and shows it in an
 * expandable list; tapping an item opens its detail fragment through the hosting activity.
 * onResume resets the activity's bar position and starts a DataHelper run with loadMenuCallBack.
 * The callback's doWork posts the app and device identifiers and, when error_code is "200", maps
 * the "data" array onto RecommendMenu objects with Gson. Its end either shows a timeout dialog or
 * binds the list to a RecommendMenuAdapter. There is no paging, and each load replaces the list
 * rather than appending to it.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.adapter.RecommendMenuAdapter;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.model.RecommendMenu;
import jp.co.melsalor.salonapps.view.ExpandableHeightListView;
import jp.co.melsalor.salonapps.view.OkDialog;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListRecommendMenuFragment extends BaseFragment {

    private Activity mActivity;
    private ExpandableHeightListView mListView;

    /**
     * Written by doWork and read by end and by the click handler; it is not cleared before a
     * request, so a failed reload keeps the list from the last successful one.
     */
    private List<RecommendMenu> menuList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_recommend_menu, container, false);

        mListView = rootView.findViewById(R.id.listView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Crashlytics.log("ListRecommendMenuFragment : listView " + position);
                // The tap position indexes menuList directly because the adapter is built over
                // that same list.
                RecommendMenuDetailFragment recommendMenuDetailFragment = RecommendMenuDetailFragment.newInstance(menuList.get(position));
                ((FunctionActivity) mActivity).addFragment(recommendMenuDetailFragment);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FunctionActivity) mActivity).resetBarPosition();
        // Runs on every resume, so returning from a detail fragment fetches the list again.
        performLoadMenu();
    }

    /**************************************************************************** METHODS RELATED TO LOAD RECOMMEND MENU **********/

    private CallBack loadMenuCallBack = new CallBack() {
        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            String deviceID = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

            FormBody.Builder builder = new FormBody.Builder();
            builder.add("method", "post");
            builder.add("format", "json");
            builder.add("app_id", "" + mActivity.getResources().getString(R.string.app_id));
            builder.add("device_id", deviceID);

            Log.d("request", "GET_RECOMMEND_MENU_LIST : " + builder.toString());

            String result = HttpHelper.getData("https://salonapi.example/index.php/services/recommendMenu/getList", builder);
            Log.d("response", "GET_RECOMMEND_MENU_LIST : " + result);

            // A null response leaves menuList as it was: null on the first load, which shows the
            // dialog, or the earlier list, which end binds again.
            if (result == null) return;

            try {
                JSONObject jsonObject = new JSONObject(result);

                //エラーコード取得処理
                String errorCode = jsonObject.getString("error_code");
                if (errorCode == null) return;

                //エラーコード別処理
                if (errorCode.equals("200")) { //成功
                    Gson gson = new Gson();
                    JSONArray dataJSON = jsonObject.getJSONArray("data");
                    // Gson maps each element of the "data" array to one RecommendMenu; any other
                    // error_code leaves menuList untouched.
                    menuList = gson.fromJson(dataJSON.toString(), (new TypeToken<ArrayList<RecommendMenu>>(){}).getType());
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void end() {
            // The progress dialog is closed before any error dialog is shown.
            dismissProgressDialog();

            // Only a list that has never loaded reaches this dialog; a failure after an earlier
            // success rebinds the old list instead.
            if (menuList == null) {
                OkDialog okDialog = new OkDialog(mActivity);
                okDialog.setTitle("Error")
                        .setContent(mActivity.getResources().getString(R.string.network_timeout))
                        .setButton("OK", null)
                        .show();
            }

            if (menuList != null) {
                RecommendMenuAdapter recommendMenuAdapter = new RecommendMenuAdapter(mActivity, menuList, false);
                mListView.setAdapter(recommendMenuAdapter);
            }
        }
    };

    private void performLoadMenu() {
        (new DataHelper(mActivity, loadMenuCallBack)).execute();
    }
}
