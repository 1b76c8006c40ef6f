/*
 * Shows this device's transfer passcode and member number, fetched from the server on every
 * resume, and lets the user copy both to the clipboard or have the passcode mailed to an address
 * they enter. loadDataCallBack posts app_id and the device's ANDROID_ID and stores the first data
 * entry's transfer_code and member_no in fields; its end step copies them into the two TextViews.
 * The mail button accepts the address only if isEmail passes, then stores it in mailaddress and
 * starts sendDataCallBack. That callback's doWork fills errorcode and message, and its end turns
 * them into a dialog.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.view.EditTextDialog;
import jp.co.melsalor.salonapps.view.OkDialog;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingChangeMobileFragment extends BaseFragment {
	private Activity mActivity;
	private EditText inputCodeView;
	private TextView nowCodeView,Menber_noView;
	private String transferCode, mmember_no, inputTransferCode, errorcode,mailaddress,message;
	private ClipboardManager myClipboard;
	private View mailbutton,copybutton;
	private ClipData myClip;
	private static final String emailPattern = "^[a-zA-Z0-9\\._\\-\\+]+@[a-zA-Z0-9_\\-]+\\.[a-zA-Z\\.]+[a-zA-Z]$";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the whole fragment life; every request reads the content resolver and resources
		// through it, and every dialog is built on it.
		mActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_setting_change_mobile,
				container, false);
		nowCodeView = view.findViewById(R.id.nowCode);
		Menber_noView = view.findViewById(R.id.MenberNO);
		myClipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		copybutton = view.findViewById(R.id.copy);
		copybutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Crashlytics.log("SettingChangeMobileFragment : copybutton");
				// Built from what the views currently display, not from the fields, so it copies
				// the result of the last load that reached end.
				String copy = "アプリユーザーID: "+Menber_noView.getText().toString()+"\n引継ぎ用パスコード: "+nowCodeView.getText().toString();
				myClip = ClipData.newPlainText("text", copy);
				myClipboard.setPrimaryClip(myClip);
				if (myClip != null) {
					new OkDialog(mActivity).setTitleVisibility(false).setContent("クリップボードにコピーしました").setButton("OK", null).show();
				} else {
					new OkDialog(mActivity).setTitleVisibility(false).setContent("クリップボードにコピー出来ませんでした。").setButton("OK", null).show();
				}
			}
		});
		mailbutton = view.findViewById(R.id.mail);
		mailbutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Crashlytics.log("SettingChangeMobileFragment : mailbutton");
				// The dialog only collects the address; nothing is sent until the positive
				// button's listener accepts it.
				new EditTextDialog(getContext())
						.setContent("メールアドレスを入力してください")
						.setInputType(
								InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)
						.setNegativeButton("キャンセル", null)
						.setPositiveButton("送信",
								new EditTextDialog.OnClickListener() {
									@Override
									public void onClick(Object item, String inputText) {
										if (isEmail(inputText)) {
											mailaddress = inputText;
											performSendData();
										}else{
											// A rejected address is cleared and no request is
											// made; the user must open the dialog again.
											mailaddress = null;
											new OkDialog(mActivity).setTitleVisibility(false).setContent("メールアドレスを正しく入力してください").setButton("OK", null).show();
										}
									}
								}).show();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		((FunctionActivity) getActivity()).resetBarPosition();
		// Reloading here keeps the shown passcode current after returning to this screen.
		performLoadData();
	}

	private void performLoadData() {
		new DataHelper(mActivity, loadDataCallBack).execute();
	}
	/**
	 * Posts the same form as sendDataCallBack and returns synchronously. The result is "200" on
	 * success and the top-level message for any other code. It is null when there is no response
	 * or the JSON lacks either key, because getString throws and the catch leaves decodeResponse
	 * unset.
	 */
	private String sendmail(String mailadress) {
		String decodeResponse = null;
		String deviceId = Settings.Secure.getString(mActivity.getContentResolver(),	Settings.Secure.ANDROID_ID);
		String requestUrl = "https://salon-service.example/index.php/services/device/sendMailTransferCode"; // 接続先
		FormBody.Builder formBodyBuilder = new FormBody.Builder();
		formBodyBuilder.add("method", "post");
		formBodyBuilder.add("format", "json");
		formBodyBuilder.add("app_id", "" + mActivity.getResources().getString(R.string.app_id));
		formBodyBuilder.add("device_id", deviceId);
		// String concatenation turns a null address into the literal text "null" rather than
		// failing.
		formBodyBuilder.add("e_mail", "" + mailadress);
		Log.d("request", "SEND_MAIL_TRANSFER_CODE : " + formBodyBuilder.toString());
		String response = HttpHelper.getData(requestUrl, formBodyBuilder);
		Log.d("response", "SEND_MAIL_TRANSFER_CODE : " + response);
		if (response == null) {
			return decodeResponse;
		}
		try {
			JSONObject jo = new JSONObject(response);
			String error_code = jo.getString("error_code");
			String message = jo.getString("message");
			if (error_code.equals("200")) {
				decodeResponse = error_code;
			} else {
				decodeResponse = message;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return decodeResponse;
	}

	private void performSendData() {
		new DataHelper(mActivity, sendDataCallBack).execute();
	}
	/**
	 * matches() must consume the whole string, so trailing spaces fail. email must not be null,
	 * because Pattern.matcher rejects null.
	 */
	public static boolean isEmail(String email) {
        Pattern pattern = Pattern.compile(emailPattern);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }
	private CallBack loadDataCallBack = new CallBack() {
		@Override
		public void start() {
			showProgressDialog();
		}

		@Override
		public void doWork() {
			String deviceId = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
			String requestUrl = "https://salon-service.example/index.php/services/device/getDeviceTranferCode"; // 接続先
			FormBody.Builder formBodyBuilder = new FormBody.Builder();
			formBodyBuilder.add("method", "post");
			formBodyBuilder.add("format", "json");
			formBodyBuilder.add("app_id", "" + mActivity.getResources().getString(R.string.app_id));
			formBodyBuilder.add("device_id", deviceId);
			Log.d("request", "GET_DEVICE_TRANSFER_CODE : " + formBodyBuilder.toString());
			String response = HttpHelper.getData(requestUrl, formBodyBuilder);
			// the response carries the transfer passcode, so only its presence is logged
			Log.d("response", "GET_DEVICE_TRANSFER_CODE : " + (response == null ? "null" : "received"));
			// With no response the fields keep their previous values, so end shows the last
			// successful load again.
			if (response == null) {
				return;
			}
			try {
				JSONObject jo = new JSONObject(response);
				String error_code = jo.getString("error_code");
				if (error_code == null){
					return ;
				}else{
					// Only a "200" reply updates the fields; any other code leaves them unchanged.
					// An empty data array throws JSONException from getJSONObject(0), which is
					// caught with the fields untouched.
					if (error_code.equals("200")){
						JSONArray data = jo.getJSONArray("data");
						transferCode = data.getJSONObject(0).getString("transfer_code");
						mmember_no = data.getJSONObject(0).getString("member_no");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void end() {
			// doWork only sets fields and end writes them to the views, so results travel between
			// the two steps through these members.
			nowCodeView.setText(transferCode);
			Menber_noView.setText(mmember_no);
			dismissProgressDialog();
		}
	};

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
			String requestUrl = "https://salon-service.example/index.php/services/device/sendMailTransferCode"; // 接続先
			FormBody.Builder formBodyBuilder = new FormBody.Builder();
			formBodyBuilder.add("method", "post");
			formBodyBuilder.add("format", "json");
			formBodyBuilder.add("app_id", "" + mActivity.getResources().getString(R.string.app_id));
			formBodyBuilder.add("device_id", deviceId);
			// mailaddress is set by the positive button just before performSendData, so it holds
			// the address that passed isEmail.
			formBodyBuilder.add("e_mail", mailaddress);
			Log.d("request", "SEND_MAIL_TRANSFER_CODE : " + formBodyBuilder.toString());
			String response = HttpHelper.getData(requestUrl, formBodyBuilder);
			Log.d("response", "SEND_MAIL_TRANSFER_CODE : " + response);
			if (response == null) {
				return;
			}
			try {
				JSONObject jo = new JSONObject(response);
				// Stored before data is read, so a reply whose data part is missing still counts
				// as a reply in end.
				errorcode = jo.getString("error_code");
				if (errorcode == null){
					return;
				}else{
					JSONObject data = jo.getJSONObject("data");
					// The server's text sits inside the data object here; end shows it for any
					// code other than "200".
					message = data.getString("message");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void end() {
			// A null code means no response, or JSON without error_code, and is shown as a network
			// timeout. "200" is reported as sent, and any other code shows the server's message.
			if (errorcode == null){
				new OkDialog(mActivity).setTitle("Error").setContent(mActivity.getResources().getString(R.string.network_timeout)).setButton("OK", null).show();
			}else{
				if (errorcode.equals("200")){
					new OkDialog(mActivity).setTitleVisibility(false).setContent("送信しました").setButton("OK", null).show();
				}else{
					new OkDialog(mActivity).setTitleVisibility(false).setContent(message).setButton("OK", null).show();
				}
			}
			dismissProgressDialog();
		}
	};
}
