/*
 * Runs a member registration screen: it fetches the form definition from the server, builds one
 * input row per field and posts the answers back. onResume checks the network and starts
 * loadCallBack while no rows exist. loadCallBack's end builds a QuestionViewHolder for each
 * question. Every row writes its answer into the shared mInfo.getValues() object and calls
 * checkAllFilled to enable or disable submit. Submit runs sendInfoCallBack, which posts one value
 * per server field. A "200" result or the skip button opens MainActivity, clears the isFirstRun
 * preference and closes this screen.
 */
package jp.co.melsalor.salonapps.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.co.melsalor.salonapps.R;
import jp.co.melsalor.salonapps.common.CallBack;
import jp.co.melsalor.salonapps.common.DataHelper;
import jp.co.melsalor.salonapps.common.HttpHelper;
import jp.co.melsalor.salonapps.common.NetworkCheck;
import jp.co.melsalor.salonapps.model.Question;
import jp.co.melsalor.salonapps.model.UserInfo;
import jp.co.melsalor.salonapps.view.OkDialog;
import jp.co.melsalor.salonapps.view.SpinnerDialog;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistrationActivity extends BaseActivity {

    private LayoutInflater mInflater;

    private TextView toolbarTitle;
    private TextView messageView;
    private LinearLayout contentsLinear;
    private View skipButton;
    private View submitButton;

    /**
     * Null until a load returns code "200". Each such load replaces it with a new UserInfo holding
     * an empty Value, which the rows then fill as the user answers.
     */
    private UserInfo mInfo;

    /**
     * Read from the "back" intent extra, which defaults to true. It decides whether the toolbar
     * shows a back arrow and how the back key behaves in onKeyDown.
     */
    private boolean back;
    /**
     * Set to true by the loader when any question it adds is required. Nothing in this class sets
     * it back to false, so it stays true across later loads.
     */
    private boolean need = false;
    /**
     * Screen text taken from the "content" member of a successful load and shown in messageView.
     */
    private String message;
    private String title;
    /**
     * Raw "is_later_registration" string from the last successful load. While it is null, the
     * loader treats skipping as allowed.
     */
    private String Later_registration;

    /**
     * Holds one holder per rendered row, in screen order. onResume reloads only while this list is
     * empty.
     */
    private List<QuestionViewHolder> viewHolders = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registration);

        // Registered at the start of onCreate, ahead of the click listeners below that log through
        // Crashlytics.
        Fabric.with(this, new Crashlytics());

        mInflater = this.getLayoutInflater();

        toolbarTitle = findViewById(R.id.toolbar_title);
        messageView = findViewById(R.id.content);
        skipButton = findViewById(R.id.skipButton);
        submitButton = findViewById(R.id.submitButton);
        contentsLinear = findViewById(R.id.contents);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        // When the extra is absent this is true. When false, no navigation icon is set and
        // onKeyDown blocks the back key.
        back = getIntent().getBooleanExtra("back", true);
        if (back) {
            mToolbar.setNavigationIcon(R.drawable.back_arrow);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Crashlytics.log("UserRegistrationActivity : back_arrow");
                    finish();
                }
            });
        }

        // The button can be disabled by checkAllFilled or by the loader when required questions
        // exist; the request itself is built in sendInfoCallBack.
        findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Crashlytics.log("UserRegistrationActivity : submitButton");
                performSendInfo();
            }
        });

        // Skipping goes through changeActivity, so it also marks the first run done and finishes
        // this screen. The loader hides this button when canSkip is false.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crashlytics.log("UserRegistrationActivity : skipButton");
                changeActivity(MainActivity.class);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With back disabled, the back key calls isShowningDialog and is reported as unhandled;
        // every other key goes to the base class.
        if (!back) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // 戻るキーは無効
                isShowningDialog();
                return false;
            }
            return super.onKeyDown(keyCode, event);
        }

        // With back enabled, the back key closes the screen. Other keys return false here without
        // reaching the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Offline, a non-cancelable dialog is shown whose OK opens InitialActivity and closes this
        // screen with a slide animation. The early return skips loading the form.
        if (!NetworkCheck.isNetworkConnected(this, false)) {
            dismissProgressDialog();
            OkDialog okDialog = new OkDialog(UserRegistrationActivity.this)
                    .setTitleVisibility(false)
                    .setContent(getResources().getString(R.string.network_timeout))
                    .setButton("OK", new OkDialog.OnClickListener() {
                        @Override
                        public void onClick() {
                            Intent intent = new Intent(UserRegistrationActivity.this, InitialActivity.class);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                        }
                    });
            okDialog.setCancelable(false);
            okDialog.show();
            return;
        }
        // Loads until the form has rows. A later resume keeps the rows and the answers typed in
        // them; a failed or empty load is tried again.
        if (viewHolders.isEmpty()) {
            performLoadForm();
        }
    }

    /**
     * Submit is enabled only when every holder reports isFilled(), so an empty list enables it.
     * Text watchers and the list dialog call this after each change; the loader's end does not,
     * and only disables the button when a required question exists.
     */
    private void checkAllFilled() {
        boolean allFilled = true;
        for (QuestionViewHolder holder : viewHolders) {
            if (!holder.isFilled()) {
                allFilled = false;
                break;
            }
        }

        if (allFilled) {
            submitButton.setEnabled(true);
            submitButton.setBackgroundResource(R.drawable.activity_button_background_selector);
        } else {
            submitButton.setEnabled(false);
            submitButton.setBackgroundResource(R.color.fragment_activity_button_selected);
        }
    }

    /**
     * Any target activity is started. Only MainActivity also stores isFirstRun = false and
     * finishes this screen; for other targets this screen stays on the back stack.
     */
    private void changeActivity(Class c) {
        Intent intent;
        intent = new Intent(UserRegistrationActivity.this, c);
        startActivity(intent);
        if (MainActivity.class.equals(c)) {
            SharedPreferences.Editor editor = getSharedPreferences(this).edit();
            editor.putBoolean("isFirstRun", false);
            editor.apply();
            finish();
        }
    }

    /**
     * Hands sendInfoCallBack to DataHelper; the request fields and the result handling live in
     * that callback.
     */
    private void performSendInfo() {
        new DataHelper(this, sendInfoCallBack).execute();
    }

    /**
     * Hands loadCallBack to DataHelper; the callback's end method rebuilds the rows and the
     * buttons.
     */
    private void performLoadForm() {
        new DataHelper(this, loadCallBack).execute();
    }

    /**
     * Builds one form row from a question type and keeps the row's filled state. Type 1 is a
     * surname and given-name pair, type 2 a list picked through SpinnerDialog, type 3 a date
     * picker, and any other value a single text box. Answers go straight into mInfo.getValues(),
     * not into the holder.
     */
    class QuestionViewHolder {

        private int type;
        private boolean isNeeded;
        private View mView;
        private String title;
        private String fieldName;
        private Context mContext;
        private Calendar calendar;
        private List<String> array;
        /**
         * Raw answered flag, set by the text watcher or by a list pick. isFilled() consults it
         * only for required rows.
         */
        private boolean isFilled;

        public QuestionViewHolder(int type, String fieldName, String title, boolean isNeeded) {
            this.type = type;
            this.isNeeded = isNeeded;
            this.title = title;
            this.fieldName = fieldName;

            // Context used for resources and dialogs. It is the enclosing activity, so a holder
            // must not outlive it.
            mContext = UserRegistrationActivity.this;

            if (type == 1) {
                mView = mInflater.inflate(R.layout.item_user_registration_user_name, null);
                EditText firstName = mView.findViewById(R.id.firstName);
                EditText lastName = mView.findViewById(R.id.lastName);
                firstName.addTextChangedListener(mTextWatcher);
                lastName.addTextChangedListener(mTextWatcher);

                InputFilter[] lastNameFilterArray = new InputFilter[1];
                InputFilter[] firstNameFilterArray = new InputFilter[1];
                String firstNameHint = "";
                String lastNameHint = "";

                // The loader merges each name pair into one question named after whichever half it
                // met second, so either name of a pair must select the same hints and length
                // limits: 20 characters per box for names, 30 for furigana.
                if ("name1".equals(fieldName) || "name2".equals(fieldName)) {
                    firstNameHint = "名";
                    lastNameHint = "姓";
                    lastNameFilterArray[0] = new InputFilter.LengthFilter(20);
                    firstNameFilterArray[0] = new InputFilter.LengthFilter(20);
                } else if ("furigana1".equals(fieldName) || "furigana2".equals(fieldName)) {
                    firstNameHint = "メイ";
                    lastNameHint = "セイ";
                    lastNameFilterArray[0] = new InputFilter.LengthFilter(30);
                    firstNameFilterArray[0] = new InputFilter.LengthFilter(30);
                }

                firstName.setFilters(firstNameFilterArray);
                lastName.setFilters(lastNameFilterArray);
                firstName.setHint(firstNameHint);
                lastName.setHint(lastNameHint);

            } else if (type == 2) {
                mView = mInflater.inflate(R.layout.item_user_registration_text, null);
                // Not focusable but clickable, so a tap opens the picker dialog instead of the
                // keyboard. No text watcher is attached, so only a pick marks this row filled.
                mView.findViewById(R.id.itemText).setFocusable(false);
                mView.findViewById(R.id.itemText).setClickable(true);
                EditText editText = mView.findViewById(R.id.itemText);
                editText.setHint("未設定");

                mView.findViewById(R.id.itemText).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The list is rebuilt on every tap. For "shop" it is read from
                                // mInfo at tap time, in shop_list order, so a picked index lines
                                // up with getShop_list() below.
                                if ("gender".equals(fieldName)) {
                                    array = Arrays.asList(mContext.getResources().getStringArray(R.array.genders));
                                } else if ("generation".equals(fieldName)) {
                                    array = Arrays.asList(mContext.getResources().getStringArray(R.array.generations));
                                } else if ("shop".equals(fieldName)) {
                                    array = new ArrayList<>();
                                    for (UserInfo.Shop shop : mInfo.getShop_list()) {
                                        array.add(shop.getShop_name());
                                    }
                                }

                                // Array is still null here only when the field is none of the
                                // three known lists and no earlier tap set it; the tap is then
                                // ignored.
                                if (array == null) {
                                    return;
                                }

                                ArrayAdapter adapter = new ArrayAdapter<>(
                                        mContext,
                                        android.R.layout.simple_list_item_1,
                                        array);

                                SpinnerDialog dialog = new SpinnerDialog(mContext);
                                dialog.setTitle(title)
                                        .setContentVisibility(false)
                                        .setListView(adapter)
                                        .setTag(fieldName)
                                        .setOnClickListener(new SpinnerDialog.OnClickListener() {
                                            @Override
                                            public void onClick(Object tag, int where) {
                                                EditText editText = mView.findViewById(R.id.itemText);
                                                editText.setText(array.get(where));

                                                if ("gender".equals(tag)) {
                                                    // Gender and generation are stored 1-based: picking
                                                    // the third entry gives where = 2, so 3 is stored.
                                                    // Shop stores the picked shop's id rather than its
                                                    // position.
                                                    mInfo.getValues().setGender(where + 1);
                                                } else if ("generation".equals(tag)) {
                                                    mInfo.getValues().setGeneration(where + 1);
                                                } else if ("shop".equals(tag)) {
                                                    UserInfo.Shop shop = mInfo.getShop_list().get(where);
                                                    mInfo.getValues().setShop(shop.getId());
                                                }
                                                // A pick always counts as filled, because the dialog
                                                // offers no empty choice.
                                                isFilled = true;
                                                checkAllFilled();
                                            }
                                        })
                                        .show();
                            }
                        }
                );
            } else if (type == 3) {
                // The watcher is attached so that setText from the date picker runs
                // afterTextChanged and marks the row filled. "birthday" is not in the watcher's
                // switch, so only onDateSet stores the value.
                mView = mInflater.inflate(R.layout.item_user_registration_text, null);
                EditText editText = mView.findViewById(R.id.itemText);
                editText.addTextChangedListener(mTextWatcher);
                EditText editText1 = mView.findViewById(R.id.itemText);
                editText1.setHint("未設定");
                mView.findViewById(R.id.itemText).setFocusable(false);
                mView.findViewById(R.id.itemText).setClickable(true);

                // The picker first opens 30 years before today. onDateSet then moves calendar to
                // the picked date, so a later tap reopens on it.
                calendar = Calendar.getInstance();
                calendar.add(Calendar.YEAR, -30);
                final DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        calendar.set(year, month, day);

                        // DatePicker months are 0-based. Picking 5 March 1990 gives month 2,
                        // displayed as 1990年03月05日 but stored unpadded as "1990-3-5".
                        String display_month = String.format(Locale.JAPAN, "%1$02d", month + 1);
                        String display_day = String.format(Locale.JAPAN, "%1$02d", day);

                        EditText editText = mView.findViewById(R.id.itemText);
                        editText.setText(year + "年" + display_month + "月" + display_day + "日");
                        if ("birthday".equals(fieldName)) {
                            mInfo.getValues().setBirthday(year + "-" + (month + 1) + "-" + day);
                        }
                    }
                };

                mView.findViewById(R.id.itemText).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int year = calendar.get(Calendar.YEAR);
                                int month = calendar.get(Calendar.MONTH);
                                int day = calendar.get(Calendar.DAY_OF_MONTH);

                                DatePickerDialog datePickerDialog;
                                // From API 22 up the picker uses MaterialDialogTheme; older
                                // devices get the dark device-default theme.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    datePickerDialog = new DatePickerDialog(UserRegistrationActivity.this, R.style.MaterialDialogTheme, onDateSetListener, year, month, day);

                                } else {
                                    datePickerDialog = new DatePickerDialog(UserRegistrationActivity.this, DatePickerDialog.THEME_DEVICE_DEFAULT_DARK, onDateSetListener, year, month, day);
                                }

                                datePickerDialog.show();
                            }
                        });
            } else {
                mView = mInflater.inflate(R.layout.item_user_registration_text, null);
                EditText editText = mView.findViewById(R.id.itemText);
                editText.addTextChangedListener(mTextWatcher);

                int inputType = InputType.TYPE_CLASS_TEXT;
                String hint = "";
                InputFilter[] filterArray = new InputFilter[1];
                // Each known field gets a keyboard type, a hint and a length cap, for example 7
                // digits for zipcode and 15 for tel. An unknown field name keeps plain text with
                // an empty hint.
                switch (fieldName) {
                    case "nick_name":
                        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
                        hint = "30文字以内";
                        filterArray[0] = new InputFilter.LengthFilter(30);
                        break;
                    case "zipcode":
                        inputType = InputType.TYPE_CLASS_NUMBER;
                        hint = "ハイフンなし";
                        filterArray[0] = new InputFilter.LengthFilter(7);
                        break;
                    case "tel":
                        inputType = InputType.TYPE_CLASS_NUMBER;
                        hint = "ハイフンなし";
                        filterArray[0] = new InputFilter.LengthFilter(15);
                        break;
                    case "address":
                        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS;
                        hint = "200文字以内";
                        filterArray[0] = new InputFilter.LengthFilter(200);
                        break;
                    case "job":
                        inputType = InputType.TYPE_CLASS_TEXT;
                        hint = "20文字以内";
                        filterArray[0] = new InputFilter.LengthFilter(20);
                        break;
                    case "mail":
                        inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                        hint = "半角数字のメール形式";
                        filterArray[0] = new InputFilter.LengthFilter(100);
                        break;
                }
                editText.setInputType(inputType);
                editText.setFilters(filterArray);
                editText.setHint(hint);
            }

            // Every branch above inflates a view, so each row gets its title here. The needed
            // marker is made visible only for required rows.
            if (mView != null) {
                TextView textView = mView.findViewById(R.id.questionTitle);
                textView.setText(title);
                if (isNeeded) {
                    mView.findViewById(R.id.questionNeeded).setVisibility(View.VISIBLE);
                }
            }

        }

        /**
         * A field initializer runs before the constructor body in Java, so the constructor can
         * already attach this watcher to its boxes.
         */
        private TextWatcher mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both boxes are read whichever one changed, because the row's state depends on
                // the pair.
                if (type == 1) {
                    EditText firstNameET = mView.findViewById(R.id.firstName);
                    EditText lastNameET = mView.findViewById(R.id.lastName);
                    // A name row counts as filled only when both boxes hold text. Values are
                    // copied into mInfo then, and always for an optional row, so emptied boxes
                    // are sent empty.
                    isFilled = !TextUtils.isEmpty(firstNameET.getText()) && !TextUtils.isEmpty(lastNameET.getText());
                    if (isFilled || !isNeeded) {
                        if ("name1".equals(fieldName) || "name2".equals(fieldName)) {
                            // The box hinted 姓 or セイ (lastName) is stored as name1 or furigana1,
                            // and the firstName box as name2 or furigana2.
                            mInfo.getValues().setName1(lastNameET.getText().toString());
                            mInfo.getValues().setName2(firstNameET.getText().toString());
                        } else if ("furigana1".equals(fieldName) || "furigana2".equals(fieldName)) {
                            mInfo.getValues().setFurigana1(lastNameET.getText().toString());
                            mInfo.getValues().setFurigana2(firstNameET.getText().toString());
                        }
                    }
                } else {
                    String data = s.toString();

                    // An optional row copies its text into mInfo even when emptied. A required row
                    // copies only non-empty text; emptied, it keeps submit disabled.
                    isFilled = data.length() > 0;
                    if (isFilled || !isNeeded) {
                        // Field name is mapped to an index and the index to a setter. A field not
                        // listed, such as "birthday", leaves item at -1, so nothing is stored, but
                        // isFilled is still updated.
                        int item = -1;
                        switch (fieldName) {
                            case "nick_name":
                                item = 0;
                                break;
                            case "zipcode":
                                item = 1;
                                break;
                            case "tel":
                                item = 2;
                                break;
                            case "mail":
                                item = 3;
                                break;
                            case "address":
                                item = 4;
                                break;
                            case "job":
                                item = 5;
                                break;
                        }
                        switch (item) {
                            case 0:
                                mInfo.getValues().setNick_name(data);
                                break;
                            case 1:
                                mInfo.getValues().setZipcode(data);
                                break;
                            case 2:
                                mInfo.getValues().setTel(data);
                                break;
                            case 3:
                                mInfo.getValues().setMail(data);
                                break;
                            case 4:
                                mInfo.getValues().setAddress(data);
                                break;
                            case 5:
                                mInfo.getValues().setJob(data);
                                break;
                        }
                    }
                }
                // Runs after every edit, so clearing a required box disables submit at once.
                checkAllFilled();
            }
        };

        public View getView() {
            return mView;
        }

        /**
         * A row with no view or an optional row never blocks submit; a required row reports its
         * raw flag.
         */
        public boolean isFilled() {
            if (mView == null) {
                return true;
            }
            if (!isNeeded) {
                return true;
            }
            return isFilled;
        }

        /**
         * A name row returns {given name, surname}, in the reverse of the order the watcher stores
         * them. Types 2 and 7 return null; every other type returns its single box's text.
         */
        public String[] getData() {
            String[] answers = null;
            if (type == 1) {
                EditText firstNameEditText = mView.findViewById(R.id.firstName);
                EditText lastNameEditText = mView.findViewById(R.id.lastName);
                answers = new String[]{firstNameEditText.getText().toString(), lastNameEditText.getText().toString()};
            } else if (type != 2 && type != 7) {
                EditText editText = mView.findViewById(R.id.itemText);
                answers = new String[]{editText.getText().toString()};
            }
            return answers;
        }
    }

    /**
     * Posts the answers and moves on only when the server's error_code is "200".
     */
    private CallBack sendInfoCallBack = new CallBack() {
        // Kept on the callback instance and written only when a response parses, so it survives
        // between submits.
        private String resultCode;

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            // ANDROID_ID identifies the device, the same way the loader's request does.
            String id = Settings.Secure.getString(UserRegistrationActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
            FormBody.Builder formBodyBuilder = new FormBody.Builder();
            formBodyBuilder.add("method", "post");
            formBodyBuilder.add("format", "json");
            formBodyBuilder.add("app_id", getResources().getString(R.string.app_id));
            formBodyBuilder.add("device_id", id);

            // With no form loaded there is nothing to send; end() shows the error dialog.
            if (mInfo == null) {
                return;
            }

            // One form entry per server field, in server order. Both halves of a name pair are
            // sent separately even though they share one row.
            for (UserInfo.Field field : mInfo.getFields()) {
                String value = getValueFromFieldName(field.getField());
                formBodyBuilder.add(field.getField(), value);
            }

            Log.d("request", "SET_MEMBER_INFO : " + formBodyBuilder.toString());
            String jsonString = HttpHelper.getData("https://api.example/index.php/services/member/setMemberInfo", formBodyBuilder);
            Log.d("response", "SET_MEMBER_INFO : " + jsonString);
            // With no response body, resultCode is left as it was and end() decides from that.
            if (jsonString == null) {
                return;
            }

            try {
                JSONObject data = new JSONObject(jsonString);

                // error_code is read as a string; end() compares it with "200".
                resultCode = data.getString("error_code");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void end() {
            if ("200".equals(resultCode)) {
                changeActivity(MainActivity.class);
            } else {
                new OkDialog(UserRegistrationActivity.this)
                        .setTitle("エラー")
                        .setContent("入力内容に誤りがあります")
                        .setButton("OK", null)
                        .show();
            }

            // The progress dialog is dismissed after the navigation or the error dialog has been
            // started.
            dismissProgressDialog();
        }
    };

    /**
     * Fetches the form definition and, in end(), rebuilds the rows. Its fields carry results from
     * doWork to end().
     */
    private CallBack loadCallBack = new CallBack() {
        List<Question> questionList;
        boolean isError;
        boolean canSkip;

        @Override
        public void start() {
            showProgressDialog();
        }

        @Override
        public void doWork() {
            String id = Settings.Secure.getString(UserRegistrationActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
            FormBody.Builder formBodyBuilder = new FormBody.Builder();
            formBodyBuilder.add("method", "post");
            formBodyBuilder.add("format", "json");
            formBodyBuilder.add("app_id", getResources().getString(R.string.app_id));
            formBodyBuilder.add("device_id", id);
            // Apart from this "call" = "1" entry, the base parameters match the submit request.
            formBodyBuilder.add("call", "1");

            Log.d("request", "GET_MEMBER_INFO : " + formBodyBuilder.toString());
            String jsonString = HttpHelper.getData("https://api.example/index.php/services/member/getMemberInfo", formBodyBuilder);
            Log.d("response", "GET_MEMBER_INFO : " + jsonString);

            // Reset before the null check, so a failed request leaves an empty form rather than
            // the previous load's rows, and an earlier load's error does not block this one.
            questionList = new ArrayList<>();
            isError = false;
            if (jsonString == null) {
                return;
            }

            try {
                JSONObject data = new JSONObject(jsonString);
                String code = data.getString("error_code");
                if (code == null) {
                    return;
                }

                // Any code other than "200" raises no error, so questionList stays empty and end()
                // shows an empty form without an error dialog.
                if (code.equals("200")) {
                    Gson gson = new Gson();

                    JSONObject object = data.getJSONObject("data");
                    // Title, message and Later_registration are stored on the activity, so end()
                    // and later loads can read them.
                    title = object.getString("title");
                    message = object.getString("content");
                    Later_registration = object.getString("is_later_registration");

                    ArrayList<UserInfo.Field> fieldList = gson.fromJson(object.getJSONArray("fields").toString(), new TypeToken<ArrayList<UserInfo.Field>>() {
                    }.getType());
                    UserInfo.Privacy privacy = gson.fromJson(object.getJSONObject("privacy").toString(), UserInfo.Privacy.class);
                    ArrayList<UserInfo.Shop> shopList = gson.fromJson(object.getJSONArray("shop_list").toString(), new TypeToken<ArrayList<UserInfo.Shop>>() {
                    }.getType());

                    // A fresh Value means answers start empty after each successful load.
                    mInfo = new UserInfo();
                    mInfo.setValues(new UserInfo.Value());
                    mInfo.setFields(fieldList);
                    mInfo.setPrivacy(privacy);
                    mInfo.setShop_list(shopList);

                    // 姓・名の組は両方そろった時点で1つの質問にまとめる
                    boolean need_name1 = false, need_name2 = false, need_furigana1 = false, need_furigana2 = false;
                    // A name pair becomes one question, added when the second half is seen. For
                    // [name1 (essential 1), name2 (essential 0)], name1 only sets its flag and
                    // continues; name2 then falls through and adds a question named name2.
                    for (UserInfo.Field field : mInfo.getFields()) {
                        String fieldTitle;

                        // Fields without a known title are dropped here, so they get no row,
                        // though they are still sent on submit.
                        fieldTitle = getTitleFromFieldName(field);
                        if (fieldTitle == null) {
                            continue;
                        }

                        if ("name1".equals(field.getField())) {
                            need_name1 = true;
                            if (!need_name2) {
                                continue;
                            }
                        } else if ("name2".equals(field.getField())) {
                            need_name2 = true;
                            if (!need_name1) {
                                continue;
                            }
                        }

                        if ("furigana1".equals(field.getField())) {
                            need_furigana1 = true;
                            if (!need_furigana2) {
                                continue;
                            }
                        } else if ("furigana2".equals(field.getField())) {
                            need_furigana2 = true;
                            if (!need_furigana1) {
                                continue;
                            }
                        }

                        Question question = new Question();
                        question.setFieldName(field.getField());
                        question.setTitle(fieldTitle);
                        // Required status comes from the field that added the question. In the
                        // example above, the merged name question is optional, because name2 has
                        // essential 0.
                        question.setNeeded(field.getEssential() == 1);
                        if (field.getEssential() == 1) {
                            need = true;
                        }
                        question.setType(getInputTypeFromFieldName(field));
                        questionList.add(question);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                isError = true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("response", "GET_MEMBER_INFO : " + jsonString);
                isError = true;
            }
            // "1" allows skipping and "0" forbids it. Any other value leaves canSkip as the
            // previous load set it, and null allows skipping.
            if (Later_registration != null) {
                if (Later_registration.equals("1")) {
                    canSkip = true;
                } else if (Later_registration.equals("0")) {
                    canSkip = false;
                }
            } else {
                canSkip = true;
            }
        }

        @Override
        public void end() {
            // Only a parse or mapping exception lands here. The rows are left untouched, so
            // viewHolders stays empty on a first load and the next resume retries.
            if (isError) {
                dismissProgressDialog();
                new OkDialog(UserRegistrationActivity.this)
                        .setTitle("エラー")
                        .setContent("通信エラーが発生しました")
                        .show();
                return;
            }

            if (toolbarTitle != null) {
                toolbarTitle.setText(title);
            }
            if (message != null) {
                messageView.setText(message);
            }
            // The skip button is shown or removed with GONE depending on canSkip from doWork.
            if (canSkip) {
                skipButton.setVisibility(View.VISIBLE);
            } else {
                skipButton.setVisibility(View.GONE);
            }
            if (contentsLinear != null) {
                // Rows are rebuilt from scratch each load. The container is made visible only when
                // there is at least one question.
                contentsLinear.removeAllViews();
                if (questionList.size() > 0) {
                    contentsLinear.setVisibility(View.VISIBLE);
                }
                // Removing the list from itself empties it before the new holders are added.
                viewHolders.removeAll(viewHolders);
                for (Question question : questionList) {
                    QuestionViewHolder holder = new QuestionViewHolder(question.getType(), question.getFieldName(), question.getTitle(), question.isNeeded());
                    viewHolders.add(holder);
                    contentsLinear.addView(holder.getView());
                }
            }

            // Submit is disabled when any required question exists; otherwise it keeps its current
            // state.
            if (need) {
                submitButton.setEnabled(false);
                submitButton.setBackgroundResource(R.color.fragment_activity_button_selected);
            }

            dismissProgressDialog();
        }
    };

    /**
     * Returns the row title for a known field name, with both halves of each name pair sharing one
     * title. Null tells the loader to skip the field.
     */
    private String getTitleFromFieldName(UserInfo.Field field) {
        switch (field.getField()) {
            case "name2":
            case "name1":
                return getString(R.string.fragment_setting_field_15);
            case "furigana2":
            case "furigana1":
                return getString(R.string.fragment_setting_field_16);
            case "nick_name":
                return getString(R.string.fragment_setting_field_3);
            case "gender":
                return getString(R.string.fragment_setting_field_6);
            case "birthday":
                return getString(R.string.fragment_setting_field_7);
            case "zipcode":
                return getString(R.string.fragment_setting_field_4);
            case "address":
                return getString(R.string.fragment_setting_field_5);
            case "tel":
                return getString(R.string.fragment_setting_field_10);
            case "job":
                return getString(R.string.fragment_setting_field_13);
            case "mail":
                return getString(R.string.fragment_setting_field_14);
            case "shop":
                return getString(R.string.fragment_setting_field_12);
            case "generation":
                return getString(R.string.fragment_setting_field_11);
            default:
                return null;


        }
    }

    // 1: 姓名入力, 2: リスト選択, 3: 日付選択, 6: テキスト入力
    private int getInputTypeFromFieldName(UserInfo.Field field) {
        // Two-step mapping: the field name becomes an index, then the index becomes the row type.
        // "gender" becomes 4, then 2; "birthday" becomes 13, then 3; "nick_name" becomes 7, then
        // 6. An unknown name stays -1 and also falls to 6.
        int type = -1;
        switch (field.getField()) {
            case "name1":
                type = 0;
                break;
            case "name2":
                type = 1;
                break;
            case "furigana1":
                type = 2;
                break;
            case "furigana2":
                type = 3;
                break;
            case "gender":
                type = 4;
                break;
            case "generation":
                type = 5;
                break;
            case "shop":
                type = 6;
                break;
            case "nick_name":
                type = 7;
                break;
            case "zipcode":
                type = 8;
                break;
            case "address":
                type = 9;
                break;
            case "tel":
                type = 10;
                break;
            case "job":
                type = 11;
                break;
            case "mail":
                type = 12;
                break;
            case "birthday":
                type = 13;
                break;
        }
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
                type = 1;
                break;
            case 4:
            case 5:
            case 6:
                type = 2;
                break;
            case 13:
                type = 3;
                break;
            default:
                type = 6;
                break;
        }
        return type;
    }

    /**
     * Reads the answer stored for a field on submit. Integer answers are turned into decimal
     * strings, and unknown names send an empty string.
     */
    private String getValueFromFieldName(String fieldName) {
        switch (fieldName) {
            case "name1":
                return mInfo.getValues().getName1();
            case "name2":
                return mInfo.getValues().getName2();
            case "furigana1":
                return mInfo.getValues().getFurigana1();
            case "furigana2":
                return mInfo.getValues().getFurigana2();
            case "gender":
                return mInfo.getValues().getGender() + "";
            case "generation":
                return mInfo.getValues().getGeneration() + "";
            case "shop":
                return mInfo.getValues().getShop() + "";
            case "birthday":
                return mInfo.getValues().getBirthday();
            case "nick_name":
                return mInfo.getValues().getNick_name();
            case "zipcode":
                return mInfo.getValues().getZipcode();
            case "address":
                return mInfo.getValues().getAddress();
            case "tel":
                return mInfo.getValues().getTel();
            case "job":
                return mInfo.getValues().getJob();
            case "mail":
                return mInfo.getValues().getMail();
            default:
                return "";
        }
    }
}
