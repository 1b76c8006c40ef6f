/*
 * Lets the user change the login ID and password linked to the card number stored in preferences,
 * and log out. The ID field is prefilled from "pointLoginId", and onResume limits what can be
 * typed into it. The change button hides the keyboard and runs changeLoginInfoCallBack through
 * DataHelper: doWork reads the stored codes and both fields and calls
 * MypageLoginInfoChangeService, and end shows a success dialog or error text. Logout asks for
 * confirmation, resets the stored keys and pops the back stack.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.crashlytics.android.Crashlytics;

import java.util.List;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.SoapHelper;
import jp.co.melsalor.salonapps.model.MypageLoginInfoChange;
import jp.co.melsalor.salonapps.service.MypageLoginInfoChangeService;
import jp.co.melsalor.salonapps.view.OkDialog;
import jp.co.melsalor.salonapps.view.YesNoDialog;

public class MypageLoginInfoChangeFragment extends BaseFragment {
    // ログインIDエラー
    private static final String ERRCD_EMAIL_ADDRESS_DUPLICATED = "518";

    private Activity mActivity;
    private SharedPreferences preferences;

    public static MypageLoginInfoChangeFragment newInstance() {
        return new MypageLoginInfoChangeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // The same preference store is read by doWork and reset by logout.
        preferences = getSharedPreferences(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mypage_login_info_change, container, false);

        // The error panel stays hidden until a change attempt fails.
        view.findViewById(R.id.error).setVisibility(View.GONE);
        final ImageView changeBtn = view.findViewById(R.id.changeBtn);
        changeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Crashlytics.log("MypageLoginInfoChangeFragment : changeBtn");
                ((FunctionActivity)mActivity).hideIME();
                performChangeLoginInfo();
            }
        });

        // Falls back to an empty field when no ID is stored.
        String loginId = preferences.getString("pointLoginId", "");
        EditText loginIdView = view.findViewById(R.id.loginId);
        loginIdView.setText(loginId);

        final ImageView logoutBtn = view.findViewById(R.id.logoutBtn);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Crashlytics.log("MypageLoginInfoChangeFragment : logoutBtn");
                performLogout();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FunctionActivity) getActivity()).setToolBarTitleJa(R.string.fragment_mypage_login_info_change_bartitle);
        ((FunctionActivity) getActivity()).menu.getItem(0).setVisible(false);
        // ログインIDの入力制限
        ((EditText) mActivity.findViewById(R.id.loginId)).setFilters(new InputFilter[]{
                new InputFilter(){
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // 取り扱える文字：半角英数字・空白・半角記号のみ
                        if (source.toString().matches("^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]+$")){
                            return source;
                        } else {
                            return "";
                        }
                    }
                }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Re-enables nested scrolling and removes any touch listener on the activity's shared
        // scroll view before leaving this screen.
        NestedScrollView nestedScrollView = ((FunctionActivity)getActivity()).getNestedScrollView();
        nestedScrollView.setNestedScrollingEnabled(true);
        nestedScrollView.setOnTouchListener(null);
    }

    private void performChangeLoginInfo() {
        DataHelper dataHelper = new DataHelper(mActivity, changeLoginInfoCallBack);
        dataHelper.execute();
    }

    private CallBack changeLoginInfoCallBack = new CallBack() {
        private MypageLoginInfoChange response;
        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            long companyCd = preferences.getLong("companyCd", -1);
            long cardNb = preferences.getLong("cardNb", -1);
            // -1 is the logged-out marker that logout writes; returning here leaves response null,
            // so end shows the error panel with no new message.
            if (cardNb < 0) {
                return;
            }
            // Both fields are looked up through the activity's view tree at the time the request
            // runs.
            String loginId = ((EditText) mActivity.findViewById(R.id.loginId)).getText().toString();
            String loginPass = ((EditText) mActivity.findViewById(R.id.loginPass)).getText().toString();

            MypageLoginInfoChangeService mypageLoginInfoChangeService = new MypageLoginInfoChangeService();
            response = mypageLoginInfoChangeService.changeLoginInfo(mActivity, cardNb, companyCd, loginId, loginPass);
        }

        @Override
        public void end() {
            dismissProgressDialog();
            // Success requires a non-null response without errors; the password field is then
            // cleared while the login ID stays as typed.
            if (response != null && !response.hasError()) {
                changeLoginInfoComplete();
                ((EditText) mActivity.findViewById(R.id.loginPass)).getText().clear();
                mActivity.findViewById(R.id.error).setVisibility(View.GONE);
            } else {
                mActivity.findViewById(R.id.error).setVisibility(View.VISIBLE);
                TextView errorMessage = mActivity.findViewById(R.id.errorMessage);
                // レスポンスが無い場合はエラー内容を取得できない
                if (response == null) {
                    // The panel is now visible, but errorMessage keeps whatever text it held
                    // before.
                    return;
                }
                String errCd = response.getErrCd();
                List<SoapHelper.MessageBean> errArray = response.getErrArray();
                // A duplicated ID (518) shows getErrMes; otherwise each entry of a non-empty
                // errArray goes on its own line, and an empty list leaves the previous text in
                // place.
                if (errCd!=null && errCd.equals(ERRCD_EMAIL_ADDRESS_DUPLICATED)) {
                    // ログインID重複の場合はエラーメッセージを表示
                    errorMessage.setText(response.getErrMes()+ "\n");
                } else if (errArray.size() > 0) {
                    // その他エラーの場合、エラー内容
                    errorMessage.setText("");
                    for (SoapHelper.MessageBean messageBean : errArray) {
                        errorMessage.append(messageBean.getMessage() + "\n");
                    }
                }
            }
        }
    };

    private void performLogout() {
        YesNoDialog dialog = new YesNoDialog(mActivity);
        dialog.setTitle(getString(R.string.mypage_logout_confirm_title))
                .setContent(getString(R.string.mypage_logout_confirm))
                .setPositiveButton("はい", new YesNoDialog.OnClickListener() {
                    @Override
                    public void onClick() {
                        // Writes the same -1 markers that doWork checks and clears the stored ID;
                        // apply saves asynchronously before the screen is popped.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("companyCd", -1);
                        editor.putLong("cardNb", -1);
                        editor.putString("pointLoginId", "");
                        editor.apply();
                        ((FunctionActivity) mActivity).popBackStack();
                    }
                }).setNegativeButton("いいえ", null)
                .show();
    }

    private void changeLoginInfoComplete() {
        // The confirmation dialog hides its title and shows only the completion message with an OK
        // button.
        OkDialog dialog = new OkDialog(mActivity);
        dialog.setTitleVisibility(false)
                .setContent(getString(R.string.fragment_mypage_login_info_change_dialog))
                .setButton("OK", null)
                .show();
    }

}
