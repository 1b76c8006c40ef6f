/*
 * Runs the settings tab: it fetches the member profile and the push-notification modes from the
 * server, shows them, and posts the user's changes back. onResume starts a load only when the host
 * reports content type "6" and no load is running. loadSettingsCallBack requests member info and
 * then notification modes, and its end() fills the views. Picking a birthday, registering in the
 * adapter and flipping a switch each post through a send callback, and that callback's end()
 * reloads so the screen matches the server. The callbacks and listeners share the fields mInfo,
 * notificationSettings, netWorkCheck and dowbleAccess. Account deletion goes through
 * DeleteMemberTask, and its result arrives in onApiResult.
 */
package jp.co.melsalor.salonapps.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.activity.MainActivity;
import jp.co.melsalor.salonapps.adapter.SettingUserInfoAdapter;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.model.NotificationSettings;
import jp.co.melsalor.salonapps.model.UserInfo;
import jp.co.melsalor.salonapps.task.ApiTask;
import jp.co.melsalor.salonapps.task.DeleteMemberTask;
import jp.co.melsalor.salonapps.task.WaitTask;
import jp.co.melsalor.salonapps.view.ExpandableHeightListView;
import jp.co.melsalor.salonapps.view.OkDialog;
import jp.co.melsalor.salonapps.view.YesNoDialog;

import okhttp3.FormBody;

import org.apache.commons.lang.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnCheckedChangeListener so that both notification switches report to one
 * onCheckedChanged, which tells them apart by view id.
 */
public class TabSettingFragment extends OnMainFragment implements CompoundButton.OnCheckedChangeListener {
    /**
     * Set in onCreate and used for every view lookup, dialog, resource read and request below, so
     * it must be set before onCreateView runs.
     */
    private Activity mActivity;
    private ExpandableHeightListView mListView;
    private Switch newsSwitch;
    private Switch couponSwitch;
    private SharedPreferences mPreferences;

    /**
     * Stays null until a getMemberInfo response has error_code "200". It is replaced on each
     * successful load and by the adapter's register callback, and it is read by the birthday
     * listener, the privacy button and sendInfoCallBack.
     */
    private UserInfo mInfo;
    private View birthdayBase;
    private TextView birthdayView;
    /**
     * Holds the date the picker opens on. It starts at the current date and changes when the user
     * picks a date or when a stored birthday is parsed in end().
     */
    private Calendar birthdayCalendar;
    private String birthdayText;
    private DatePickerDialog.OnDateSetListener datePickerListener;
    /**
     * Stays null until getNotifierMode returns error_code "200". While it is null,
     * onCheckedChanged sends nothing.
     */
    private NotificationSettings notificationSettings;
    /**
     * Set when onResume starts a load and cleared at the end of loadSettingsCallBack, so resuming
     * again during a load does not start a second one. Loads started by the send callbacks do not
     * set it.
     */
    private boolean dowbleAccess;
    private View privacyBase;
    private RelativeLayout memberDelete;
    /**
     * Kept as a field so that its own buttons and the dialogs opened from onApiResult can dismiss
     * it.
     */
    private YesNoDialog dialog;
    /**
     * getUserInfo sets this to true before its request and to false on a null response. end()
     * reads it to choose between the timeout dialog and the settings layout. Only the member-info
     * request affects it.
     */
    boolean netWorkCheck;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("LOGLOG", "Setting create");
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        mListView = view.findViewById(R.id.listView);

        birthdayBase = view.findViewById(R.id.birthdayBase);
        birthdayView = view.findViewById(R.id.birthday);
        memberDelete = view.findViewById(R.id.member_delete);

        // Calendar.getInstance() yields the current date and time, so the first picker opens on
        // today unless a stored birthday was parsed first.
        birthdayCalendar = Calendar.getInstance();
        datePickerListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based, so monthOfYear + 1 is stored, zero-padded to
                // two digits by %1$02d. For example, year 1990, monthOfYear 0 and day 5 become
                // "1990-01-05".
                birthdayCalendar.set(year, monthOfYear, dayOfMonth);
                String month = String.format(Locale.JAPAN, "%1$02d", monthOfYear + 1);
                String day = String.format(Locale.JAPAN, "%1$02d", dayOfMonth);
                mInfo.getValues().setBirthday("" + year + "-" + month + "-" + day);
                // Posts the whole profile, birthday included. The send callback then reloads, so
                // the label shows the saved value.
                performSendInfo();
            }
        };
        birthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crashlytics.log("TabSettingFragment : birthdayView");
                String birthday = birthdayView.getText().toString();
                // The picker opens only when the label reads the literal 未登録 or is empty. Once a
                // birthday is shown, a tap does nothing.
                if (birthday.equals("未登録") || birthday == null || birthday.length() == 0) {
                    int year = birthdayCalendar.get(Calendar.YEAR);
                    int month = birthdayCalendar.get(Calendar.MONTH);
                    int day = birthdayCalendar.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog datePickerDialog;

                    // API 22 and later use MaterialDialogTheme. Older releases use the device's
                    // default dark theme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        datePickerDialog = new DatePickerDialog(mActivity, R.style.MaterialDialogTheme, datePickerListener, year, month, day);
                    } else {
                        datePickerDialog = new DatePickerDialog(mActivity, AlertDialog.THEME_DEVICE_DEFAULT_DARK, datePickerListener, year, month, day);
                    }
                    datePickerDialog.show();
                }
            }
        });

        // The switches are first set from these cached values, which default to false, before any
        // server load. end() later rewrites the cache with the server's modes.
        mPreferences = getSharedPreferences(mActivity);

        newsSwitch = view.findViewById(R.id.newsNotification);
        newsSwitch.setChecked(mPreferences.getBoolean("news_notification", false));
        // The listener is attached after setChecked, so setting the cached state here does not
        // fire onCheckedChanged.
        newsSwitch.setOnCheckedChangeListener(this);

        couponSwitch = view.findViewById(R.id.couponNotification);
        couponSwitch.setChecked(mPreferences.getBoolean("coupon_notification", false));
        couponSwitch.setOnCheckedChangeListener(this);

        PackageManager manager = mActivity.getPackageManager();
        try {
            // Reads versionName for this app's own package. If NameNotFoundException is thrown, it
            // is only logged and the version view keeps its layout text.
            PackageInfo info = manager.getPackageInfo(mActivity.getPackageName(), 0);
            ((TextView) view.findViewById(R.id.version)).setText("" + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Navigation goes through MainActivity.changeActivity with a screen code, so the host
        // activity must be a MainActivity or the cast fails.
        view.findViewById(R.id.changeMobile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crashlytics.log("TabSettingFragment : changeMobile");
                ((MainActivity)mActivity).changeActivity("25");
            }
        });

        view.findViewById(R.id.hikitugi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crashlytics.log("TabSettingFragment : hikitugi");
                ((MainActivity)mActivity).changeActivity("35");
            }
        });

        view.findViewById(R.id.agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crashlytics.log("TabSettingFragment : agreement");
                ((MainActivity)mActivity).changeActivity("26");
            }
        });

        privacyBase = view.findViewById(R.id.privacyBase);
        // The button sits inside privacyBase, which end() shows only when the loaded privacy flag
        // is_privacy is 1. The button passes the Privacy object that came from that load.
        view.findViewById(R.id.privacyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crashlytics.log("TabSettingFragment : privacyButton");
                ((MainActivity)mActivity).changeActivity("27", mInfo.getPrivacy());
            }
        });

        memberDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation dialog is built with setCancelable(false), so only its two
                // buttons close it. "いいえ" simply dismisses it.
                dialog = new YesNoDialog(mActivity).setTitleVisibility(false).setContent("会員データがすべて消えます。\n本当によろしいですか?").
                        setNegativeButton("いいえ", new YesNoDialog.OnClickListener() {
                            @Override
                            public void onClick() {
                                dialog.dismiss();
                            }
                        }).setPositiveButton("はい", new YesNoDialog.OnClickListener() {
                            @Override
                            public void onClick() {
                                // The button has closed the confirmation dialog; the result
                                // arrives in onApiResult.
                                new DeleteMemberTask(getBaseActivity()).startTask();
                            }
                        });
                dialog.setCancelable(false);
                dialog.show();
            }
        });
        return view;
    }

    @Override
    public void onResume(WaitTask waitTask) {
        ((MainActivity) mActivity).resetBarPosition();
        String type = ((MainActivity) mActivity).getCurrentContentType();

        Log.d("LOGLOG", "Setting Resume " + type);
        // A resume under any other content type does nothing beyond resetting the bar.
        if ("6".equals(type)) {
            if(!dowbleAccess) {
                Log.d("LOGLOG", "Setting performLoadData " + type);
                dowbleAccess = true;
                performLoadSettings();
            }
        }
    }

    @Override
    public void onApiResult(ApiTask task) {
        // Only DeleteMemberTask results are handled here; any other task's result is ignored.
        if (task instanceof DeleteMemberTask) {
            if (((DeleteMemberTask) task).isSuccess()) {
                // The success dialog cannot be cancelled, so the user must press OK.
                OkDialog dialog = new OkDialog(getBaseActivity());
                dialog.setCancelable(false);
                dialog.setContent("退会しました");
                dialog.setTitleVisibility(false);
                dialog.setButton("OK", new OkDialog.OnClickListener() {
                    @Override
                    public void onClick() {
                        TabSettingFragment.this.dialog.dismiss();
                        // finishAffinity() finishes the current activity and the activities below
                        // it in the task that share its affinity.
                        getBaseActivity().finishAffinity();
                    }
                });
                dialog.show();
            } else {
                // On failure the app stays open, and the user can start the deletion again from
                // the same row.
                new OkDialog(getBaseActivity()).setContent("退会処理に失敗しました").setTitleVisibility(false).setButton("OK", new OkDialog.OnClickListener() {
                    @Override
                    public void onClick() {
                        // This dialog is the YesNoDialog field, already closed by its button.
                        dialog.dismiss();
                    }
                }).show();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Settings not loaded yet (e.g. network error): nothing to send
        if (notificationSettings == null) {
            return;
        }
        // Checked maps to 1 and unchecked to 2, and end() treats only 1 as on. For example,
        // turning the coupon switch off sets copupon_push to 2.
        switch (buttonView.getId()) {
            case R.id.newsNotification:
                Crashlytics.log("TabSettingFragment : newsNotification(" + (isChecked ? 1 : 2) + ")");
                notificationSettings.setNews_push(isChecked ? 1 : 2);
                break;
            case R.id.couponNotification:
                Crashlytics.log("TabSettingFragment : couponNotification(" + (isChecked ? 1 : 2) + ")");
                notificationSettings.setCopupon_push(isChecked ? 1 : 2);
                break;
        }
        // Sends all five flags, so any flag not changed here is sent back with its last loaded
        // value.
        performSendNotificationSetting();
    }

    private void performLoadSettings() {
        // DataHelper is given the callback whose start, doWork and end hooks do the work.
        new DataHelper(mActivity, loadSettingsCallBack).execute();
    }

    private void performSendInfo() {
        new DataHelper(mActivity, sendInfoCallBack).execute();
    }

    private CallBack loadSettingsCallBack = new CallBack() {
        @Override
        public void start() {
            // The progress dialog is dismissed in end() on both the success and the error branch.
            showProgressDialog();
        }

        @Override
        public void doWork() {
            // Member info is requested first and notification modes second. The notification
            // request runs even when the member request returned nothing.
            getUserInfo();
            getNotificationSetting();
        }

        @Override
        public void end() {
            // The layout is looked up through the activity, not through this fragment's root view.
            LinearLayout baseLayout = mActivity.findViewById(R.id.setting_layout);

            // Only a null getUserInfo response leads here. A failed notification request by itself
            // still shows the layout, with the previous notificationSettings.
            if(!netWorkCheck){

                new OkDialog(mActivity).setTitle("Error").setContent(mActivity.getResources().getString(R.string.network_timeout)).setButton("OK",null).show();
                baseLayout.setVisibility(View.GONE);
            }else {

            //LinearLayoutを表示
            baseLayout.setVisibility(View.VISIBLE);

            // The birthday label is reset to disabled with the default text, and the privacy row
            // is hidden. Only data from this load can enable or show them again.
            birthdayView.setEnabled(false);
            birthdayView.setText(R.string.fragment_setting_default_text);
            privacyBase.setVisibility(View.GONE);

            if (mInfo != null) {
                // The birthday row is shown and enabled only when the field list contains
                // "birthday". The loop stops at the first such field.
                for (UserInfo.Field field : mInfo.getFields()) {
                    if ("birthday".equals(field.getField())) {
                        birthdayBase.setVisibility(View.VISIBLE);
                        birthdayView.setEnabled(true);
                        birthdayText = mInfo.getValues().getBirthday();
                        if (birthdayText != null && !birthdayText.isEmpty()) {
                            // The birthday is expected as three "-"-separated parts; any other
                            // count shows the default text. For "1990-01-05", parseInt turns "01"
                            // into 1 and "05" into 5, so the label reads 1月5日.
                            StringTokenizer tokenizer = new StringTokenizer(birthdayText, "-");
                            if (tokenizer.countTokens() != 3) {
                                birthdayView.setText(R.string.fragment_setting_default_text);
                            } else {
                                int year = Integer.parseInt(tokenizer.nextToken());
                                int month = Integer.parseInt(tokenizer.nextToken());
                                int day = Integer.parseInt(tokenizer.nextToken());
                                birthdayCalendar.set(year, month, day);
                                birthdayView.setText(month + "月" + day + "日");
                            }
                        } else {
                            birthdayView.setText(R.string.fragment_setting_default_text);
                        }
                        break;
                    }
                }

                // A new adapter is built on every load. Its register callback replaces mInfo with
                // the edited info and posts it.
                SettingUserInfoAdapter adapter = new SettingUserInfoAdapter(mActivity, mInfo);
                adapter.setOnRegisterListener(new SettingUserInfoAdapter.OnRegisterListener() {
                    @Override
                    public void onRegister(UserInfo info) {
                        mInfo = info;
                        performSendInfo();
                    }
                });
                mListView.setAdapter(adapter);

                // An is_privacy value of 1 shows the privacy row; any other value hides it.
                if (mInfo.getPrivacy().getIs_privacy() == 1) {
                    privacyBase.setVisibility(View.VISIBLE);
                } else {
                    privacyBase.setVisibility(View.GONE);
                }
            }
            if (notificationSettings != null) {
                // Only the value 1 counts as on; 2 or any other value leaves the switch off.
                boolean newsIsChecked = notificationSettings.getNews_push() == 1;
                boolean couponIsChecked = notificationSettings.getCopupon_push() == 1;

                // The listener is already attached here, so a switch whose state changes fires
                // onCheckedChanged. That posts setNotifierMode with the values just loaded and
                // then reloads.
                newsSwitch.setChecked(newsIsChecked);
                couponSwitch.setChecked(couponIsChecked);

                // The server state is cached so that the next onCreateView starts the switches
                // from it.
                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putBoolean("news_notification", newsIsChecked);
                editor.putBoolean("coupon_notification", couponIsChecked);
                editor.apply();
            }
            }
            dismissProgressDialog();
            // Cleared after both branches, so a later resume under type "6" can load again.
            dowbleAccess = false;
        }

        // Identifies the device by ANDROID_ID and the app by the app_id string resource, as every
        // request in this class does.
        public void getUserInfo(){
            //デバイス情報取得
            String android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            //通信エラーがあったかどうかのチェック用
            netWorkCheck = true;
            //通信処理
            FormBody.Builder body = new FormBody.Builder();
            body.add("method", "post");
            body.add("format", "json");
            body.add("app_id", ""+ mActivity.getResources().getString(R.string.app_id));
            body.add("device_id", android_id);
            body.add("call", "0");
            Log.d("request", "GET_MEMBER_INFO : " + body.toString());
            String info = HttpHelper.getData("https://api.example/index.php/services/member/getMemberInfo", body);
            Log.d("response", "GET_MEMBER_INFO : " + info);

            //通信エラーなら処理中断
            if (info == null) {
                netWorkCheck = false;
                return;
            }

            try {
                JSONObject json = new JSONObject(info);
                // A missing error_code makes getString throw a JSONException, which the catch
                // block below logs. Any code other than "200" leaves mInfo as it was.
                String errCode = json.getString("error_code");
                if (errCode == null) return;
                switch (errCode) {
                    case "200":
                        Gson gson = new Gson();
                        JSONObject data = json.getJSONObject("data");
                        JSONArray fieldsJSON = data.getJSONArray("fields");
                        // An anonymous TypeToken subclass keeps the generic type
                        // ArrayList<UserInfo.Field>, so Gson builds Field objects rather than
                        // maps.
                        ArrayList<UserInfo.Field> fields = gson.fromJson(fieldsJSON.toString(), new TypeToken<ArrayList<UserInfo.Field>>() {
                        }.getType());
                        JSONObject privacyJSON = data.getJSONObject("privacy");
                        UserInfo.Privacy privacy = gson.fromJson(privacyJSON.toString(), UserInfo.Privacy.class);
                        JSONArray shop_list = data.getJSONArray("shop_list");
                        ArrayList<UserInfo.Shop> shop = gson.fromJson(shop_list.toString(), new TypeToken<ArrayList<UserInfo.Shop>>() {
                        }.getType());

                        JSONObject valuesJSON = data.getJSONObject("values");
                        // The new UserInfo is assigned only after every lookup has succeeded. A
                        // missing "fields", "privacy", "shop_list" or "values" key throws first
                        // and keeps the previous mInfo.
                        mInfo = new UserInfo();
                        mInfo.setValues(getValueInstance(valuesJSON));
                        mInfo.setFields(fields);
                        mInfo.setPrivacy(privacy);
                        mInfo.setShop_list(shop);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Follows the same request pattern as getUserInfo but never touches netWorkCheck. A null
        // response or a code other than "200" keeps the previous notificationSettings.
        public void getNotificationSetting(){
            String android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

            FormBody.Builder body = new FormBody.Builder();
            body.add("method", "post");
            body.add("format", "json");
            body.add("app_id", ""+ mActivity.getResources().getString(R.string.app_id));
            body.add("device_id", android_id);
            Log.d("request", "GET_NOTIFIER_MODE : " + body.toString());
            String info = HttpHelper.getData("https://api.example/index.php/services/device/getNotifierMode", body);
            Log.d("response", "GET_NOTIFIER_MODE : " + info);

            if (info == null) return;

            try {
                JSONObject json = new JSONObject(info);
                String errCode = json.getString("error_code");
                if (errCode == null) return;
                switch (errCode) {
                    case "200":
                        Gson gson = new Gson();
                        JSONObject data = json.getJSONObject("data");
                        // Gson maps the whole data object onto NotificationSettings, so this
                        // model's field names must match the response keys.
                        notificationSettings = gson.fromJson(data.toString(), NotificationSettings.class);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Copies only keys that are present. Absent keys, and texts given as JSON null (not
        // filled in), keep UserInfo.Value defaults. Numeric
        // fields are set only when NumberUtils.isNumber accepts the string. That check also passes
        // forms such as "1.5", for which parseInt throws NumberFormatException, and that exception
        // is not caught here.
        public UserInfo.Value getValueInstance(JSONObject json){
            UserInfo.Value value = new UserInfo.Value();
            try{
                if(!json.isNull("name1")) value.setName1(json.getString("name1"));
                if(!json.isNull("name2")) value.setName2( json.getString("name2"));
                if(!json.isNull("furigana1")) value.setFurigana1(json.getString("furigana1"));
                if(!json.isNull("furigana2")) value.setFurigana2(json.getString("furigana2"));
                if(!json.isNull("nick_name")) value.setNick_name(json.getString("nick_name"));
                if(!json.isNull("mail")) value.setMail(json.getString("mail"));
                if(!json.isNull("birthday")) value.setBirthday(json.getString("birthday"));
                if(!json.isNull("address")) value.setAddress(json.getString("address"));
                if(!json.isNull("tel")) value.setTel(json.getString("tel"));
                if(!json.isNull("zipcode")) value.setZipcode(json.getString("zipcode"));
                if(!json.isNull("job")) value.setJob(json.getString("job"));
                // These three keys are tested with has(), and each value is converted from its
                // string form. "2" sets 2, while "" or "abc" fails isNumber and keeps the default.
                if(json.has("gender")){
                    String gender = json.getString("gender");
                    if(NumberUtils.isNumber(gender)) {
                        value.setGender(Integer.parseInt(gender));
                    }
                }
                if(json.has("generation")){
                    String generation = json.getString("generation");
                    if(NumberUtils.isNumber(generation)) {
                        value.setGeneration(Integer.parseInt(generation));
                    }
                }
                if(json.has("shop")){
                    String shop = json.getString("shop");
                    if(NumberUtils.isNumber(shop)) {
                        value.setShop(Integer.parseInt(shop));
                    }
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
            return value;
        }
    };

    private CallBack sendInfoCallBack = new CallBack() {
        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            // Sends the same identifying fields as the load request, followed by the profile
            // fields.
            String android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

            FormBody.Builder body = new FormBody.Builder();
            body.add("method", "post");
            body.add("format", "json");
            body.add("app_id", ""+ mActivity.getResources().getString(R.string.app_id));
            body.add("device_id", android_id);
            // Adds one form entry per field in mInfo.getFields(), named after the field and valued
            // by getValueFromFieldName. Values whose names are not listed in the fields are not
            // sent.
            for (UserInfo.Field field : mInfo.getFields()) {
                String str = getValueFromFieldName(field.getField());
                body.add(field.getField(), str);
            }
            Log.d("request", "SET_MEMBER_INFO : " + body.toString());
            // The response is only logged; end() reloads whatever the outcome.
            String result = HttpHelper.getData("https://api.example/index.php/services/member/setMemberInfo", body);
            Log.d("response", "SET_MEMBER_INFO : " + result);
        }

        @Override
        public void end() {
            dismissProgressDialog();
            // Reloading shows the server's stored profile after the write. It does not set
            // dowbleAccess.
            performLoadSettings();
        }
    };

    /**
     * Maps a server field name to the current value in mInfo. A name not listed here gives the
     * empty string. Numbers are turned into text by concatenation, so a gender of 2 is sent as
     * "2".
     */
    private String getValueFromFieldName(String field) {
        String str = "";
        switch (field) {
            case "name1":
                str = mInfo.getValues().getName1();
                break;
            case "name2":
                str = mInfo.getValues().getName2();
                break;
            case "nick_name":
                str = mInfo.getValues().getNick_name();
                break;
            case "zipcode":
                str = mInfo.getValues().getZipcode();
                break;
            case "address":
                str = mInfo.getValues().getAddress();
                break;
            case "furigana1":
                str = mInfo.getValues().getFurigana1();
                break;
            case "furigana2":
                str = mInfo.getValues().getFurigana2();
                break;
            case "tel":
                str = mInfo.getValues().getTel();
                break;
            case "job":
                str = mInfo.getValues().getJob();
                break;
            case "mail":
                str = mInfo.getValues().getMail();
                break;
            case "birthday":
                str = mInfo.getValues().getBirthday();
                break;
            case "gender":
                str = "" + mInfo.getValues().getGender();
                break;
            case "generation":
                str = "" + mInfo.getValues().getGeneration();
                break;
            case "shop":
                str = "" + mInfo.getValues().getShop();
                break;
            default:
                break;
        }
        return str;
    }

    private void performSendNotificationSetting() {
        // Runs sendNotificationSettingCallBack. Only onCheckedChanged calls it, and only after
        // notificationSettings has been loaded.
        new DataHelper(mActivity, sendNotificationSettingCallBack).execute();

    }

    private CallBack sendNotificationSettingCallBack = new CallBack() {
        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            String android_id = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

            FormBody.Builder body = new FormBody.Builder();
            body.add("method", "post");
            body.add("format", "json");
            body.add("app_id", ""+ mActivity.getResources().getString(R.string.app_id));
            body.add("device_id", android_id);
            // All five flags are posted, including recomennd_item_push, recommend_menu_push and
            // hair_pushu, which this screen never edits. They are sent with their loaded values.
            body.add("news_push", "" + notificationSettings.getNews_push());
            body.add("recomennd_item_push", "" + notificationSettings.getRecomennd_item_push());
            body.add("recommend_menu_push", "" + notificationSettings.getRecommend_menu_push());
            body.add("hair_pushu", "" + notificationSettings.getHair_pushu());
            body.add("copupon_push", "" + notificationSettings.getCopupon_push());
            Log.d("request", "SET_NOTIFIER_MODE : " + body.toString());
            // The response is only logged; no result code is checked.
            String result = HttpHelper.getData("https://api.example/index.php/services/device/setNotifierMode", body);
            Log.d("response", "SET_NOTIFIER_MODE : " + result);
        }

        @Override
        public void end() {
            dismissProgressDialog();
            // The reload brings the switches and the SharedPreferences cache back in line with
            // what the server stored.
            performLoadSettings();
        }
    };
}
