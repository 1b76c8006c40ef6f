/*
 * Shows a stamp card and lets the user add stamps, either through a nearby registered BLE beacon
 * or by typing a code. Each resume loads the card from the server through loadDataCallBack, which
 * fills the views, the beacon list and the coupon id, and starts a BLE scan that onPause stops. A
 * row tap either waits up to five seconds for a matching scan result or goes straight on when the
 * beacon service is not connected; both routes reach BluetoothExecAsyncTask, which chooses the
 * beacon path or the code path and ends in performAddStamp. AddStampCallback sends the stamp,
 * shows a dialog for the result and reloads the card, while isLocked ignores taps until a load or
 * dialog finishes.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.application.MisepuriApplication;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.common.NetworkCheck;
import jp.co.melsalor.salonapps.controller.StampViewController;
import jp.co.melsalor.salonapps.model.BeaconInfo;
import jp.co.melsalor.salonapps.model.Stamp;
import jp.co.melsalor.salonapps.view.EditTextDialog;
import jp.co.melsalor.salonapps.view.OkDialog;
import jp.co.melsalor.salonapps.view.YesNoDialog;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StampFragment extends BaseFragment {

    /**
     * Builds the stamp rows and reports taps through its OnItemClickListener.
     */
    private StampViewController mStampViewController;
    private TextView mCondition;
    private TextView mStampLimit;
    /**
     * Shown when a load gave a status; stampDisable is shown instead when the network is off or no
     * status came back.
     */
    private View stampEnable;
    private View stampDisable;
    private Activity mActivity;
    private Handler mHandler = new Handler();
    /**
     * Read from "stamp_num" on each load; a beacon stamp is only allowed while mCorrectedNum stays
     * below it.
     */
    private int mStampNum;
    /**
     * Sent as "coupon_id" when adding a stamp.
     */
    private int couponId;
    /**
     * Sent as "coupon_code": either the text typed in the code dialog or the fixed "beacon_stamp"
     * on the beacon path.
     */
    private String stampCode;
    /**
     * Only the value 1 lets the expiry row show.
     */
    private int isDueDate;
    private View limitBase;
    /**
     * Beacons registered for this card, replaced on each successful load from "stamp_devices"; a
     * scanned beacon must match one of them on uuid, major and minor.
     */
    private ArrayList<BeaconInfo> listBeacons = new ArrayList<BeaconInfo>();

    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback legacyScanCallback;

    /**
     * Values from the last row tap; mSelectedNum is the stamp count sent as "amount".
     */
    private int mCorrectedNum;
    private int mSelectedNum;

    /**
     * The newest timeout thread; an older thread compares itself against this field and gives up
     * if it has been replaced.
     */
    private IntervalTask intervalTask;
    /**
     * True from a tap until the first matching scan result or the timeout consumes it, so a beacon
     * seen outside that window never adds a stamp.
     */
    private boolean isTouched = false;

    /**
     * Starts true, so taps are ignored until the first load ends; it is cleared again by each
     * cancel, error dialog, failed network check or finished reload.
     */
    private boolean isLocked = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();

        // API 21 and above use the ScanCallback API and API 18 to 20 the legacy LeScanCallback;
        // below 18 both stay null, and the same version checks skip the scan calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final android.bluetooth.le.ScanResult result) {
                    // Each advertisement is parsed, and only those that isMisepuriBeacon accepts
                    // go further.
                    final BeaconInfo data = new BeaconInfo(result.getScanRecord().getBytes());
                    if (data.isMisepuriBeacon()) {
                        Log.d("data", data.getUuid());
                        // isTouched is read and cleared on the UI thread, the same thread that
                        // sets it in onItemClick.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //ボタンを押した直後のスキャンのみ行う
                                if (isTouched) {
                                    isTouched = false;
                                    // Only uuid, major and minor are copied into a fresh
                                    // BeaconInfo for the matching and the request.
                                    BeaconInfo beaconInfo = new BeaconInfo();
                                    beaconInfo.setUuid(data.getUuid());
                                    beaconInfo.setMajor(data.getMajor());
                                    beaconInfo.setMinor(data.getMinor());
                                    BluetoothExecAsyncTask(beaconInfo);

                                }
                            }
                        });
                    }
                }

                @Override
                public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            legacyScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // Same handling as the ScanCallback branch, for the legacy scan record bytes.
                    final BeaconInfo data = new BeaconInfo(scanRecord);
                    if (data.isMisepuriBeacon()) {
                        Log.d("data", data.getUuid());
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //ボタンを押した直後のスキャンのみ行う
                                if (isTouched) {
                                    isTouched = false;
                                    BeaconInfo beaconInfo = new BeaconInfo();
                                    beaconInfo.setUuid(data.getUuid());
                                    beaconInfo.setMajor(data.getMajor());
                                    beaconInfo.setMinor(data.getMinor());
                                    BluetoothExecAsyncTask(beaconInfo);

                                }
                            }
                        });
                    }
                }
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stamp, container, false);
        stampEnable = view.findViewById(R.id.stampEnable);
        stampDisable = view.findViewById(R.id.stampDisable);
        LinearLayout stampContents = view.findViewById(R.id.stampContents);
        mCondition = view.findViewById(R.id.stampCondition);
        mStampLimit = view.findViewById(R.id.stampLimit);
        limitBase = view.findViewById(R.id.limitBase);

        mStampViewController = new StampViewController(mActivity, stampContents);
        mStampViewController.setOnItemClickListener(new StampViewController.OnItemClickListener() {
            @Override
            public void onItemClick(int correctedNum, int row, int selectedNum) {
                // A tap during a pending load, request or open dialog is dropped.
                if (isLocked)
                    return;
                mCorrectedNum = correctedNum;
                mSelectedNum = selectedNum;

                MisepuriApplication app = (MisepuriApplication) getActivity().getApplication();

                // Every path below either closes this progress dialog or hands it to a later step
                // that does.
                showProgressDialog();

                // With the beacon service connected, the tap waits for a scan result; otherwise it
                // goes straight to the code dialog, because a null beacon never counts as nearby.
                if (app.isBeaconSurviceConnected) {
                    //スタンプ押下イベントを通知
                    isTouched = true;
                    isLocked = true;
                    // A new task replaces the previous one, which then does nothing when it wakes.
                    intervalTask = new IntervalTask();
                    intervalTask.start();
                } else {
                    BluetoothExecAsyncTask(null);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The card is reloaded on each resume, so a stamp added elsewhere shows up; the host
        // activity has to be a FunctionActivity for the cast.
        if (isAdded()) {
            ((FunctionActivity) mActivity).resetBarPosition();
            performLoadData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the scan with the same callback that doWork started it with.
        MisepuriApplication app = (MisepuriApplication) getActivity().getApplication();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            app.stopScanBLE(scanCallback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            app.stopLegacyScanBLE(legacyScanCallback);
        }
    }

    //各列の押下後の処理
    private void performAddStamp(BeaconInfo beaconInfo) {
        // Offline, the lock and progress dialog are released here, since no callback will run to
        // release them.
        if (!NetworkCheck.isNetworkConnected(mActivity, true)) {
            dismissProgressDialog();
            isLocked = false;
            return;
        }

        // Passing a null beaconInfo sends empty uuid, major and minor, which marks a code entry.
        DataHelper addStampData = new DataHelper(getActivity(), new AddStampCallback(beaconInfo));
        addStampData.execute();
    }

    private void performLoadData() {
        DataHelper loadData = new DataHelper(getActivity(), loadDataCallBack);
        loadData.execute();
    }

    private CallBack loadDataCallBack = new CallBack() {
        // These fields keep the result of the last load and are read by end.
        private List<Stamp> stampList;
        private String condition;
        private String limit;
        private String status;
        private boolean isStamped;

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            // A load that ends without a "200" answer must not leave the previous load's status.
            status = null;
            String android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("method", "post");
            builder.add("format", "json");
            builder.add("device_id", android_id);
            builder.add("app_id", getResources().getString(R.string.app_id));
            Log.d("request", "GET_STAMP_DETAIL : " + builder.toString());
            String response = HttpHelper.getData("https://api.example/index.php/services/coupon/getDetailCouponStamp", builder);
            Log.d("response", "GET_STAMP_DETAIL : " + response);
            if (response == null) return;
            JSONObject objectResponse;
            try {
                objectResponse = new JSONObject(response);
                String errorCode = objectResponse.getString("error_code");
                if (errorCode == null) return;
                if (errorCode.equals("200")) {
                    Gson gson = new Gson();
                    JSONObject data = objectResponse.getJSONObject("data");
                    mStampNum = data.getInt("stamp_num");
                    condition = data.getString("stamp_condition");
                    limit = data.getString("limit_date");
                    isDueDate = data.getInt("is_due_date");
                    // An empty limit is left as it is, and end then hides the expiry row.
                    if (limit != null && !limit.isEmpty()) {
                        // Keeps only the part before the last space, if there is one, and switches
                        // '-' to '/', e.g. "YYYY-MM-DD hh:mm:ss" becomes "YYYY/MM/DD".
                        if (limit.lastIndexOf(" ") >= 0) {
                            limit = limit.substring(0, limit.lastIndexOf(" "));
                        }
                        limit = limit.replace("-", "/");
                    }
                    // Stored for the add-stamp request.
                    couponId = data.getInt("id");
                    status = data.getString("status");
                    // The rows come from "stamp_date_set".
                    stampList = gson.fromJson(data.getJSONArray("stamp_date_set").toString(), new TypeToken<ArrayList<Stamp>>() {
                    }.getType());

                    //BLEデバイスリスト
                    JSONArray stamp_devices = data.getJSONArray("stamp_devices");
                    listBeacons = gson.fromJson(stamp_devices.toString(), new TypeToken<ArrayList<BeaconInfo>>() {
                    }.getType());

                    // The card counts as stamped when the first row has a date_set that is not
                    // empty and not the text "null".
                    if (stampList != null && stampList.size() > 0) {
                        String dataSet = stampList.get(0).getDate_set();
                        if (dataSet != null && !dataSet.isEmpty() && !dataSet.equals("null")) {
                            isStamped = true;
                        }
                    }
                    //BLE on
                    MisepuriApplication app = (MisepuriApplication) getActivity().getApplication();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        app.startScanBLE(scanCallback);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        app.startLegacyScanBLE(legacyScanCallback);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void end() {
            // The network is checked again at the end: offline, the disabled view is shown and the
            // lock stays set until a later load.
            if (!NetworkCheck.isNetworkConnected(mActivity, true)) {
                stampEnable.setVisibility(View.GONE);
                stampDisable.setVisibility(View.VISIBLE);
                dismissProgressDialog();
                return;
            }
            // A non-null status means doWork parsed a "200" answer in this run.
            if (status != null) {
                stampEnable.setVisibility(View.VISIBLE);
                stampDisable.setVisibility(View.GONE);

                if (stampList != null) {
                    mStampViewController.updateView(stampList, mStampNum);
                }

                mCondition.setText(condition);
                if (isDueDate == 1) {
                    // When the limit is shown but isStamped is false, limitBase keeps whatever
                    // visibility it already had.
                    if (limit == null || limit.isEmpty() || limit.equals("null")) {
                        limitBase.setVisibility(View.GONE);
                    } else {
                        mStampLimit.setText("現在の有効期限:" + limit);
                        if (isStamped) {
                            limitBase.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    limitBase.setVisibility(View.GONE);
                }
            } else {
                stampEnable.setVisibility(View.GONE);
                stampDisable.setVisibility(View.VISIBLE);
            }
            // Only the end of a load unlocks taps after the screen opens.
            isLocked = false;
            dismissProgressDialog();
        }
    };

    /**
     * Sends one add-stamp request for the values set by the last tap, and uses the error code to
     * pick the follow-up dialog.
     */
    private class AddStampCallback implements CallBack {
        private BeaconInfo info;
        private String errorCode;
        /**
         * Stays 0 unless the answer is "200", so the coupon dialog appears only when coupons were
         * granted.
         */
        private int couponNum;

        public AddStampCallback(BeaconInfo info) {
            this.info = info;
        }

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            //デバイスID を取得
            String android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("method", "post");
            builder.add("format", "json");
            builder.add("device_id", android_id);
            builder.add("app_id", getResources().getString(R.string.app_id));
            builder.add("coupon_id", "" + couponId);
            builder.add("amount", String.valueOf(mSelectedNum));
            builder.add("coupon_code", stampCode);
            // The null case is the code path; the server tells it apart by the empty beacon
            // fields.
            if (info == null) {
                builder.add("uuid", "");
                builder.add("major", "");
                builder.add("minor", "");
            } else {
                builder.add("uuid", info.getUuid());
                builder.add("major", info.getMajor());
                builder.add("minor", info.getMinor());
            }

            Log.d("request", "ADD_STAMP : " + builder.toString());

            String response = HttpHelper.getData("https://api.example/index.php/services/coupon/setStamp", builder);

            Log.d("response", "ADD_STAMP : " + response);
            // With no response, errorCode stays null and end falls through to a reload.
            if (response == null) return;

            JSONObject objectResponse;
            try {
                objectResponse = new JSONObject(response);
                errorCode = objectResponse.getString("error_code");
                if (errorCode == null) return;
                if (errorCode.equals("200")) {
                    JSONObject data = objectResponse.getJSONObject("data");
                    couponNum = data.getInt("coupon_count");
                }
            } catch (JSONException ignore) {
                ignore.printStackTrace();
            }
        }

        @Override
        public void end() {
            //クーポン取得ダイアログを表示
            if (couponNum > 0) {

                // Shown in addition to the reload below, e.g. error "200" with coupon_count 2 both
                // offers the coupon tab and refreshes the card.
                final YesNoDialog yesNoDialog = new YesNoDialog(mActivity)
                        .setTitleVisibility(false)
                        .setContent(getString(R.string.get_coupon, couponNum))
                        .setPositiveButton("確認する", new YesNoDialog.OnClickListener() {
                            @Override
                            public void onClick() {
                                ((FunctionActivity) mActivity).performTabClick("3");
                            }
                        }).setNegativeButton("キャンセル", new YesNoDialog.OnClickListener() {
                            @Override
                            public void onClick() {
                                isLocked = false;
                            }
                        });
                yesNoDialog.setCancelable(false);
                yesNoDialog.show();
            }

            // Codes 201, 202 and 204 mean a wrong code and 205 a wrong day; each keeps the lock
            // until the user presses OK.
            if ("201".equals(errorCode) || "202".equals(errorCode) || "204".equals(errorCode)) {
                //コード誤りのエラーダイアログを表示
                OkDialog dialog = new OkDialog(mActivity)
                        .setTitleVisibility(false)
                        .setContent(getString(R.string.stamp_input_wrong_code))
                        .setButton("OK", new OkDialog.OnClickListener() {
                            @Override
                            public void onClick() {
                                isLocked = false;
                            }
                        });
                dialog.setCancelable(false);
                dialog.show();
            } else if ("205".equals(errorCode)) {
                OkDialog dialog = new OkDialog(mActivity)
                        .setTitleVisibility(false)
                        .setContent(getString(R.string.stamp_input_wrong_day))
                        .setButton("OK", new OkDialog.OnClickListener() {
                            @Override
                            public void onClick() {
                                isLocked = false;
                            }
                        });
                dialog.setCancelable(false);
                dialog.show();
            } else {
                // Every other outcome, including "200" and a failed request, reloads the card, and
                // the reload's end clears isLocked.
                performLoadData();
            }
            dismissProgressDialog();
        }
    }

    //BluetoothによるAsyncTask実行処理
    private void BluetoothExecAsyncTask(final BeaconInfo beaconInfo) {
        //該当するBluetoothが含まれていなければ認証に行き
        //含まれていたら内部処理に行く
        boolean isBleNearby;
        // A null beaconInfo comes from the timeout, from an unconnected beacon service or from the
        // code dialog's route, and always leads to code entry.
        if (beaconInfo != null) {
            isBleNearby = false;
            // The loop does not stop at the first hit, but extra matches leave the same true.
            for (int i = 0; i < listBeacons.size(); i++) {
                if (listBeacons.get(i).getUuid().compareTo(beaconInfo.getUuid()) == 0
                        && listBeacons.get(i).getMajor().compareTo(beaconInfo.getMajor()) == 0
                        && listBeacons.get(i).getMinor().compareTo(beaconInfo.getMinor()) == 0) {
                    isBleNearby = true;
                }
            }
        } else {
            isBleNearby = false;
        }

        // The code dialog is used when no registered beacon matched or mCorrectedNum has reached
        // mStampNum, e.g. with mStampNum 10 and mCorrectedNum 10 even a matching beacon asks for a
        // code.
        if (!isBleNearby || mCorrectedNum >= mStampNum) {
            // Offline, the dialog is not opened, and the lock and progress dialog are released
            // here.
            if (!NetworkCheck.isNetworkConnected(mActivity, true)) {
                dismissProgressDialog();
                isLocked = false;
                return;
            }

            //認証ダイアログ表示
            Crashlytics.log("StampFragment : stamp_CertificationDialog");
            EditTextDialog dialog = new EditTextDialog(mActivity)
                    .setTitle(getString(R.string.stamp_dialog_title))
                    .setContent(getString(R.string.stamp_dialog_content_stamp_no_limit, mSelectedNum))
                    .setInputType(InputType.TYPE_CLASS_NUMBER)
                    .setPositiveButton("認証",
                            new EditTextDialog.OnClickListener() {
                                @Override
                                public void onClick(Object on, String text) {
                                    // The typed text is the code, and the request carries no
                                    // beacon.
                                    stampCode = text;
                                    performAddStamp(null);
                                }
                            }).setNegativeButton("キャンセル",
                            new EditTextDialog.OnClickListener() {
                                @Override
                                public void onClick(Object on, String text) {
                                    isLocked = false;
                                }
                            });
            dialog.setCancelable(false);
            dialog.show();
            // The progress dialog closes while the code dialog waits for input;
            // AddStampCallback.start shows it again.
            dismissProgressDialog();
        } else {
            // One stamp is added at once, and more than one asks for confirmation first, e.g.
            // mSelectedNum 3 shows a dialog for 3 stamps.
            if (mSelectedNum == 1) {
                stampCode = "beacon_stamp";
                // Posting queues the request on the handler's looper instead of running it inside
                // the current call.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        performAddStamp(beaconInfo);
                    }
                });
            } else {
                Crashlytics.log("StampFragment : beacon_stamp_YesNoDialog");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        YesNoDialog dialog = new YesNoDialog(mActivity)
                                .setTitleVisibility(false)
                                .setContent("スタンプを" + mSelectedNum + "個押します\nよろしいですか?")
                                .setNegativeButton("キャンセル", new YesNoDialog.OnClickListener() {
                                    @Override
                                    public void onClick() {
                                        isLocked = false;
                                    }
                                })
                                .setPositiveButton("OK", new YesNoDialog.OnClickListener() {
                                    @Override
                                    public void onClick() {
                                        stampCode = "beacon_stamp";
                                        performAddStamp(beaconInfo);
                                    }
                                });
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                });

            }
            dismissProgressDialog();
        }
    }

    /**
     * Timeout for a beacon tap: after five seconds with no matching scan result, it falls back to
     * the code dialog.
     */
    private class IntervalTask extends Thread {
        /**
         * Holds this thread, because inside the Runnable below this would mean the Runnable.
         */
        private IntervalTask task = this;

        @Override
        public void run() {
            try {
                // An interrupt only cuts the wait short, and the check below still runs.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // mActivity, not getActivity(): the screen may have been left within the 5 seconds.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the newest IntervalTask may act: a tap replaces intervalTask, so a
                    // thread left over from an earlier tap finds a different instance here and
                    // does nothing. Nor does it once the fragment has left its activity.
                    if (isAdded() && intervalTask.equals(task)) {
                        // isTouched still true means no matching beacon was seen in the five
                        // seconds, so the null call opens the code dialog.
                        if (isTouched) {
                            isTouched = false;
                            BluetoothExecAsyncTask(null);
                        }
                    }
                }
            });

        }
    }
}
