/*
 * Shows the splash screen while it checks this device against the server and picks the next
 * screen. onCreate starts a question-display check through DataHelper and arms a 60-second
 * timeout. The check's end() either registers the device with a second request or goes straight to
 * changeActivityWithDelay. The fields timeOutFlag, device_exists_flg, question_display_check and
 * startTime are shared by the timer, both callbacks and the navigation step, so once the timeout
 * fires, both end() methods do nothing. changeActivityWithDelay saves the messaging token, chooses
 * InitialActivity or MainActivity, cancels the timeout and keeps the splash up for about two
 * seconds before opening the next screen.
 */
package jp.co.melsalor.salonapps.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.view.OkDialog;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    /**
     * Fires after 60000 ms unless changeActivityWithDelay cancels it first; when it fires it marks
     * the timeout and shows the exit dialog.
     */
    private Timer loadTimer60;
    private Timer delayTimer; // 次の画面を開くまでの待ち
    private boolean timeOutFlag; // 通信タイムアウトのフラグ
    private SharedPreferences mPreferences;
    private Handler mHandler = new Handler();
    private Intent mIntent;
    private long startTime;
    /**
     * Both flags start at 2, which matches neither 0 nor 1. If the check request returns null or
     * its error_code is not "200", they stay at 2, so the device is treated as registered and
     * MainActivity is opened.
     */
    private int device_exists_flg = 2;
    private int question_display_check = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Crash reporting is set up first so that the ANDROID_ID key and user identifier are
        // attached to the logs written later in this screen.
        Fabric.with(this, new Crashlytics());
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Crashlytics.setString("ANDROID_ID", android_id);
        Crashlytics.setUserIdentifier(android_id);

        mPreferences = getSharedPreferences(this);

        // With no connection the request is never sent and the timer is never armed; the dialog's
        // OK button is then the only way on.
        if (isNetworkConnected()) {

            Crashlytics.log("SplashActivity : isNetworkConnected(OK)");

            performSendDataWelcom();

            loadTimer60 = new Timer();
            // The TimerTask runs on the Timer's own thread, so its work is posted to mHandler.
            // mHandler was created on the main thread with the activity, so the flag and dialog
            // are touched only there.
            loadTimer60.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            // Set before the dialog so that an end() callback arriving later
                            // returns without navigating.
                            timeOutFlag = true;
                            networkError(getResources().getString(R.string.network_error));

                            Log.d("loadTimer60", "loadTimer60");
                        }
                    });
                }
            }, 60000);

        } else {
            networkError(getResources().getString(R.string.network_error));
        }

    }

    /**
     * Asks the server whether this device is known and whether the question screen should be
     * shown. doWork only stores the two flags, and end() decides the next step from them.
     */
    private CallBack sendDataCallBackWelcom = new CallBack() {
        @Override
        public void doWork() {

            String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            FormBody.Builder formBody = new FormBody.Builder();
            formBody.add("method", "post");
            formBody.add("format", "json");
            formBody.add("app_id", getResources().getString(R.string.app_id)+"");
            formBody.add("device_id", android_id);

            String url = "https://api.example/index.php/services/device/question_display_check";

            Log.d("request", "QUESTION_DISPLAY_CHECK : " + formBody.toString());
            String response = HttpHelper.getData(url, formBody);
            Log.d("response", "QUESTION_DISPLAY_CHECK : " + response);


            // A null response leaves both flags at their default of 2.
            if (response == null) {
                return;
            }

            try {
                JSONObject jsonObj = new JSONObject(response);
                Boolean status = jsonObj.getString("error_code").equals("200");

                if (status) {
                    // If reading question_display_flg throws after this line, the catch below
                    // leaves device_exists_flg updated and question_display_check at its default.
                    device_exists_flg = jsonObj.getInt("device_exists_flg");
                    question_display_check = jsonObj.getInt("question_display_flg");

                    Crashlytics.log("SplashActivity device: "+ device_exists_flg);
                    Crashlytics.log("SplashActivity question: "+ question_display_check);

                    Crashlytics.setInt("device_exists_flg", device_exists_flg);
                    Crashlytics.setInt("question_display_check", question_display_check);

                    Log.d("device_exists_flg", "" + device_exists_flg);
                    Log.d("question_display_check", "" + question_display_check);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void start() {
        }

        @Override
        public void end() {

            // タイムアウトならそのあと何も処理しない
            if(timeOutFlag) {
                return;
            }

            // Only 0 means the server does not know the device. Any other value, including the
            // default 2 after a failed request, skips registration. startTime is taken here so
            // that the time spent registering counts toward the two-second splash.
            if(device_exists_flg == 0) {

                startTime = System.currentTimeMillis();
                performSendData();

            }else{
                changeActivityWithDelay(2000);
            }

        }
    };

    /**
     * Registers the device with the server and, on success, saves the returned member_no together
     * with the current day of the year in the activity's preferences.
     */
    private CallBack sendDataCallBack = new CallBack() {
        @Override
        public void doWork() {

            String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);


            FormBody.Builder formBody = new FormBody.Builder();

            formBody.add("method", "post");
            formBody.add("format", "json");
            formBody.add("device_id", android_id);
            formBody.add("type", "0");
            formBody.add("app_id", getResources().getString(R.string.app_id)+"");


            String url = "https://api.example/index.php/services/device/setDevice";

            Log.d("request", "SET_DEVICE_ID : " + formBody.toString());
            String response = HttpHelper.getData(url, formBody);
            Log.d("response", "SET_DEVICE_ID : " + response);

            if (response == null) {
                return;
            }

            try {
                JSONObject jsonObj = new JSONObject(response);
                // An error_code other than "200" saves nothing, but end() still moves on to the
                // next screen.
                Boolean status = jsonObj.getString("error_code").equals("200");

                if (status) {
                    JSONObject data = jsonObj.getJSONObject("data");
                    String member_no = data.getString("member_no");

                    Calendar cal = Calendar.getInstance();
                    // DAY_OF_YEAR runs from 1 to 366, and that number, not the ANDROID_ID, is what
                    // gets stored under the key device_id.
                    int day_of_year = cal.get(Calendar.DAY_OF_YEAR);

                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putInt("device_id", day_of_year);
                    editor.putString("member_no", member_no);
                    editor.apply();

                    Crashlytics.setString("MEMBER_NO", member_no);
                    Log.d("SET DEVICE ID", "================================== deviceId = " + android_id);
                    Log.d("SET DEVICE ID", "================================== Date set deviceId = " + day_of_year);
                    Log.d("GET MEMBER NO", "================================== memberNo = " + member_no);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void start() {
        }

        @Override
        public void end() {

            // タイムアウトならそのあと何も処理しない
            if(timeOutFlag) {
                return;
            }

            // 登録の時間を含めて最低2秒表示する
            int delayTime = 2000 - (int) (System.currentTimeMillis() - startTime);
            // For example, a registration that took 500 ms gives 2000 - 500 = 1500 ms of extra
            // wait. One that took 2500 ms gives -500, which opens the next screen at once.
            changeActivityWithDelay(delayTime);
        }
    };


    /**
     * Error Dialog表示
     */
    private void networkError(String message) {
        Crashlytics.log("SplashActivity : networkError");

        // エラーメッセージ(タイトル非表示)
        Resources res  = getResources();
        OkDialog dialog = new OkDialog(this)
                .setTitleVisibility(false)
                .setTitle(res.getString(R.string.error_title))
                .setContent(message)
                .setButton("OK", new OkDialog.OnClickListener() {
                    @Override
                    public void onClick() {
                        System.exit(0);
                    }
                });
        // The dialog cannot be dismissed with back or an outside tap, so OK, which ends the whole
        // process with System.exit(0), is the only way out.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Save the FCM token and start the next Activity
     */
    private void changeActivityWithDelay(int delayTime) {

        // The token request completes asynchronously and the navigation below does not wait for
        // it; if it fails, nothing is stored. Each saved token resets finish_send_id to false in
        // the preferences file named pref_misepuri.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        String token = task.getResult();
                        SharedPreferences mPreferences = getSharedPreferences("pref_misepuri", Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = mPreferences.edit();
                        editor.putBoolean("finish_send_id", false);
                        editor.putString("registration_id", token);
                        editor.apply();
                    }
                });

        // Only a value of exactly 1 opens InitialActivity; 0 and the default 2 both open
        // MainActivity.
        if( question_display_check == 1 ) {
            Log.d("question_display_check", "InitialActivity");
            mIntent = new Intent(this, InitialActivity.class);
        }else{
            Log.d("question_display_check", "MainActivity");
            mIntent = new Intent(this, MainActivity.class);
        }

        // Cancelling here stops the 60-second dialog from appearing once navigation has begun, and
        // nulling the field makes onDestroy skip it.
        loadTimer60.cancel();
        loadTimer60 = null;

        // A zero or negative delay comes from a registration that already took two seconds or
        // more.
        if(delayTime <= 0) {
            startActivity(mIntent);
            finish();

        } else {

            // As with the timeout, the Timer thread posts back to the main thread before starting
            // the activity; onDestroy cancels this timer if the screen is left first.
            delayTimer = new Timer();
            delayTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(mIntent);
                            finish();
                        }
                    });
                }
            }, delayTime);
        }
    }

    @Override
    protected void onDestroy() {
        // 画面を離れたらタイマーを止める (破棄した画面にダイアログや次の画面を出さない)
        if (loadTimer60 != null) {
            loadTimer60.cancel();
        }
        if (delayTimer != null) {
            delayTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each perform method creates a fresh DataHelper per request, paired with its own callback.
     */
    private void performSendData() {
        DataHelper dataHelper = new DataHelper(this, sendDataCallBack);
        dataHelper.execute();
    }

    private void performSendDataWelcom() {
        DataHelper dataHelper = new DataHelper(this, sendDataCallBackWelcom);
        dataHelper.execute();
    }

}
