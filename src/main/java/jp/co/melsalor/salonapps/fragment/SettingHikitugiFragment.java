/*
 * Moves an account to this device: the user types a member number and a transfer passcode, and the
 * button posts both with app_id and the device's ANDROID_ID. The server's error_code picks the
 * outcome. "200" shows a success dialog whose OK starts MainActivity and finishes the host
 * activity, and "302" and any other code each show their own error text. A missing code is
 * reported as a network timeout.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.activity.MainActivity;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.view.OkDialog;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingHikitugiFragment extends BaseFragment {
	private Activity mActivity;
	private View hikitugibutton;
	private EditText userCodeView,transferCodeView;
	private String inputuserCode,inputtransferCode,errorcode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_setting_hikitugi,
				container, false);
		hikitugibutton = view.findViewById(R.id.hikitugiButton);
		userCodeView = view.findViewById(R.id.inputuser);
		transferCodeView = view.findViewById(R.id.inputCode);
		hikitugibutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Crashlytics.log("SettingHikitugiFragment : hikitugibutton");
				// Both inputs are read into fields at click time so doWork sends exactly what was
				// typed then; empty inputs are sent unchecked.
				inputuserCode = userCodeView.getText().toString();
				inputtransferCode = transferCodeView.getText().toString();
				performSendData();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		((FunctionActivity) getActivity()).resetBarPosition();
	}

	private void performSendData() {
		new DataHelper(mActivity, sendDataCallBack).execute();
	}

	private CallBack sendDataCallBack = new CallBack() {
		
		private String memberNo;

		@Override
		public void start() {
			showProgressDialog();
		}

		@Override
		public void doWork() {
			errorcode = null; // 前回の結果を残さない (応答がなければ通信エラー)
			String deviceId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
			String requestUrl = "https://salon-service.example/index.php/services/device/setTransferDeviceNew"; // 接続先
			FormBody.Builder formBodyBuilder = new FormBody.Builder();
			formBodyBuilder.add("method", "post");
			formBodyBuilder.add("format", "json");
			formBodyBuilder.add("app_id", "" + mActivity.getResources().getString(R.string.app_id));
			formBodyBuilder.add("device_id", deviceId);
			// The server matches this pair against the passcode and member number shown on the old
			// device's change-mobile screen.
			formBodyBuilder.add("transfer_code", inputtransferCode);
			formBodyBuilder.add("member_no", inputuserCode);
			Log.d("request", "SET_TRANSFER_DEVICE : " + formBodyBuilder.toString());
			String response = HttpHelper.getData(requestUrl, formBodyBuilder);
			Log.d("response", "SET_TRANSFER_DEVICE : " + response);
			if (response == null) {
				return;
			}
			try {
				JSONObject jo = new JSONObject(response);
				// If error_code is absent, getString throws and errorcode stays null from the
				// reset above, so end reports a timeout.
				errorcode = jo.getString("error_code");
				if (errorcode == null){
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void end() {
			   if (errorcode == null){
				new OkDialog(mActivity).setTitle("Error").setContent(mActivity.getResources().getString(R.string.network_timeout)).setButton("OK", null).show();
			}else{
				if (errorcode.equals("200")){
					 // The dialog cannot be dismissed without OK, so the user always passes
					 // through the restart into MainActivity.
					 OkDialog dialog = new OkDialog(mActivity).setTitleVisibility(false).setContent(getResources().getString(R.string.hikitugi_ok)).setButton("OK", new OkDialog.OnClickListener() {
						
						@Override
						public void onClick() {
							Intent intent = new Intent(mActivity, MainActivity.class);
						    startActivity(intent);
						    // Finishing the host removes it from the back stack, so Back does not
						    // return to the transfer screen.
						    mActivity.finish();
						}
					});
					 dialog.setCancelable(false);
					 dialog.show();
				}else if(errorcode.equals("302")){
					// "302" gets its own message resource, separate from the generic failure text
					// below.
					OkDialog dialog = new OkDialog(mActivity).setTitleVisibility(false).setContent(getResources().getString(R.string.hikitugi_error302)).setButton("OK", null);
					dialog.setCancelable(false);
					dialog.show();
				}else{
					 OkDialog dialog = new OkDialog(mActivity).setTitleVisibility(false).setContent(getResources().getString(R.string.hikitugi_error)).setButton("OK", null);
					 dialog.setCancelable(false);
					 dialog.show();
				}
			}
			// The progress dialog is dismissed after the result dialog is shown, in every branch.
			dismissProgressDialog();
		}
	};
}
