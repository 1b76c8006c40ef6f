/*
 * Shows the coupon tab: a server request fills a list of coupons and a list of beacons, and end()
 * of loadCouponCallBack builds a ViewPager page and an indicator dot for each coupon. useCoupon
 * stores the chosen coupon's id, limit and type, then BluetoothExecAsyncTask waits for a detected
 * beacon. If that beacon matches a listed one, the coupon is used with the code "beacon_stamp";
 * otherwise the user types a numeric code in a dialog. performUseCoupon sends the use request
 * through useCouponCallBack, and a successful use rebuilds the pager through reload.
 * oldIndicatorPosition holds the selected page index, which is also the view id of its dot. The
 * attach flag and lock block the use paths until onAttach has run once.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.MainActivity;
import jp.co.melsalor.salonapps.adapter.CouponPagerAdapter;
import jp.co.melsalor.salonapps.application.MisepuriApplication;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.common.NetworkCheck;
import jp.co.melsalor.salonapps.model.BeaconInfo;
import jp.co.melsalor.salonapps.model.Coupon;
import jp.co.melsalor.salonapps.view.EditTextDialog;
import jp.co.melsalor.salonapps.view.OkDialog;
import jp.co.melsalor.salonapps.view.YesNoDialog;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * TabCouponFragment
 * クーポンタブのFragment
 *
 */
public class TabCouponFragment extends BaseFragment {
    /**
     * Bound to the looper of the thread that creates the fragment; doInBackground posts the beacon
     * confirmation step through it, so that dialog work leaves the worker thread.
     */
    private Handler mHandler = new Handler();
    /** 　アタッチ同期用オブジェクト */
    private final Object attachingActivityLock = new Object();
    /** アタッチチェック用ロック変数 */
    private boolean syncVariable = false;

    /**
     * Captured in onCreate; dialogs, resources and every MainActivity cast go through this
     * reference rather than getActivity().
     */
    private Activity mActivity;
    /**
     * Saved in onCreateView so end() of loadCouponCallBack can inflate the indicator dots later.
     */
    private LayoutInflater mInflater;
    private NestedScrollView mNestedScrollView;

    private ViewPager mViewPager;
    private CouponPagerAdapter mAdapter;
    private LinearLayout indicatorLinear;
    /**
     * Index of the selected page, and also the view id of its dot, because end() gives dot i the
     * id i; -1 means no page is selected yet.
     */
    private int oldIndicatorPosition;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Replaced on each successful load with the stamp_devices of the first coupon; the async task
     * compares a detected beacon against every entry.
     */
    private ArrayList<BeaconInfo> listBeacons = new ArrayList<>();

    /**
     * 実行済み判定
     */
    private boolean isBluetoothExecuted         = false;
    /** 実行中判定同期オブジェクト */
    private Object  mBluetoothExecSync          = new Object();

    /**
     * couponBase and noCoupon are opposite panels; end() shows exactly one of them depending on
     * whether the loaded list has entries.
     */
    private View couponBase;
    private View noCoupon;

    /**
     * Copied from the coupon in useCoupon and sent later in the setUseCoupon request;
     * couponLimitNum also chooses the dialog wording.
     */
    private int couponId;
    private int couponLimitNum;
    private int couponType;

    /**
     * Holds "beacon_stamp" when a listed beacon was matched, otherwise the digits the user typed
     * in the code dialog.
     */
    private String couponCode;
    /**
     * Read by getBeaconInfo into a BeaconInfo, and overwritten with the matched beacon's values in
     * doInBackground.
     */
    private String mUuid = "";
    private String mMajor = "";
    private String mMinor = "";

    /**
     * Null until the first successful parse, and set back to null when the list JSON fails to
     * parse.
     */
    private List<Coupon> couponList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept here so later callbacks still have an Activity if getActivity() returns null.
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_coupon, container, false);

        // NestedScrollView
        mNestedScrollView = view.findViewById(R.id.couponNestedScrollView);

        // Facebookボタン
        view.findViewById(R.id.facebookButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the three buttons logs its name to Crashlytics, then hands MainActivity
                // a fixed string code through changeActivity.
                Crashlytics.log("TabCouponFragment : facebookButton");
                ((MainActivity) mActivity).changeActivity("20");
            }
        });

        // Twitterボタン
        view.findViewById(R.id.twitterButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crashlytics.log("TabCouponFragment : twitterButton");
                ((MainActivity) mActivity).changeActivity("21");
            }
        });

        // LINEボタン
        view.findViewById(R.id.lineButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crashlytics.log("TabCouponFragment : lineButton");
                ((MainActivity) mActivity).changeActivity("22");
            }
        });

        // ViewPager
        mViewPager = view.findViewById(R.id.couponViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fires repeatedly during any swipe, so the outer scroll view goes back to the top
                // and the bar is reset while the pages move.
                scrollUp();
            }

            @Override
            public void onPageSelected(int position) {
                // The adapter is null after onPause or reload, and page events that arrive then
                // are ignored.
                if (mAdapter == null) {
                    return;
                }

                // Un-highlights the previous dot and calls closeDetail on the previous page's
                // fragment; with -1 there is no previous page to reset.
                if (oldIndicatorPosition != -1) {
                    ImageView oldIndicator =
                            indicatorLinear.findViewById(oldIndicatorPosition);
                    oldIndicator.setImageResource(R.drawable.indicator);

                    mAdapter.findFragmentByPosition(mViewPager, oldIndicatorPosition).closeDetail();
                }

                // Dot ids equal page indexes. For example, swiping from page 0 to page 1 greys dot
                // 0, highlights dot 1 and stores 1.
                ImageView currentIndicator = indicatorLinear.findViewById(position);
                currentIndicator.setImageResource(R.drawable.indicator_current);
                oldIndicatorPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Nothing
            }
        });

        // ViewPagerのインディケータ
        indicatorLinear = view.findViewById(R.id.indicator);

        // クーポン有り
        couponBase = view.findViewById(R.id.couponBase);

        // クーポン無し
        noCoupon = view.findViewById(R.id.noCoupon);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A load runs only when MainActivity reports content type "3"; dots are cleared and the
        // position is reset so the list opens on the first page.
        if ("3".equals(((MainActivity)mActivity).getCurrentContentType())) {
            indicatorLinear.removeAllViews();

            ((MainActivity)mActivity).resetBarPosition();

            oldIndicatorPosition = -1;
            performLoadCoupon();
        }
    }

    /**
     * アタッチ完了を待機中の処理へ通知
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // syncVariable is only ever set to true, here, so after the first attach every wait loop
        // on this lock returns at once.
        synchronized (attachingActivityLock) {
            syncVariable = true;
            attachingActivityLock.notifyAll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // ViewPagerをクリア
        if (mViewPager != null) {
            // Detaching the adapter together with the child back stack and dots leaves no old
            // pages behind; onResume rebuilds everything.
            mViewPager.setAdapter(null);
        }

        // BackStackをクリア
        FragmentManager fragmentManager = getChildFragmentManager();
        // popBackStack only queues a pop, so the count stays the same during the loop and one pop
        // is queued per entry.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }

        if (mAdapter != null) {
            mAdapter = null;
        }

        if (indicatorLinear != null) {
            indicatorLinear.removeAllViews();
        }

        // Resetting here means a later resume starts at page 0 and not at the page left behind.
        oldIndicatorPosition = -1;
    }

    /**
     * スクロールアップ
     */
    public void scrollUp() {
        if (mNestedScrollView != null) {
            // Called from onPageScrolled as well as from outside; the null check covers calls made
            // before onCreateView.
            mNestedScrollView.fullScroll(View.FOCUS_UP);
            ((MainActivity)mActivity).resetBarPosition();
        }
    }

    /**
     * スクロールダウン
     */
    public void scrollDown() {
        if (mNestedScrollView != null) {
            mNestedScrollView.fullScroll(View.FOCUS_DOWN);
            ((MainActivity)mActivity).resetBarPosition();
        }
    }

    /**
     * 前のクーポンフラグメントへ移動
     */
    public void moveToPrevious() {
        // Works from the stored selected index; at page 0 (or -1) the index is negative and the
        // pager does not move.
        int index = oldIndicatorPosition - 1;
        if (index >= 0) {
            mViewPager.setCurrentItem(index, true);
        }
    }

    /**
     * 次のクーポンフラグメントへ移動
     */
    public void moveToNext() {
        int index = oldIndicatorPosition + 1;
        // With 3 coupons and page 2 selected, the index is 3, which is not below 3, so the pager
        // stays put.
        if (index < couponList.size()) {
            mViewPager.setCurrentItem(index, true);
        }
    }

    /**
     * クーポン使用処理
     *
     * @param coupon クーポン
     */
    public void useCoupon(Coupon coupon) {
        // Stored in fields because the async task and useCouponCallBack read them later, after
        // this method has returned.
        couponId = coupon.getId();
        couponLimitNum = coupon.getLimit_num();
        couponType = coupon.getCoupon_type();

        new BluetoothExecAsyncTask().execute();
    }

    /**
     * 再読み込み
     */
    private void reload() {
        // ViewPagerをクリア
        if (mViewPager != null) {
            mViewPager.setAdapter(null);
        }

        // BackStackをクリア
        FragmentManager fragmentManager = getChildFragmentManager();
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }

        if (mAdapter != null) {
            mAdapter = null;
        }

        if (indicatorLinear != null) {
            indicatorLinear.removeAllViews();
        }

        // Unlike onPause, oldIndicatorPosition is kept, so end() reopens the same page if it still
        // exists; a single-use success sets it to -1 beforehand.
        performLoadCoupon();
    }

    /**
     * クーポンの一覧読み込み
     */
    private void performLoadCoupon() {
        // DataHelper drives loadCouponCallBack through start, doWork and end: progress dialog, the
        // two requests, then the view rebuild.
        DataHelper dataHelper = new DataHelper(mActivity, loadCouponCallBack);
        dataHelper.execute();
    }

    /**
     * クーポン使用
     */
    private void performUseCoupon() {
        // With no connection the method returns silently and no use request is sent.
        if (!NetworkCheck.isNetworkConnected(mActivity, true)) {
            return;
        }

        DataHelper dataHelper = new DataHelper(getActivity(), useCouponCallBack);
        dataHelper.execute();
    }

    /**
     * Bluetooth実行済みであればBeacon情報を返す
     *
     * @return BeaconInfo
     */
    private BeaconInfo getBeaconInfo() {
        // The flag is read and cleared under one lock, so each detection is handed out once; a
        // second call returns null until the flag is set again.
        synchronized (mBluetoothExecSync) {
            if (isBluetoothExecuted) {
                BeaconInfo beaconInfo = new BeaconInfo();
                beaconInfo.setUuid(mUuid);
                beaconInfo.setMajor(mMajor);
                beaconInfo.setMinor(mMinor);
                isBluetoothExecuted = false;
                return beaconInfo;
            } else {
                return null;
            }
        }
    }

    /**
     *
     * BluetoothExecAsyncTask
     * Beaconの検出結果を待ち、クーポン使用の確認を行う
     *
     */
    private class BluetoothExecAsyncTask extends AsyncTask<Integer, Void, Integer> {
        private BeaconInfo beacon = null;

        @Override
        protected void onPreExecute() {
            // The progress dialog stays up through the wait and is dismissed in onPostExecute.
            showProgressDialog();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // 少し待つ
            long currentTime = System.currentTimeMillis();
            long waitTime = 500;
            // Loops on the clock for about 500 ms before polling for a beacon.
            while (System.currentTimeMillis() - currentTime <= waitTime) {
            }

            beacon = null;
            // 待機中にデタッチされるとgetActivity()はnullになるため、onCreateで保持したActivityを使う
            if (((MisepuriApplication) mActivity.getApplication()).isBeaconSurviceConnected) {
                // Only when the application reports the beacon service connected: up to four polls
                // 500 ms apart, about 2 s more, stopping at the first result.
                for (int i = 0; i < 4; i++) {
                    try {
                        Thread.sleep(500);
                        // Serviceの実行が終わっているかチェック
                        if ((beacon = TabCouponFragment.this.getBeaconInfo()) != null) {
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
            }

            if (beacon != null) {
                // 検出したBeaconがお店のBeaconに含まれるかチェック
                boolean find = false;
                for (int i = 0; i < listBeacons.size(); i++) {
                    // A match needs uuid, major and minor all equal as strings; any one matching
                    // entry in listBeacons sets find.
                    if (listBeacons.get(i).getUuid().compareTo(beacon.getUuid()) == 0
                        && listBeacons.get(i).getMajor().compareTo(beacon.getMajor()) == 0
                        && listBeacons.get(i).getMinor().compareTo(beacon.getMinor()) == 0) {
                        find = true;
                    }
                }

                // On a match the beacon values are stored and the next step is posted to mHandler;
                // returning 1 tells onPostExecute that this path is already handled.
                if (find) {
                    mUuid = beacon.getUuid();
                    mMajor = beacon.getMajor();
                    mMinor = beacon.getMinor();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A limit of 0 uses the coupon without asking; a limit of 1 uses
                            // message_1; a larger limit fills message_2 with the count, e.g. 3.
                            if (couponLimitNum == 0) {
                                // 使用回数が0の場合はダイアログを出さずに使用する
                                couponCode = "beacon_stamp";
                                performUseCoupon();
                            } else {
                                // Beaconが見つかった場合はクーポンを使用しますか？メッセージ出す
                                String message;
                                if (couponLimitNum == 1) {
                                    message = getString(R.string.tab_coupon_use_message_1);
                                } else {
                                    message = getString(R.string.tab_coupon_use_message_2, couponLimitNum);
                                }

                                new YesNoDialog(mActivity)
                                        .setTitleVisibility(false)
                                        .setContent(message)
                                        .setNegativeButton("キャンセル", null)
                                        .setPositiveButton("OK", new YesNoDialog.OnClickListener() {
                                            @Override
                                            public void onClick() {
                                                couponCode = "beacon_stamp";
                                                performUseCoupon();
                                            }
                                        })
                                        .show();
                            }
                        }
                    });

                    return 1;
                }
            }

            // Reached when no beacon was found, the service was not connected, or no listed beacon
            // matched; onPostExecute then offers the code dialog.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // 待機中にデタッチされた場合は、表示先が無いので何もしない
            if (!isAdded()) {
                // If the fragment was detached while waiting, it returns here before the progress
                // dialog is dismissed.
                return;
            }
            dismissProgressDialog();

            // ネットワークのチェック
            if (!NetworkCheck.isNetworkConnected(mActivity, true)) {
                return;
            }

            // 見つかった場合は、すでにダイアログが出ているのでここでは何もせず終了
            if (result == 1) {
                return;
            }

            // アタッチ完了まで待機
            synchronized (attachingActivityLock) {
                while (!syncVariable) {
                    try {
                        attachingActivityLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // クーポン情報に基づき、コード入力ダイアログを表示する
            String message;
            // Limit 0 uses message_3 here; the beacon path has no wording for limit 0. Limits of 1
            // and more match that path's wording.
            if (couponLimitNum == 0) {
                message = getString(R.string.tab_coupon_use_message_3);
            } else if (couponLimitNum == 1) {
                message = getString(R.string.tab_coupon_use_message_1);
            } else {
                message = getString(R.string.tab_coupon_use_message_2, couponLimitNum);
            }

            EditTextDialog editTextDialog = new EditTextDialog(mActivity);
            // Accepts only number input; the submit button stores the text as couponCode and, once
            // attached, calls performUseCoupon.
            editTextDialog.setTitle(getString(R.string.tab_coupon_use_dialog_title))
                    .setInputType(InputType.TYPE_CLASS_NUMBER)
                    .setContent(message)
                    .setPositiveButton("認証",
                            new EditTextDialog.OnClickListener() {
                                @Override
                                public void onClick(Object view, String text) {
                                    // 入力されたコードの取得
                                    couponCode = text;

                                    // アタッチ完了まで待機
                                    synchronized (attachingActivityLock) {
                                        while (!syncVariable) {
                                            try {
                                                attachingActivityLock.wait();
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    performUseCoupon();
                                }
                            })
                    .setNegativeButton("キャンセル", null)
                    .show();
        }
    }

    /**
     * クーポンの一覧読み込みCallBack
     */
    private CallBack loadCouponCallBack = new CallBack() {
        // Set by getNotification and passed to MainActivity in end(); as a callback field it keeps
        // the previous value when the notification request fails.
        private boolean isExistCoupon;

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            // デバイスIDの取得
            String deviceId = Settings.Secure.getString(
                    mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            // リクエスト設定
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("method", "post");
            formBuilder.add("format", "json");
            formBuilder.add("app_id", "" + mActivity.getResources().getString(R.string.app_id));
            formBuilder.add("version", "" + mActivity.getResources().getString(R.string.api_version));
            formBuilder.add("device_id", deviceId);

            String requestUrl = "https://coupon-api.example/index.php/services/coupon/getListCoupon";
            Log.d("request", "GET_LIST_COUPON : " + formBuilder.toString());
            // A null response returns before getNotification, leaving couponList and listBeacons
            // from the previous load.
            String json = HttpHelper.getData(requestUrl, formBuilder);
            Log.d("response", "GET_LIST_COUPON : " + json);
            if (json == null) {
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(json);
                String errorCode = jsonObject.getString("error_code");
                if (errorCode == null) {
                    return;
                } else if (errorCode.equals("200")) {
                    // クーポンリスト取得
                    Gson gson = new Gson();
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    TabCouponFragment.this.couponList = gson.fromJson(
                            jsonArray.toString(), new TypeToken<ArrayList<Coupon>>(){}.getType());

                    // Beaconリスト取得
                    JSONObject firstCoupon = jsonArray.getJSONObject(0);
                    JSONArray stampDevices = firstCoupon.getJSONArray("stamp_devices");
                    listBeacons = gson.fromJson(
                            stampDevices.toString(), new TypeToken<ArrayList<BeaconInfo>>(){}.getType());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                TabCouponFragment.this.couponList = null;
            }

            // Runs after any parse outcome, but not when the list response was null.
            getNotification();
        }

        @Override
        public void end() {
            // インディケータの余白
            int intervalXs = mActivity.getResources().getDimensionPixelSize(R.dimen.interval_xs);

            // ネットワークのチェック
            if (!NetworkCheck.isNetworkConnected(mActivity, true)) {
                dismissProgressDialog();
                return;
            }

            // インディケータを一度削除
            indicatorLinear.removeAllViews();

            // クーポンがある場合は、表示をクーポンに変更
            if (TabCouponFragment.this.couponList != null && !TabCouponFragment.this.couponList.isEmpty()) {
                couponBase.setVisibility(View.VISIBLE);
                noCoupon.setVisibility(View.GONE);

                // One dot per coupon, with id i equal to its page index; zero width with equal
                // weights gives every dot the same share of the row.
                for (int i = 0; i < TabCouponFragment.this.couponList.size(); i++) {
                    // inflate
                    ImageView imageView = (ImageView) mInflater.inflate(R.layout.item_photo_slide_indicator, null);
                    // ID設定
                    imageView.setId(i);
                    // レイアウト設定
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(intervalXs, 0, intervalXs, 0);
                    params.weight = (float) 0.03;
                    indicatorLinear.addView(imageView, params);
                }

                // Pages are built on the child fragment manager, whose back stack onPause and
                // reload clear.
                mAdapter = new CouponPagerAdapter(getChildFragmentManager());
                mAdapter.initItem(TabCouponFragment.this.couponList);

                mViewPager.setAdapter(mAdapter);
                // Restores the previous page if it still exists, otherwise page 0; for example, a
                // stored 4 with only 3 coupons goes to page 0.
                if (oldIndicatorPosition != -1 && TabCouponFragment.this.couponList.size() > oldIndicatorPosition) {
                    mViewPager.setCurrentItem(oldIndicatorPosition);
                } else {
                    oldIndicatorPosition = 0;
                    mViewPager.setCurrentItem(oldIndicatorPosition);
                }
                ImageView oldIndicator = indicatorLinear.findViewById(oldIndicatorPosition);
                // Highlights the selected dot directly, without relying on onPageSelected.
                oldIndicator.setImageResource(R.drawable.indicator_current);

                ((MainActivity) mActivity).setCouponNotification(isExistCoupon);
            } else {
                couponBase.setVisibility(View.GONE);
                noCoupon.setVisibility(View.VISIBLE);
            }

            // プッシュ通知でクーポンが送られてきたかチェック
            if (getMisepuriApplication().isEnableMassage()) {
                Map<String, String> data = getMisepuriApplication().getRemoteMessage().getData();
                String value = data.get("id");
                int id = -1;
                try {
                    id = Integer.parseInt(value);
                } catch (Exception e) {
                }
                if (TabCouponFragment.this.couponList != null) {
                    for (int i = 0; i < TabCouponFragment.this.couponList.size(); i++) {
                        if (TabCouponFragment.this.couponList.get(i).getId() == id) {
                            mViewPager.setCurrentItem(i);
                            break;
                        }
                    }
                }
                getMisepuriApplication().setEnableMessage(false);
                getMisepuriApplication().setRemoteMessage(null);
            }

            // Closes the dialog opened in start() on both the coupon and no-coupon branches.
            dismissProgressDialog();
        }

        /**
         * お知らせ情報からクーポン有無を取得
         */
        private void getNotification() {
            // デバイスIDの取得
            String deviceId = Settings.Secure.getString(
                    mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            // リクエスト設定
            String requestUrl;
            // The notification request puts app_id and device_id in the URL query and sends an
            // empty form body.
            requestUrl = "https://coupon-api.example/index.php/services/default/notification" + "?";
            requestUrl += "app_id=" + mActivity.getResources().getString(R.string.app_id) + "&";
            requestUrl += "device_id=" + deviceId;
            Log.d("request", "NOTIFICATION : " + requestUrl);
            String json = HttpHelper.getData(requestUrl, new FormBody.Builder());
            Log.d("response", "NOTIFICATION : " + json);
            if (json == null) {
                return;
            }

            // レスポンス解析
            try {
                JSONObject jsonObject = new JSONObject(json);
                String errorCode = jsonObject.getString("error_code");
                if (errorCode == null) {
                    return;
                } else if (errorCode.equals("200")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    int couponCount = data.getInt("coupon_count");
                    // For example, coupon_count 2 sets true and 0 sets false.
                    isExistCoupon = couponCount > 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * クーポン使用RequestCallBack
     */
    private CallBack useCouponCallBack = new CallBack() {
        // Result of the latest use request; end() treats only "200" as success, so null means
        // failure.
        private String errorCode;

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            // 前回の使用結果を消す (応答なし・解析失敗は失敗として表示する)
            errorCode = null;

            // アタッチ完了まで待機
            synchronized (attachingActivityLock) {
                while (!syncVariable) {
                    try {
                        attachingActivityLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // デバイスIDの取得
            String deviceId = Settings.Secure.getString(
                    mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            // リクエスト設定
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("method", "post");
            formBuilder.add("format", "json");
            formBuilder.add("device_id", deviceId);
            // Reads app_id through the fragment's own resources, unlike the other requests, which
            // use mActivity.
            formBuilder.add("app_id", TabCouponFragment.this.getResources().getString(R.string.app_id));
            formBuilder.add("coupon_id", "" + couponId);
            formBuilder.add("coupon_code", couponCode);
            formBuilder.add("coupon_type", "" + couponType);

            // 通信
            String requestUrl = "https://coupon-api.example/index.php/services/coupon/setUseCoupon";
            Log.d("request", "SET_USE_COUPON : " + formBuilder.toString());
            String json = HttpHelper.getData(requestUrl, formBuilder);
            Log.d("response", "SET_USE_COUPON : " + json);
            // A null response leaves errorCode null, and end() then shows the false_code message.
            if (json == null) {
                return;
            }

            // レスポンス解析
            try {
                JSONObject jsonObject = new JSONObject(json);
                errorCode = jsonObject.getString("error_code");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void end() {
            // プログレスダイアログ非表示
            dismissProgressDialog();

            // After a successful use of a single-use coupon the position is reset to -1, so the
            // reload after OK opens page 0 and not the spot that coupon held.
            if ("200".equals(errorCode)) {
                // 使用回数が1回の場合は表示位置をリセット
                if (couponLimitNum == 1) {
                    oldIndicatorPosition = -1;
                }

                new OkDialog(mActivity).setTitleVisibility(false)
                        .setContent(getString(R.string.tab_coupon_used_message_1))
                        .setButton("OK", new OkDialog.OnClickListener() {
                            @Override
                            public void onClick() {
                                reload();
                            }
                        }).show();
            } else {
                // Any code other than "200", as well as a null or unparsable response, shows the
                // false_code message without reloading.
                new OkDialog(mActivity).setTitleVisibility(false)
                        .setContent(getString(R.string.false_code))
                        .setButton("OK", null).show();
            }
        }
    };
}
