/*
 * Screen for moving a membership to this device: the user enters a transfer code and a member
 * number. Tapping the button with both fields filled runs sendDataCallBack through DataHelper. Its
 * start shows the progress dialog, and doWork posts the codes with the device's ANDROID_ID and
 * parses error_code and member_no. Then end saves the new member number in the shared preferences
 * and shows a success or error dialog.
 */
package jp.co.melsalor.salonapps.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.view.OkDialog;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeMobileActivity extends BaseActivity {
    private EditText mEditinput;
    private EditText mEdituser;
    private String inputTransferCode;
    private String inputUserCode;
    private Activity mActivity;
    private TextView toolbarTitle;

    private ImageView hikitugibutton;
    private EditText transferCodeView;
    private EditText userCodeView;
    private String inputtransferCode;
    private String inputuserCode;
    private String errorcode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_change_mobile);

        toolbarTitle = findViewById(R.id.toolbar_title);
        getIntent().getStringExtra("title");

        if (toolbarTitle != null) {

            toolbarTitle.setText("機種変更時の引継ぎ設定");
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.back_arrow);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });

        // Both fields must be non-empty for the button to send; otherwise a tap does nothing and
        // shows no message.
        mEditinput = findViewById(R.id.inputCode);
        mEdituser = findViewById(R.id.inputuser);

        findViewById(R.id.hikitugiButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crashlytics.log("ChangeMobileActivity : hikitugiButton");
                inputTransferCode = mEditinput.getText().toString();
                inputUserCode = mEdituser.getText().toString();

                if (!inputTransferCode.isEmpty() && !inputUserCode.isEmpty()) {

                    performSendData();
                }


            }
        });
    }

    /**
     * doWork writes errorCode and memberNo and end reads them, so end depends on doWork having
     * finished. A null errorCode, left when there is no response or it isn't JSON, sends end to
     * the error dialog.
     */
    private CallBack sendDataCallBack = new CallBack() {

        private String errorCode;
        private String memberNo;

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            // The server identifies the device by its ANDROID_ID together with the app id from
            // resources.
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            FormBody.Builder requestBody = new FormBody.Builder();
            requestBody.add("method", "post");
            requestBody.add("format", "json");
            requestBody.add("app_id", getResources().getString(R.string.app_id));
            requestBody.add("device_id", deviceId);
            requestBody.add("transfer_code", inputTransferCode);
            requestBody.add("member_no", inputUserCode);

            Log.d("request", "SET_TRANSFER_DEVICE" + " : " + requestBody.toString());
            final String result = HttpHelper.getData("https://salon.example/index.php/services/device/setTransferDeviceNew", requestBody);
            Log.d("response", "SET_TRANSFER_DEVICE" + " : " + result);

            // No response leaves errorCode unset, and end treats that as failure.
            if (result == null) {
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(result);
                errorCode = jsonObject.getString("error_code");
                if (errorCode == null) {
                    return;
                }
                // Only error code "200" is read for a data object; its member_no becomes the
                // number saved in end.
                if (errorCode.equals("200")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    memberNo = data.getString("member_no");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void end() {

            Crashlytics.log("ChangeMobileActivity : errorCode(" + errorCode + ")");
            if ("200".equals(errorCode)) {

                // Stored as the day of the year, 1 to 366; for example, on February 1 it is 32.
                int device_id = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                // Writes to the application-wide preferences, the same ones every BaseActivity
                // gets from getSharedPreferences.
                SharedPreferences.Editor editor = ChangeMobileActivity.this.getSharedPreferences(ChangeMobileActivity.this).edit();
                editor.putInt("device_id",device_id);
                editor.putString("member_no", memberNo);
                editor.putBoolean("isFirstRun", false);
                editor.apply();


                OkDialog okDialog =
                        new OkDialog(ChangeMobileActivity.this)
                                .setTitleVisibility(false)
                                .setContent(getResources().getString(R.string.hikitugi_ok))
                                .setButton("OK", new OkDialog.OnClickListener() {
                                    @Override
                                    public void onClick() {

                                        // OK opens MainActivity and finishes this screen, so back
                                        // from MainActivity does not return here.
                                        Intent mainIntent = new Intent(ChangeMobileActivity.this, MainActivity.class);
                                        startActivity(mainIntent);

                                        //finish activity
                                        finish();

                                    }
                                });

                // The dialog can't be dismissed without OK, so the user must tap it to move on to
                // MainActivity.
                okDialog.setCancelable(false);
                okDialog.show();

            } else {
                OkDialog okDialog =
                        new OkDialog(ChangeMobileActivity.this)
                                .setTitleVisibility(false)
                                .setContent(getResources().getString(R.string.hikitugi_error))
                                .setButton("OK", null);

                okDialog.setCancelable(false);
                okDialog.show();
            }

            // The progress dialog shown in start is closed after either result dialog is shown.
            dismissProgressDialog();
        }
    };

    private void performSendData() {
        DataHelper dataHelper = new DataHelper(this, sendDataCallBack);
        dataHelper.execute();
    }
}
