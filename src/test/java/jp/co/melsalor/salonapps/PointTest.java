/*
 * Robolectric tests of the point card: login and its refusals, the detail with balance and expiry,
 * the history, and the login-info change and logout. openPointCard starts the server, launches
 * MainActivity and optionally stores a card number and company code in pref_misepuri so the card
 * counts as logged in. It then taps the home's point-card button. Later steps find the shown
 * fragment through what R.id.container holds, and go back through the toolbar arrow or the back
 * key. Assertions read both the stored preferences and the server's card records.
 */
package jp.co.melsalor.salonapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.activity.MainActivity;
import jp.co.melsalor.salonapps.fragment.MypageLoginInfoChangeFragment;
import jp.co.melsalor.salonapps.fragment.PointAboutFragment;
import jp.co.melsalor.salonapps.fragment.PointCompanyCdErrorFragment;
import jp.co.melsalor.salonapps.fragment.PointDetailFragment;
import jp.co.melsalor.salonapps.fragment.PointFragment;
import jp.co.melsalor.salonapps.fragment.PointHistoryFragment;

@RunWith(RobolectricTestRunner.class)
public class PointTest {

    static SharedPreferences prefs() {
        // The tests seed this file before opening the card and read it after login, change and
        // logout.
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref_misepuri", Context.MODE_PRIVATE);
    }

    /** Launches the app and taps the home's point-card button ("12"); a stored card (cardNb > 0) counts as logged in. */
    static FunctionActivity openPointCard(String deviceId, long cardNb) {
        StandIn.start(deviceId);
        MainActivity main = StandIn.launchMain();
        // A cardNb of 0 or less stores nothing, so the login form is shown.
        if (cardNb > 0) {
            // The values are stored after launch but before the tap, so they are in place when the
            // point card opens.
            prefs().edit().putLong("cardNb", cardNb).putLong("companyCd", 1234).apply();
        }
        main.getWindow().getDecorView().findViewWithTag("12").performClick();
        FunctionActivity f = StandIn.open(main, FunctionActivity.class);
        // This returns once no dialog is showing, which does not mean a given fragment is up.
        // Callers use waitShown for that.
        StandIn.waitFor(() -> !f.isShowningDialog());
        return f;
    }

    static void type(FunctionActivity f, String id, String pass) {
        ((EditText) f.findViewById(R.id.loginId)).setText(id);
        ((EditText) f.findViewById(R.id.loginPass)).setText(pass);
    }

    static Fragment shown(FunctionActivity f) {
        // Returns null while the container holds no fragment.
        return f.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static void waitShown(FunctionActivity f, Class<? extends Fragment> type) {
        StandIn.waitFor(() -> type.isInstance(shown(f)) && !f.isShowningDialog());
    }

    /** The toolbar's back arrow (its navigation button). */
    static void tapBackArrow(FunctionActivity f) {
        // Every ImageButton child of the toolbar is clicked. The navigation arrow is expected to
        // be one of them.
        for (int i = 0; i < f.mToolbar.getChildCount(); i++) {
            if (f.mToolbar.getChildAt(i) instanceof ImageButton) {
                f.mToolbar.getChildAt(i).performClick();
            }
        }
        StandIn.waitFor(() -> true);
    }

    static void pressBackKey(FunctionActivity f) {
        // onKeyDown is called directly with a back key-down event, without going through key
        // dispatch.
        f.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        StandIn.waitFor(() -> true);
    }

    @Test
    public void loginStoresTheCardAndOpensTheDetail() {
        FunctionActivity f = openPointCard("point-login", 0);
        type(f, "taro01", "pass1234");
        f.findViewById(R.id.loginBtn).performClick();
        waitShown(f, PointDetailFragment.class);
        // The server maps taro01 to card 100000001 with company code 1234.
        assertEquals(100000001L, prefs().getLong("cardNb", -1));
        assertEquals(1234L, prefs().getLong("companyCd", -1));
        assertEquals("taro01", prefs().getString("pointLoginId", null));

        // back from the detail leaves the point card (the form under it would open the detail again)
        tapBackArrow(f);
        assertTrue(f.isFinishing());
    }

    @Test
    public void loginRefusalsShowTheErrorOrTheCompanyCodePage() {
        FunctionActivity f = openPointCard("point-wrong", 0);
        type(f, "taro01", "wrong");
        f.findViewById(R.id.loginBtn).performClick();
        StandIn.waitFor(() -> f.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals("ログインIDまたはパスワードが正しくありません", StandIn.texts(f.findViewById(R.id.errorComment1)).get(0));
        // -1 is the default here, so it shows that no card was stored.
        assertEquals(-1L, prefs().getLong("cardNb", -1));

        // no company code (the backend does not answer): the company-code page, whose button goes back
        System.setProperty("salonapps.server", "http://127.0.0.1:1");
        // The same form is submitted again, now to an address that does not answer.
        f.findViewById(R.id.loginBtn).performClick();
        waitShown(f, PointCompanyCdErrorFragment.class);
        f.findViewById(R.id.backButton).performClick();
        waitShown(f, PointFragment.class);
    }

    @Test
    public void forgotPasswordOpensTheResetPage() {
        FunctionActivity f = openPointCard("point-forgot", 0);
        f.findViewById(R.id.passwordForget).performClick();
        StandIn.waitFor(() -> shadowOf(f).peekNextStartedActivity() != null);
        Intent page = shadowOf(f).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The reset page opens as an external ACTION_VIEW intent.
        assertEquals("https://point.salon.example/password", page.getDataString());
    }

    @Test
    public void detailCountsUpTheBalanceAndShowsTheExpiry() {
        FunctionActivity f = openPointCard("point-detail", 100000001);
        waitShown(f, PointDetailFragment.class);
        // The balance counts up, so the test waits for the use text showing the final 350 before
        // reading nowPoint.
        StandIn.waitFor(() -> StandIn.texts(f.findViewById(R.id.pointUseText)).contains("350 ポイントご利用いただけます"));
        assertEquals("350", StandIn.texts(f.findViewById(R.id.nowPoint)).get(0).trim());
        // latest purchase 2024/05/12 + 365 days
        assertEquals("有効期限： 2025/05/12", StandIn.texts(f.findViewById(R.id.pointPeriod)).get(0));

        f.findViewById(R.id.what).performClick();
        waitShown(f, PointAboutFragment.class);
        // The first back goes from About to Detail without finishing. The second finishes the
        // activity.
        pressBackKey(f);
        waitShown(f, PointDetailFragment.class);
        assertFalse(f.isFinishing());
        pressBackKey(f);
        assertTrue(f.isFinishing());
    }

    @Test
    public void historyListsTheRowsNewestFirst() {
        FunctionActivity f = openPointCard("point-history", 100000001);
        waitShown(f, PointDetailFragment.class);
        f.findViewById(R.id.btn_history).performClick();
        waitShown(f, PointHistoryFragment.class);
        List<String> texts = StandIn.texts(f.findViewById(R.id.pointHistoryList));
        // Each row gives a date, a two-line text and signed points, newest first: 24/05/12, then
        // 24/03/01, then 24/01/10.
        assertEquals(Arrays.asList("24/05/12", "店舗\nカット・カラー", "150pt", "24/03/01", "オンラインショップ\nポイント利用", "-100pt",
                "24/01/10", "店舗\nカット", "300pt"), texts);
    }

    @Test
    public void noHistoryShowsTheDialog() {
        // Card 100000003 is used because it has no history rows.
        FunctionActivity f = openPointCard("point-nohistory", 100000003);
        waitShown(f, PointDetailFragment.class);
        f.findViewById(R.id.btn_history).performClick();
        StandIn.waitFor(() -> StandIn.dialogTexts().contains("ポイント履歴はまだありません。"));
        // No history page is pushed, and the detail stays shown under the dialog.
        assertTrue(shown(f) instanceof PointDetailFragment);
    }

    static FunctionActivity openLoginInfoChange(String deviceId) {
        FunctionActivity f = openPointCard(deviceId, 100000002);
        waitShown(f, PointDetailFragment.class);
        // The detail's menu action leads to the login-info change page for card 100000002.
        f.menu.performIdentifierAction(R.id.menuAction, 0);
        waitShown(f, MypageLoginInfoChangeFragment.class);
        return f;
    }

    @Test
    public void loginInfoChangeStoresTheNewLogin() throws Exception {
        FunctionActivity f = openLoginInfoChange("point-change");
        type(f, "hanako02", "newpass99");
        f.findViewById(R.id.changeBtn).performClick();
        StandIn.waitFor(() -> StandIn.dialogTexts().contains("ログイン情報を変更しました。"));
        // The server card keeps the login id under emailAd.
        JSONObject card = StandIn.server.pointCard(100000002);
        assertEquals("hanako02", card.getString("emailAd"));
        assertEquals("newpass99", card.getString("password"));
    }

    @Test
    public void logoutReturnsToTheLoginForm() {
        FunctionActivity f = openLoginInfoChange("point-logout");
        f.findViewById(R.id.logoutBtn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        waitShown(f, PointFragment.class);
        // The default is 0 here, so reading -1 shows that logout wrote -1 instead of removing the
        // key.
        assertEquals(-1L, prefs().getLong("cardNb", 0));
        // Logout returns to the login form and keeps the activity open, unlike back from the
        // detail.
        assertFalse(f.isFinishing());
    }

    @Test
    public void loginInfoChangeRefusalsShowTheErrors() throws Exception {
        FunctionActivity f = openLoginInfoChange("point-change-bad");
        // The empty id and the 5-character password each add one line to the error text.
        type(f, "", "short");
        f.findViewById(R.id.changeBtn).performClick();
        StandIn.waitFor(() -> f.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals("ログインIDを入力してください\nパスワードは8文字以上で入力してください\n",
                StandIn.texts(f.findViewById(R.id.errorMessage)).get(0));

        // a login ID another card uses
        type(f, "taro01", "longenough1");
        f.findViewById(R.id.changeBtn).performClick();
        StandIn.waitFor(() -> StandIn.texts(f.findViewById(R.id.errorMessage)).get(0).startsWith("このログインID"));
        // The refused change leaves card 100000002's login id as it was.
        assertNotEquals("taro01", StandIn.server.pointCard(100000002).getString("emailAd"));
    }
}
