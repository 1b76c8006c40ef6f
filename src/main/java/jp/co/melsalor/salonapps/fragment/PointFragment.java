/*
 * Drives the point-card login screen. On each resume it asks the point service for this device's
 * company settings, may repoint the point-system endpoints held in Url, and jumps to
 * PointDetailFragment when a card number is already saved. The login button and the
 * password-reminder link each hand a CallBack to DataHelper, and both start by repeating the same
 * company-code request; the reminder then opens the returned web page. A successful login stores
 * companyCd, cardNb and pointLoginId in the preferences, and a positive cardNb is the marker that
 * all three callbacks check for an existing login. While the form is shown it locks the activity's
 * scroll view, and onPause releases it.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.crashlytics.android.Crashlytics;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.common.Url;
import jp.co.melsalor.salonapps.model.Login;
import jp.co.melsalor.salonapps.service.LoginService;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PointFragment extends BaseFragment {

    /**
     * Taken in onCreate and used by every callback for views, resources and navigation, so no
     * callback may run before onCreate.
     */
    private Activity mActivity;
    /**
     * Holds the login result; a cardNb above zero means a card is already linked.
     */
    private SharedPreferences preferences;

    /**
     * Filled by passwordCallBack's lookup with the reminder page address and read right after it
     * in the same doWork; it stays empty until a lookup succeeds.
     */
    String url = "";
    /**
     * Runs the login: errMes carries the server's message from doWork to end, and end either shows
     * that message in the error box or, when there is no message and a card is stored, opens the
     * point detail.
     */
    private CallBack loginCallBack = new CallBack() {
        private String errMes = "";

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            // With a saved card both requests are skipped, and end() then opens the detail view as
            // long as no message is pending.
            if (preferences.getLong("cardNb", -1) > 0)
                return;

            // -1 stands for every way the lookup can fail; there is no separate error detail.
            long companyCd = getCompanyCodeEc();
            if (companyCd < 0) {
                // An earlier attempt's message would make end() look for the login form, now replaced.
                errMes = "";
                PointCompanyCdErrorFragment fragment = PointCompanyCdErrorFragment.newInstance();
                ((FunctionActivity)mActivity).addFragment(fragment);
                return ;
            }

            // Read straight from the activity's views, so the login form must still be on screen
            // when this runs.
            String loginId = ((EditText) mActivity.findViewById(R.id.loginId)).getText().toString();
            String loginPass = ((EditText) mActivity.findViewById(R.id.loginPass)).getText().toString();

            Login login = new LoginService().getLogin(mActivity, companyCd, loginId, loginPass);
            // Only a non-null result carries a server message to show; without one, an earlier
            // attempt's message must not be shown again.
            if (login == null || login.hasError()) {
                errMes = "";
                if (login != null) {
                    Log.d("response", login.getErrMes());
                    errMes = login.getErrMes();
                }
            } else {
                errMes = "";
                // Saved only on success; cardNb and companyCd are what later resumes and
                // PointHistoryFragment read to skip this form and load the history.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("companyCd", companyCd);
                editor.putLong("cardNb", login.getCardNb());
                editor.putString("pointLoginId", loginId);
                editor.apply();
            }
        }

        // Posts the app id and this device's ANDROID_ID as a form and returns data.company_code_ec
        // when error_code is "200". A null response, any other code, or JSON that fails to parse
        // all give -1, which doWork treats as no company.
        private long getCompanyCodeEc() {
            String android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

            FormBody.Builder bodyBuilder = new FormBody.Builder()
                    .add("method", "post")
                    .add("format", "json")
                    .add("app_id", "" + mActivity.getResources().getString(R.string.app_id))
                    .add("device_id", android_id);

            String output = HttpHelper.getData("https://points.example/index.php/services/point/getCompanyCodeEc",
                    bodyBuilder);
            if (output == null) {
                return -1;
            }

            try {
                JSONObject jsonObj = new JSONObject(output);
                String error_code = jsonObj.getString("error_code");
                if (error_code == null)
                    return -1;

                if (error_code.equals("200")) {
                    JSONObject data = jsonObj.getJSONObject("data");
                    return data.getLong("company_code_ec");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return -1;
        }

        @Override
        public void end() {
            dismissProgressDialog();
            // A pending message takes priority over navigation, so a failed attempt stays on the
            // form even if a card is stored.
            if (errMes.length() > 0) {
                mActivity.findViewById(R.id.error).setVisibility(View.VISIBLE);
                ((TextView) mActivity.findViewById(R.id.errorComment1)).setText(errMes);
            } else if (preferences.getLong("cardNb", -1) > 0) {
                PointDetailFragment fragment = PointDetailFragment.newInstance();
                ((FunctionActivity)mActivity).addFragment(fragment);
            }
        }
    };


    /**
     * Runs the password reminder: it repeats the company lookup, which also stores the reminder
     * page in url, and then opens that address; a failed lookup shows the company error instead.
     */
    private CallBack passwordCallBack = new CallBack() {
        private String errMes = "";

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            if (preferences.getLong("cardNb", -1) > 0)
                return;

            // Besides returning the code, this call fills url; a negative result means url was not
            // updated for this run.
            long companyCd = getPasswrodForgetUrl();
            if (companyCd < 0) {
                PointCompanyCdErrorFragment fragment = PointCompanyCdErrorFragment.newInstance();
                ((FunctionActivity)mActivity).addFragment(fragment);
                return ;
            }

            // Depends on url having just been set by the lookup above; the address is handed to
            // whichever activity handles ACTION_VIEW for it.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        private long getPasswrodForgetUrl() {
            String android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

            FormBody.Builder bodyBuilder = new FormBody.Builder()
                    .add("method", "post")
                    .add("format", "json")
                    .add("app_id", "" + mActivity.getResources().getString(R.string.app_id))
                    .add("device_id", android_id);

            String output = HttpHelper.getData("https://points.example/index.php/services/point/getCompanyCodeEc",
                    bodyBuilder);
            if (output == null) {
                return -1;
            }

            try {
                JSONObject jsonObj = new JSONObject(output);
                String error_code = jsonObj.getString("error_code");
                if (error_code == null)
                    return -1;

                if (error_code.equals("200")) {
                    JSONObject data = jsonObj.getJSONObject("data");
                    // This is read before the company code, so url is set whenever a non-negative
                    // code comes back. A missing password_forget_url throws, and the method falls
                    // through to -1.
                    url = data.getString("password_forget_url");
                    return data.getLong("company_code_ec");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return -1;
        }

        @Override
        public void end() {
            dismissProgressDialog();
        }
    };


    /**
     * Runs on every resume: it refreshes the point-system endpoints and then prepares the login
     * form.
     */
    private CallBack initCallBack = new CallBack() {
        private String errMes = "";

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            // Sends the same request as the login lookup, but only point_system_url from the reply
            // is used here.
            String android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

            FormBody.Builder bodyBuilder = new FormBody.Builder()
                    .add("method", "post")
                    .add("format", "json")
                    .add("app_id", "" + mActivity.getResources().getString(R.string.app_id))
                    .add("device_id", android_id);

            String output = HttpHelper.getData("https://points.example/index.php/services/point/getCompanyCodeEc",
                    bodyBuilder);
            if (output == null) {
                return ;
            }

            try {
                JSONObject jsonObj = new JSONObject(output);
                String error_code = jsonObj.getString("error_code");
                if (error_code == null)
                    return ;

                if (error_code.equals("200")) {
                    JSONObject data = jsonObj.getJSONObject("data");
                    String pointSystemUrl = data.getString("point_system_url");
                    // An empty value keeps the current endpoints. Otherwise all four are rebuilt
                    // from it; for example, a base B gives B + "/Login.LoginHttpsSoap12Endpoint".
                    // They are static fields, so every later service call uses them.
                    if (!pointSystemUrl.equals("")) {
                        Url.ENDPOINT_LOGIN = pointSystemUrl + "/Login.LoginHttpsSoap12Endpoint";
                        Url.ENDPOINT_POINT_SEARCH = pointSystemUrl + "/PointSearch.PointSearchHttpsSoap12Endpoint";
                        Url.ENDPOINT_POINT_HISTORY_SEARCH = pointSystemUrl + "/PointHistorySearch.PointHistorySearchHttpsSoap12Endpoint";
                        Url.ENDPOINT_POINT_MYPAGE_LOGININFO_CHANGE = pointSystemUrl + "/MemberRegist.MemberRegistHttpsSoap12Endpoint";
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void end() {
            dismissProgressDialog();

            // A stored card jumps to the detail view, but the form setup below still runs.
            if (preferences.getLong("cardNb", -1) > 0) {
                PointDetailFragment fragment = PointDetailFragment.newInstance();
                ((FunctionActivity)mActivity).addFragment(fragment);
            }

            // Login ID accepts only ASCII letters, digits and symbols
            ((EditText) mActivity.findViewById(R.id.loginId)).setFilters(new InputFilter[]{
                    new InputFilter() {
                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            // Each inserted chunk may only contain letters, digits and the ranges
                            // space to '/', ':' to '@', '[' to '`' and '{' to '~'. Otherwise the
                            // whole chunk is dropped, so a paste with a single other character
                            // inserts nothing.
                            if (!source.toString().matches("^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]+$")) {
                                return "";
                            }
                            return source;
                        }
                    }
            });

            // Block scrolling while the login form is shown
            NestedScrollView nestedScrollView = ((FunctionActivity)mActivity).getNestedScrollView();
            nestedScrollView.setNestedScrollingEnabled(false);
            // The listener consumes every touch, so the user cannot scroll. onPause removes it and
            // turns nested scrolling back on.
            nestedScrollView.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            return true;
                        }
                    }
            );

            ((FunctionActivity)mActivity).mToolbar.setNavigationOnClickListener(
                    new View.OnClickListener() {
                        // The toolbar's navigation button leaves this fragment through
                        // popBackStack.
                        @Override
                        public void onClick(View v) {
                            ((FunctionActivity)mActivity).popBackStack();
                        }
                    }
            );

            ((EditText) mActivity.findViewById(R.id.loginId)).setText("");
            ((EditText) mActivity.findViewById(R.id.loginPass)).setText("");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the callbacks, which all run later and rely on it.
        mActivity = getActivity();
        preferences = getSharedPreferences(mActivity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_point_login, container, false);
        TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        // The theme's action bar height in pixels, or 0 if the attribute is absent.
        int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        // The view fills the screen width and 96% of the height left after two action-bar heights;
        // for example, a 1920 px screen with a 168 px bar gives (1920 - 336) * 0.96 = 1520 after
        // truncation.
        int height = (int)((displayMetrics.heightPixels - (mActionBarSize * 2)) * 0.96);
        view.setLayoutParams(new LinearLayout.LayoutParams(width, height));

        ImageView loginBtnView = view.findViewById(R.id.loginBtn);

        view.findViewById(R.id.loginBtn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Crashlytics.log("PointFragment : loginBtn");
                        ((FunctionActivity)mActivity).hideIME();
                        // The keyboard is hidden before the request starts, so it does not cover
                        // the progress dialog or the error box.
                        PointFragment.this.performLogin();
                    }
                }
        );

        view.findViewById(R.id.passwordForget).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Crashlytics.log("PointFragment : passwordForget");
                        PointFragment.this.performPassword();
                    }
                }
        );

        (view.findViewById(R.id.error)).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.errorComment1)).setText("");
        ((TextView) view.findViewById(R.id.errorComment2)).setText("");
        // The error box starts hidden and empty; only loginCallBack.end() makes it visible.
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((FunctionActivity)mActivity).setToolBarTitle(R.string.fragment_point_title);
        ((FunctionActivity)mActivity).resetBarPosition();
        // Runs on every resume, so returning here rechecks the stored card, refreshes the
        // endpoints and clears both fields.
        performInit();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the lock set by initCallBack.end(); the scroll view belongs to the activity, and
        // PointHistoryFragment uses it too.
        NestedScrollView nestedScrollView = ((FunctionActivity)mActivity).getNestedScrollView();
        nestedScrollView.setNestedScrollingEnabled(true);
        nestedScrollView.setOnTouchListener(null);
    }

    /**
     * Each call starts a new DataHelper, but the callback objects are reused, so their errMes
     * fields persist between runs.
     */
    private void performLogin() {
        new DataHelper(mActivity, loginCallBack).execute();
    }
    private void performPassword() {
        new DataHelper(mActivity, passwordCallBack).execute();
    }
    private void performInit() {
        new DataHelper(mActivity, initCallBack).execute();
    }

}
