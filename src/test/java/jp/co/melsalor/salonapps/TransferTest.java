package jp.co.melsalor.salonapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.co.melsalor.salonapps.activity.ChangeMobileActivity;
import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.activity.InitialActivity;
import jp.co.melsalor.salonapps.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /**
     * The Robolectric application, used here for string resources, the clipboard service and
     * shared preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The member number and transfer code the stand-in gives another device (what that device's "25" screen shows). */
    private static String[] codeOf(String device) throws Exception {
        JSONObject d = StandIn.post("device/getDeviceTranferCode", device).getJSONArray("data").getJSONObject(0);
        return new String[]{d.getString("member_no"), d.getString("transfer_code")};
    }

    /** Launches the app and taps the settings tab's entry (changeMobile "25", hikitugi "35"); returns the screen it opens. */
    private static FunctionActivity openFromSettings(String device, int entry) {
        StandIn.start(device);
        MainActivity main = StandIn.launchMain();
        main.changeTab(4);
        main.findViewById(entry).performClick();
        // Gives back the FunctionActivity that the click started, as StandIn.open finds it from
        // main, so callers work with the new screen and not with main.
        return StandIn.open(main, FunctionActivity.class);
    }

    /** Types the member number and code and taps 引継ぐ. */
    private static void enter(Activity screen, String memberNo, String code) {
        ((EditText) screen.findViewById(R.id.inputuser)).setText(memberNo);
        ((EditText) screen.findViewById(R.id.inputCode)).setText(code);
        screen.findViewById(R.id.hikitugiButton).performClick();
    }

    private void awaitDialog(int text) {
        StandIn.waitFor(() -> StandIn.dialogTexts().contains(app.getString(text)));
    }

    private static void tapOk() {
        // Presses the positive button of the most recently shown dialog; callers use it only once
        // that dialog is known to be up.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
    }

    private static String next(Activity from) {
        // Takes the next intent the activity started, as Robolectric records it, and gives its
        // target class name; if nothing was started the intent is null and this throws.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsTheCodeAndCopiesIt() throws Exception {
        FunctionActivity screen = openFromSettings("transfer-show", R.id.changeMobile);
        TextView code = screen.findViewById(R.id.nowCode);
        // The code is filled in once the request finishes, so the checks below wait for a
        // non-empty view.
        StandIn.waitFor(() -> code.length() > 0);
        JSONObject device = StandIn.server.device("transfer-show");
        String memberNo = device.getString("member_no");
        assertEquals(memberNo, ((TextView) screen.findViewById(R.id.MenberNO)).getText().toString());
        assertEquals(device.getJSONObject("transfer").getString("code"), code.getText().toString());

        screen.findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Both values go on two labelled lines; with member number 1001 and code 004213, the
        // second line ends in 004213.
        assertEquals("アプリユーザーID: " + memberNo + "\n引継ぎ用パスコード: " + code.getText(),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The copy confirmation is checked at once, without waiting, since no request is involved.
        assertTrue(StandIn.dialogTexts().contains("クリップボードにコピーしました"));
    }

    @Test
    public void mailsTheCodeOnlyToAnAddress() throws Exception {
        FunctionActivity screen = openFromSettings("transfer-mail", R.id.changeMobile);
        // Waits until isShowningDialog is false, so that the mail button's dialog becomes the
        // latest dialog rather than the loading one.
        StandIn.waitFor(() -> !screen.isShowningDialog());
        for (String address : new String[]{"hanako@salon", "hanako@salon.example"}) {
            screen.findViewById(R.id.mail).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.dialogEditText)).setText(address);
            dialog.findViewById(R.id.dialogPositive).performClick();
            if (address.equals("hanako@salon")) {
                assertTrue(StandIn.dialogTexts().contains("メールアドレスを正しく入力してください"));
                assertFalse(StandIn.server.device("transfer-mail").has("mailed_to"));
                // Closes the error so that the next pass opens a fresh mail dialog.
                tapOk();
            }
        }
        StandIn.waitFor(() -> StandIn.dialogTexts().contains("送信しました"));
        assertEquals("hanako@salon.example", StandIn.server.device("transfer-mail").getString("mailed_to"));
    }

    @Test
    public void takesOverAnAccountFromSettings() throws Exception {
        // The old device must exist and hold an issued code before the new device can take its
        // member over.
        StandIn.start("transfer-old");
        String[] old = codeOf("transfer-old");
        FunctionActivity screen = openFromSettings("transfer-new", R.id.hikitugi);
        enter(screen, old[0], old[1]);
        awaitDialog(R.string.hikitugi_ok);
        assertEquals(old[0], StandIn.server.device("transfer-new").getString("member_no"));
        assertNull(StandIn.server.device("transfer-old"));
        tapOk();
        // Confirming the success dialog starts MainActivity and finishes the transfer screen.
        assertEquals(MainActivity.class.getName(), next(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongOrUsedCodeIsRefused() throws Exception {
        StandIn.start("transfer-taken");
        String[] old = codeOf("transfer-taken");
        FunctionActivity screen = openFromSettings("transfer-refused", R.id.hikitugi);
        String memberNo = StandIn.server.device("transfer-refused").getString("member_no");
        enter(screen, old[0], old[1] + "9");
        awaitDialog(R.string.hikitugi_error);
        tapOk();

        // Another device takes the member over first with the right code, which marks that code
        // used; the same pair entered next is therefore refused with 302.
        StandIn.post("device/setTransferDeviceNew", "transfer-other", "member_no", old[0], "transfer_code", old[1]);
        enter(screen, old[0], old[1]);
        awaitDialog(R.string.hikitugi_error302);
        // A refused takeover leaves this device with its own member number.
        assertEquals(memberNo, StandIn.server.device("transfer-refused").getString("member_no"));
    }

    @Test
    public void takesOverFromTheInitialScreen() throws Exception {
        // This flow is checked through StandIn.asking, not StandIn.server.
        StandIn.startAsking("transfer-first");
        String[] old = codeOf("transfer-first-old");
        // The initial screen is built from StandIn.launch()'s intent and set up through its
        // lifecycle before its takeover button is tapped.
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class, StandIn.launch()).setup().get();
        initial.findViewById(R.id.takeOverButton).performClick();
        ChangeMobileActivity screen = StandIn.open(initial, ChangeMobileActivity.class);

        enter(screen, old[0], ""); // an empty field sends nothing
        // No dialog at all shows that the empty field stopped the request and that no error was
        // raised.
        assertNull(ShadowDialog.getLatestDialog());

        enter(screen, old[0], old[1]);
        awaitDialog(R.string.hikitugi_ok);
        assertEquals(old[0], StandIn.asking.device("transfer-first").getString("member_no"));
        // The taken-over member number is also kept in the pref_misepuri preferences.
        assertEquals(old[0], app.getSharedPreferences("pref_misepuri", Context.MODE_PRIVATE).getString("member_no", null));
        tapOk();
        assertEquals(MainActivity.class.getName(), next(screen));
    }
}
