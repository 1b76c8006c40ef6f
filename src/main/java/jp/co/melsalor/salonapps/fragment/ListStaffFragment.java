/*
 * Loads staff grouped by shop, fills a spinner with the shop names and lists the staff of the
 * chosen shop. onResume starts a DataHelper run with loadStaffCallBack. Its doWork reads the
 * member's shop id from data.member_shop and builds one ShopStaff per element of data.staff, with
 * the staff parsed by Gson. Its end fills the spinner and selects the member's shop, or the shop
 * the user last viewed a staff detail from. The spinner's selection listener stores the index in
 * currentShop and calls changeShop, which binds that shop's staff. currentShop is the index that
 * ties the spinner, shopStaffList and the list view together.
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
import android.widget.Spinner;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.adapter.ListStaffAdapter;
import jp.co.melsalor.salonapps.adapter.ShopSpinnerAdapter;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.model.ShopStaff;
import jp.co.melsalor.salonapps.view.ExpandableHeightListView;
import jp.co.melsalor.salonapps.view.OkDialog;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListStaffFragment extends BaseFragment {

    private Activity mActivity;
    private ExpandableHeightListView mListView;
    private Spinner mSpinner;

    /**
     * Shops in the order the server sends them; spinner positions and currentShop are indexes into
     * this list.
     */
    private List<ShopStaff> shopStaffList;
    private int currentShop;
    /**
     * Shop index saved when a staff detail is opened, -1 until then; once set, every later load
     * selects it in place of the member's shop.
     */
    private int oldPosition = -1;
    /**
     * A shop id from the server, compared against ShopStaff ids rather than used as an index.
     */
    private int registeredShop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_staff, container, false);

        mListView = rootView.findViewById(R.id.listView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Remembering the current shop lets the reload on return from the detail fragment
                // show the same shop again.
                oldPosition = currentShop;
                // Position indexes the staff of the selected shop, the same list changeShop gave
                // the adapter.
                ShopStaff.Staff staff = shopStaffList.get(currentShop).getStaffList().get(position);
                StaffDetailFragment staffDetailFragment = StaffDetailFragment.newInstance(staff);

                Crashlytics.log("ListStaffFragment : " + staff.getName1() + " " + staff.getName2());

                ((FunctionActivity) mActivity).addFragment(staffDetailFragment);
            }
        });

        mSpinner = rootView.findViewById(R.id.shopSpinner);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Crashlytics.log("ListStaffFragment : shopSpinner " + position);
                // The spinner drives the list: every selection rebinds the list to that shop's
                // staff.
                currentShop = position;
                changeShop();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mSpinner.setSelection(0);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        performLoadStaff();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list is emptied on pause; the next load rebinds it through the spinner selection.
        mListView.setAdapter(null);
    }

    private void changeShop() {
        // Requires a loaded shopStaffList and a valid currentShop index.
        ShopStaff shopStaff = shopStaffList.get(currentShop);
        ListStaffAdapter listStaffAdapter = new ListStaffAdapter(mActivity, shopStaff.getStaffList());
        mListView.setAdapter(listStaffAdapter);
    }

    /********************************************************************** CODE FOR LOADING STAFF **************/

    private CallBack loadStaffCallBack = new CallBack() {

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            // Reset first so that a null response, a non-200 code or a JSON error all reach end as
            // null.
            shopStaffList = null;
            String deviceID = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

            FormBody.Builder builder = new FormBody.Builder();
            builder.add("method", "post");
            builder.add("format", "json");
            builder.add("app_id", "" + mActivity.getResources().getString(R.string.app_id));
            builder.add("device_id", deviceID);

            Log.d("request", "GET_STAFF_LIST : " + builder.toString());

            String result = HttpHelper.getData("https://salonapi.example/index.php/services/staff/getList", builder);
            Log.d("response", "GET_STAFF_LIST : " + result);

            if (result == null) return;

            try {
                JSONObject jsonObject = new JSONObject(result);

                //エラーコード取得処理
                String errorCode = jsonObject.getString("error_code");
                if (errorCode == null) return;

                //エラーコード別処理
                if (errorCode.equals("200")) { //成功
                    Gson gson = new Gson();
                    // Created only on the "200" path, so a successful response with zero shops
                    // yields an empty list rather than the error dialog.
                    shopStaffList = new ArrayList<>();

                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    registeredShop = dataObject.getInt("member_shop");

                    JSONArray staffListJSON = dataObject.getJSONArray("staff");

                    for (int i=0; i<staffListJSON.length(); i++) {
                        JSONObject shopJSON = staffListJSON.getJSONObject(i);
                        ShopStaff shopStaff = new ShopStaff();
                        shopStaff.setId(shopJSON.getInt("shop_id"));
                        shopStaff.setShop_name(shopJSON.getString("shop_name"));
                        // Each shop's "staffs" array is mapped with Gson onto ShopStaff.Staff
                        // objects.
                        shopStaff.setStaffList(gson.fromJson(shopJSON.getJSONArray("staffs").toString(), (new TypeToken<ArrayList<ShopStaff.Staff>>(){}).getType()));

                        shopStaffList.add(shopStaff);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void end() {
            if (shopStaffList == null) {
                OkDialog okDialog = new OkDialog(mActivity);
                okDialog.setTitle("Error")
                        .setContent(mActivity.getResources().getString(R.string.network_timeout))
                        .setButton("OK", null)
                        .show();
                // 前回の店舗を選べないように空にする
                mSpinner.setAdapter(null);
            }

            if (shopStaffList != null) {
                List<String> shopNames = new ArrayList<>();
                for (ShopStaff shopStaff : shopStaffList) {
                    shopNames.add(shopStaff.getShop_name());
                }

                ShopSpinnerAdapter shopSpinnerAdapter = new ShopSpinnerAdapter(mActivity, shopNames);
                mSpinner.setAdapter(shopSpinnerAdapter);

                // Finds the index of the member's shop by id: with shop ids 3, 7 and 9 and
                // registeredShop 7, currentShop becomes 1. If no id matches, currentShop keeps its
                // previous value.
                for (int i=0; i<shopStaffList.size(); i++) {
                    if (shopStaffList.get(i).getId() == registeredShop) {
                        currentShop = i;
                        break;
                    }
                }

                // A remembered shop overrides the member's shop: with oldPosition 2, currentShop
                // becomes 2 whatever registeredShop is.
                if (oldPosition != -1) {
                    mSpinner.setSelection(oldPosition);
                    currentShop = oldPosition;
                }

                // The selection handled by the spinner's listener runs changeShop with
                // currentShop, which fills the staff list.
                mSpinner.setSelection(currentShop);
            }

            // The progress dialog closes last, after the spinner and the list have been updated.
            dismissProgressDialog();
        }
    };

    private void performLoadStaff() {
        (new DataHelper(mActivity, loadStaffCallBack)).execute();
    }
}
