/*
 * Tests the settings tab, page 4 of MainActivity's pager, against StandIn.server. openSettings
 * seeds a member with a direct setMemberInfo post and caches the switch states in preferences,
 * then launches the app and waits for the tab's first load. Every edit runs inside reload, which
 * waits for the list to get a new adapter, so assertions only see what the tab loaded after the
 * server answered. Each test pairs what the tab shows with the device's server JSON ("values",
 * "notifier"); the leaving tests check whether the record is gone.
 */
package jp.co.melsalor.salonapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Assertions read expected texts from resources, so changes to those strings don't break them.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /** A member registered earlier (name, gender 2, optional birthday); opens the settings tab once it has loaded. */
    private MainActivity openSettings(String device, String birthday) throws Exception {
        StandIn.start(device);
        // Seeds the member on the server before launch, as an earlier registration would; tests
        // pass "" when they want no birthday.
        StandIn.post("member/setMemberInfo", device, "name1", "山田", "name2", "花子", "gender", "2", "birthday", birthday);
        // the switches' last known state, as an earlier visit cached it
        RuntimeEnvironment.getApplication().getSharedPreferences("pref_misepuri", Context.MODE_PRIVATE).edit()
                .putBoolean("news_notification", true).putBoolean("coupon_notification", true).commit();
        MainActivity main = StandIn.launchMain();
        // Selects the settings tab; reload with an empty action then just waits for its first
        // load.
        main.changeTab(4);
        reload(main, () -> { });
        return main;
    }

    private static View settings(MainActivity main) {
        return main.findViewById(R.id.setting_layout);
    }

    /** Runs the action and waits until the settings have been loaded again. */
    private static void reload(MainActivity main, Runnable action) {
        // The adapter is captured before the action, and identity is compared with it: a new
        // adapter is the sign that a reload finished. If the tab reused its adapter, reload would
        // time out after 20 seconds.
        ListAdapter before = ((ListView) settings(main).findViewById(R.id.listView)).getAdapter();
        action.run();
        StandIn.waitFor(() -> {
            ListView now = settings(main).findViewById(R.id.listView);
            return now.getAdapter() != null && now.getAdapter() != before && !main.isShowningDialog();
        });
    }

    /** The content view of the member row at position (rows follow the stand-in's field list). */
    private static TextView row(MainActivity main, int position) {
        ListView list = settings(main).findViewById(R.id.listView);
        // ListView.getChildAt counts only laid-out children, so position matches the row index
        // only while the list sits at its top.
        return list.getChildAt(position).findViewById(R.id.content);
    }

    @Test
    public void showsTheMemberAndSavesAnEditedField() throws Exception {
        MainActivity main = openSettings("settings-edit", "1990-3-5");
        View view = settings(main);
        List<String> texts = StandIn.texts(view);
        // Gender 2 is shown as genders[1], so the stored value is one more than the array index;
        // birthday 1990-3-5 is shown as 3月5日, month and day only.
        assertTrue(texts.toString(), texts.containsAll(List.of("山田", "花子", res.getStringArray(R.array.genders)[1], "3月5日", "1.0.0")));
        assertEquals(View.VISIBLE, view.findViewById(R.id.privacyBase).getVisibility());
        // Both switches are checked, matching the true values cached in preferences by
        // openSettings.
        assertTrue(((Switch) view.findViewById(R.id.newsNotification)).isChecked());
        assertTrue(((Switch) view.findViewById(R.id.couponNotification)).isChecked());

        row(main, 0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialogEditText)).setText("佐藤");
        // The positive button saves the edit and triggers a reload; the new name then appears both
        // in row 0 and on the server.
        reload(main, () -> dialog.findViewById(R.id.dialogPositive).performClick());
        assertEquals("佐藤", row(main, 0).getText().toString());
        assertEquals("佐藤", StandIn.server.device("settings-edit").getJSONObject("values").getString("name1"));
    }

    @Test
    public void fieldNotFilledInShowsTheDefaultText() throws Exception {
        MainActivity main = openSettings("settings-unfilled", ""); // the stand-in answers the empty nickname as null
        // Row 4 shows the default text because the nickname came back null.
        assertEquals(res.getString(R.string.fragment_setting_default_text), row(main, 4).getText().toString());
    }

    @Test
    public void pickersSaveTheChoiceAndTheBirthday() throws Exception {
        MainActivity main = openSettings("settings-pick", "");
        TextView birthday = settings(main).findViewById(R.id.birthday);
        assertEquals(res.getString(R.string.fragment_setting_default_text), birthday.getText().toString());
        birthday.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January: shown as 1月31日 and stored as "1985-01-31", zero-padded, unlike the
        // registration form's unpadded date.
        picker.updateDate(1985, 0, 31);
        reload(main, () -> picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEquals("1月31日", ((TextView) settings(main).findViewById(R.id.birthday)).getText().toString());

        row(main, 7).performClick(); // 年代
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.dialogList);
        // List position 2 is shown as generations[2] and stored as 3, the same one-based shift as
        // gender.
        reload(main, () -> choices.performItemClick(null, 2, 2));
        assertEquals(res.getStringArray(R.array.generations)[2], row(main, 7).getText().toString());
        JSONObject values = StandIn.server.device("settings-pick").getJSONObject("values");
        assertEquals("1985-01-31", values.getString("birthday"));
        assertEquals(3, values.getInt("generation"));
    }

    @Test
    public void switchSavesTheNotifierMode() throws Exception {
        MainActivity main = openSettings("settings-switch", "");
        reload(main, () -> settings(main).findViewById(R.id.couponNotification).performClick());
        assertFalse(((Switch) settings(main).findViewById(R.id.couponNotification)).isChecked());
        JSONObject notifier = StandIn.server.device("settings-switch").getJSONObject("notifier");
        // With coupons switched off and news left on, the server holds 2 for copupon_push and 1
        // for news_push.
        assertEquals(2, notifier.getInt("copupon_push"));
        assertEquals(1, notifier.getInt("news_push"));
    }

    @Test
    public void leavingDeletesTheMemberAndCloses() throws Exception {
        MainActivity main = openSettings("settings-leave", "");
        settings(main).findViewById(R.id.member_delete).performClick();
        // Confirms the leave dialog; success is a second dialog, and the server then has no record
        // for the device.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        StandIn.waitFor(() -> StandIn.dialogTexts().contains("退会しました"));
        assertNull(StandIn.server.device("settings-leave"));
        // Only confirming the success dialog finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void failedLeavingSaysSo() throws Exception {
        MainActivity main = openSettings("settings-leave-fail", "");
        StandIn.post("member/deleteMember", "settings-leave-fail"); // gone already: the stand-in answers 204
        settings(main).findViewById(R.id.member_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        StandIn.waitFor(() -> StandIn.dialogTexts().contains("退会処理に失敗しました"));
        // On failure the activity stays open.
        assertFalse(main.isFinishing());
    }

    @Test
    public void agreementAndPrivacyOpenTheirPages() throws Exception {
        MainActivity main = openSettings("settings-pages", "");
        settings(main).findViewById(R.id.agreement).performClick();
        FunctionActivity agreement = StandIn.open(main, FunctionActivity.class);
        // The agreement page is only checked for some text; the privacy page below is checked for
        // its exact texts in order.
        assertTrue(StandIn.texts(agreement.findViewById(R.id.container)).size() > 0);

        settings(main).findViewById(R.id.privacyButton).performClick();
        FunctionActivity privacy = StandIn.open(main, FunctionActivity.class);
        assertEquals(List.of("個人情報の取り扱いについて",
                "ご登録いただいた個人情報は、ご予約・ご案内の目的にのみ利用し、第三者に提供することはありません。"),
                StandIn.texts(privacy.findViewById(R.id.container)));
    }
}
