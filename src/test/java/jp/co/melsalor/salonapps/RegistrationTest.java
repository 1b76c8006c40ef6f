/*
 * Drives member registration end to end, against the SalonServer that StandIn.startAsking points
 * the app at. Each test launches through SplashActivity, lands on InitialActivity and taps its
 * register button to reach UserRegistrationActivity. The helpers address form rows by their child
 * index in the contents layout, so a change in row order breaks every test here. Results are
 * checked on two sides: the app side through the next started activity and the isFirstRun
 * preference, and the server side through the device's JSON ("registered", "values"). Each test
 * uses its own device id, so the shared server keeps their records apart.
 */
package jp.co.melsalor.salonapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.melsalor.salonapps.activity.InitialActivity;
import jp.co.melsalor.salonapps.activity.MainActivity;
import jp.co.melsalor.salonapps.activity.UserRegistrationActivity;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /** A new device on a salon that asks to register: the initial screen's 会員登録 opens the form, loaded. */
    private static UserRegistrationActivity openForm(String device) {
        // Must run before the launch: it points salonapps.server at the server whose data has
        // question_display 1, which is what leads Splash to InitialActivity.
        StandIn.startAsking(device);
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class, StandIn.launch()).setup().get();
        initial.findViewById(R.id.registerButton).performClick();
        UserRegistrationActivity form = StandIn.open(initial, UserRegistrationActivity.class);
        // Both conditions are needed: rows can exist while the loading dialog still covers the
        // form and would swallow the taps that follow.
        StandIn.waitFor(() -> rows(form).getChildCount() > 0 && !form.isShowningDialog());
        return form;
    }

    private static LinearLayout rows(Activity form) {
        return form.findViewById(R.id.contents);
    }

    /** Row i of the form: 0 name, 1 furigana, 2 nickname, 3 gender, 4 birthday, 5 generation, ... 10 mail, 11 shop. */
    private static View row(Activity form, int i) {
        // ViewGroup.getChildAt returns null for an index past the last row, so a wrong index shows
        // up as a NullPointerException in the caller.
        return rows(form).getChildAt(i);
    }

    /** Fills the required rows: the name pair and the gender (second choice). */
    private static void fillRequired(Activity form) {
        ((EditText) row(form, 0).findViewById(R.id.lastName)).setText("山田");
        ((EditText) row(form, 0).findViewById(R.id.firstName)).setText("花子");
        // The gender row opens a list dialog; list position 1 is stored as gender 2, as the first
        // test's final assertion shows.
        row(form, 3).findViewById(R.id.itemText).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogList)).performItemClick(null, 1, 1);
    }

    private static String next(Activity from) {
        // Waits because the start can follow a server round trip; peek leaves the intent in place,
        // and get then consumes it so a later call sees only later starts.
        StandIn.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static boolean firstRun() {
        // Defaults to true, so asserting false proves the app actually wrote the flag.
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref_misepuri", Context.MODE_PRIVATE).getBoolean("isFirstRun", true);
    }

    @Test
    public void registeringStoresTheMemberAndOpensTheTabs() throws Exception {
        UserRegistrationActivity form = openForm("registration-new");
        assertEquals("会員登録", ((TextView) form.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("お客様情報をご登録ください。ご登録いただくとクーポンやお知らせをお届けします。",
                ((TextView) form.findViewById(R.id.content)).getText().toString());
        assertEquals(12, rows(form).getChildCount());
        View submit = form.findViewById(R.id.submitButton);
        // Submit stays disabled until the name pair and the gender are filled; fillRequired is the
        // step that enables it.
        assertFalse(submit.isEnabled());
        fillRequired(form);
        assertTrue(submit.isEnabled());

        row(form, 4).findViewById(R.id.itemText).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 2 is March: shown as 1990年03月05日 but sent as
        // 1990-3-5, unpadded.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> !picker.isShowing()); // the dialog's buttons answer through the main looper
        assertEquals("1990年03月05日", ((TextView) row(form, 4).findViewById(R.id.itemText)).getText().toString());
        ((EditText) row(form, 10).findViewById(R.id.itemText)).setText("hanako@salon.example");
        submit.performClick();
        assertEquals(MainActivity.class.getName(), next(form));
        assertFalse(firstRun());

        JSONObject member = StandIn.asking.device("registration-new");
        assertTrue(member.getBoolean("registered"));
        JSONObject values = member.getJSONObject("values");
        // Joins five fields into one string so a single failure shows every mismatch at once.
        assertEquals("山田 花子 2 1990-3-5 hanako@salon.example", values.getString("name1") + " " + values.getString("name2") + " "
                + values.getInt("gender") + " " + values.getString("birthday") + " " + values.getString("mail"));
    }

    @Test
    public void badEntryShowsTheInputErrorAndSkipOpensTheTabs() throws Exception {
        UserRegistrationActivity form = openForm("registration-bad");
        fillRequired(form);
        ((EditText) row(form, 10).findViewById(R.id.itemText)).setText("hanako");
        form.findViewById(R.id.submitButton).performClick();
        // The mail "hanako" has no domain part; the error dialog appears and the device stays
        // unregistered.
        StandIn.waitFor(() -> StandIn.dialogTexts().contains("入力内容に誤りがあります"));
        assertFalse(StandIn.asking.device("registration-bad").getBoolean("registered"));
        // Dismisses the error dialog so the skip button can take the tap.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();

        form.findViewById(R.id.skipButton).performClick();
        assertEquals(MainActivity.class.getName(), next(form));
        // Skipping clears isFirstRun just as registering does.
        assertFalse(firstRun());
    }

    @Test
    public void emptiedOptionalFieldIsSentEmpty() throws Exception {
        UserRegistrationActivity form = openForm("registration-emptied");
        fillRequired(form);
        EditText nickname = row(form, 2).findViewById(R.id.itemText);
        nickname.setText("はな");
        // Typing and then clearing checks that the emptied value is the one sent, not the last
        // non-empty text.
        nickname.setText("");
        form.findViewById(R.id.submitButton).performClick();
        assertEquals(MainActivity.class.getName(), next(form));
        assertEquals("", StandIn.asking.device("registration-emptied").getJSONObject("values").getString("nick_name"));
    }

    @Test
    public void answersStayWhenTheScreenPausesAndResumes() {
        UserRegistrationActivity form = openForm("registration-pause");
        ((EditText) row(form, 2).findViewById(R.id.itemText)).setText("はな");
        // Pauses and resumes the same instance without recreating it; the wait covers a reload
        // that resume may start.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(form);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(form);
        StandIn.waitFor(() -> !form.isShowningDialog());
        assertEquals("はな", ((EditText) row(form, 2).findViewById(R.id.itemText)).getText().toString());
    }

    @Test
    public void submitBeforeTheFormLoadedShowsTheError() {
        StandIn.startAsking("registration-unloaded");
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class, StandIn.launch()).setup().get();
        // Set after Splash has finished, so only the form's own load goes to the unreachable
        // address; every other test resets the property through start.
        System.setProperty("salonapps.server", "http://127.0.0.1:1"); // the form's load gets no answer
        initial.findViewById(R.id.registerButton).performClick();
        UserRegistrationActivity form = StandIn.open(initial, UserRegistrationActivity.class);
        StandIn.waitFor(() -> !form.isShowningDialog());
        // Even after the failed load, submit is enabled, and it leads to the input error rather
        // than to the tabs.
        assertTrue(form.findViewById(R.id.submitButton).isEnabled());
        form.findViewById(R.id.submitButton).performClick();
        StandIn.waitFor(() -> StandIn.dialogTexts().contains("入力内容に誤りがあります"));
    }
}
