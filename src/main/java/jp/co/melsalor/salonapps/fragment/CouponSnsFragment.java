/*
 * Lists coupons that can be shared on one social network and opens a share flow when one is
 * tapped. The network type comes from the arguments and selects the header image, the dialog
 * title, the share text field and the target app. Each onResume resets the host FunctionActivity's
 * bar and reloads the list through DataHelper with loadMenuCallBack. Its doWork posts to the
 * share-coupon endpoint and stores the parsed coupons in couponList, which end binds to the list
 * view. A confirmed share launches Twitter or LINE with the type as request code, and
 * onActivityResult answers those codes by adding a thank-you fragment.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.adapter.ListCouponSnsAdapter;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.model.Coupon;
import jp.co.melsalor.salonapps.view.ExpandableHeightListView;
import jp.co.melsalor.salonapps.view.OkDialog;
import jp.co.melsalor.salonapps.view.ShareDialog;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponSnsFragment extends BaseFragment {

    private Activity mActivity;
    private int type;
    private ExpandableHeightListView mListView;
    /**
     * Written by doWork only when the server answers 200 and never cleared, so a later failed
     * reload keeps the earlier list; end and the item clicks read it.
     */
    private List<Coupon> couponList;
    private ShareDialog mDialog;

    /**
     * These values double as request codes for startActivityForResult, which is how
     * onActivityResult recognises the return from Twitter or LINE.
     */
    public static final int TYPE_FACEBOOK = 1;
    public static final int TYPE_TWITTER = 2;
    public static final int TYPE_LINE = 3;

    public static CouponSnsFragment newInstance(int type) {
        CouponSnsFragment mCouponSnsFragment = new CouponSnsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        mCouponSnsFragment.setArguments(bundle);
        return mCouponSnsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_coupon_share, container, false);

        mListView = view.findViewById(R.id.listView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Crashlytics.log("CouponSnsFragment : ListView(" + type + ")");
                // The coupon is looked up before the Facebook check, so a Facebook entry is logged
                // and fetched but opens no dialog.
                final Coupon coupon = couponList.get(position);
                if (type == TYPE_FACEBOOK) {
                    return;
                }

                // A type other than Twitter or LINE leaves the name empty in the dialog title and
                // falls back to the Twitter share text below.
                String network_name = "";
                if (type == TYPE_TWITTER) {
                    network_name = "Twitter";
                } else if (type == TYPE_LINE) {
                    network_name = "LINE";
                }

                mDialog = new ShareDialog(mActivity, R.layout.share_dialog);
                mDialog.setTitle(getString(R.string.coupon_sns_dialog_title,  network_name));

                if (type == TYPE_TWITTER) {
                    mDialog.setShareText(coupon.getShare_content());
                } else if (type == TYPE_LINE) {
                    mDialog.setShareText(coupon.getShare_content_line());
                } else {
                    mDialog.setShareText(coupon.getShare_content());
                }

                mDialog.setPositiveButton(null, new ShareDialog.OnClickListener() {
                    @Override
                    public void onClick() {
                        // The text is read from the dialog at confirm time rather than taken from
                        // the coupon again.
                        String content = mDialog.getShareText();

                        if (type == TYPE_TWITTER) {
                            try {
                                // Throws NameNotFoundException when the app is not installed
                                mActivity.getPackageManager().getApplicationInfo("com.twitter.android", PackageManager.GET_META_DATA);

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // Uri.encode percent-escapes the text so spaces and reserved
                                // characters survive in the query; for example, a b&c becomes
                                // a%20b%26c.
                                intent.setData(Uri.parse("twitter://post?message=" + Uri.encode(content)));
                                startActivityForResult(intent, type);

                            } catch (PackageManager.NameNotFoundException ne) {
                                new OkDialog(mActivity)
                                        .setTitle(getString(R.string.coupon_sns_dialog_title_fail))
                                        .setContent(getString(R.string.coupon_sns_dialog_fail_message, "Twitter"))
                                        .setButton("OK", null)
                                        .show();
                            }
                        } else if (type == TYPE_LINE) {
                            try {
                                // Same installed-app check as for Twitter: a missing LINE package
                                // lands in the catch and shows the failure dialog instead of
                                // launching.
                                mActivity.getPackageManager().getApplicationInfo("jp.naver.line.android", PackageManager.GET_META_DATA);

                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                // LINE takes the encoded text as a path segment rather than as a
                                // query parameter.
                                intent.setData(Uri.parse("line://msg/text/" + Uri.encode(content)));
                                startActivityForResult(intent, type);
                            } catch (PackageManager.NameNotFoundException ne) {
                                new OkDialog(mActivity)
                                        .setTitle(getString(R.string.coupon_sns_dialog_title_fail))
                                        .setContent(getString(R.string.coupon_sns_dialog_fail_message, "LINE"))
                                        .setButton("OK", null)
                                        .show();
                            }
                        }
                    }
                });
                mDialog.setCancelable(false);
                mDialog.show();
            }
        });

        // type is read after the click listener is attached, which works because the listener
        // reads the field only when an item is clicked.
        type = getArguments().getInt("type");
        if (type == TYPE_FACEBOOK) {
            ((ImageView) view.findViewById(R.id.snsImage)).setImageResource(R.drawable.share_facebook);
        } else if (type == TYPE_TWITTER) {
            ((ImageView) view.findViewById(R.id.snsImage)).setImageResource(R.drawable.share_twitter);
        } else if (type == TYPE_LINE) {
            ((ImageView) view.findViewById(R.id.snsImage)).setImageResource(R.drawable.share_line);
        }

        return view;
    }

    @Override
    public void onResume() {
        // Runs on every return to this fragment, including coming back from Twitter or LINE, so
        // the list is fetched again each time; the cast requires a FunctionActivity host.
        super.onResume();
        ((FunctionActivity) mActivity).resetBarPosition();
        performLoadMenu();
    }

    private void performLoadMenu() {
        new DataHelper(mActivity, loadMenuCallBack).execute();
    }

    private CallBack loadMenuCallBack = new CallBack() {
        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            // The device's ANDROID_ID is sent as device_id, together with the app_id resource, in
            // the form body.
            String android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

            FormBody.Builder formBody = new FormBody.Builder();
            formBody.add("method", "post");
            formBody.add("format", "json");
            formBody.add("app_id", mActivity.getResources().getString(R.string.app_id) + "");
            formBody.add("device_id", android_id);

            Log.d("request", "GET_LIST_SHARE_COUPON : " + formBody.toString());
            String responseBody = HttpHelper.getData("https://api.example/index.php/services/coupon/getListShareCoupon", formBody);
            Log.d("response", "GET_LIST_SHARE_COUPON : " + responseBody);

            // A null response, a non-200 error_code or a JSON failure all return without touching
            // couponList, so end judges the outcome only by whether a list exists.
            if (responseBody == null) {
                return;
            }
            try {
                JSONObject object = new JSONObject(responseBody);
                String errorCode = object.getString("error_code");
                if (errorCode == null) {
                    return;
                } else if (errorCode.equals("200")) {
                    Gson gson = new Gson();
                    JSONArray array = object.getJSONArray("data");
                    // The TypeToken carries the full ArrayList of Coupon type to Gson, which a
                    // plain class literal cannot do because of generic type erasure.
                    couponList = gson.fromJson(array.toString(), new TypeToken<ArrayList<Coupon>>(){}.getType());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void end() {
            // A missing list is always reported as a network timeout, even when the server
            // answered with an error code.
            if (couponList == null) {
                new OkDialog(mActivity)
                        .setTitle("Error")
                        .setContent(mActivity.getResources().getString(R.string.network_timeout))
                        .setButton("OK",null)
                        .show();
            }
            ListCouponSnsAdapter mListCouponSnsAdapter = new ListCouponSnsAdapter(mActivity, couponList);
            mListView.setAdapter(mListCouponSnsAdapter);
            dismissProgressDialog();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so the thank-you fragment is added whenever Twitter or LINE
        // returns, whether or not anything was posted.
        if (requestCode == TYPE_LINE || requestCode == TYPE_TWITTER) {
            ((FunctionActivity)mActivity).addFragment(new CouponSnsThankFragment());
        }
    }
}
