/*
 * Tests the stamp card that the home tab's function_3 button opens, against StandIn.server. slot
 * maps slot numbers 1 to 10 onto rows of five, and stamped counts the slots that show 済. With no
 * beacon in reach, tapping a slot falls back to the code dialog; enterText types the code, and the
 * tests check the dialog texts, the card's slots and the device's stamps array on the server. The
 * last test swaps the default uncaught exception handler to catch crashes from work that outlives
 * the card.
 */
package jp.co.melsalor.salonapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import jp.co.melsalor.salonapps.activity.FunctionActivity;
import jp.co.melsalor.salonapps.activity.MainActivity;
import jp.co.melsalor.salonapps.application.MisepuriApplication;
import salonserver.SalonServer;

@RunWith(RobolectricTestRunner.class)
public class StampTest {

    /** Opens the stamp card from the home tab's button and waits for it. */
    private static FunctionActivity stampCard(String device) {
        // Must run before launchMain so that Splash reaches the running server with this device's
        // id.
        StandIn.start(device);
        MainActivity main = StandIn.launchMain();
        main.findViewById(R.id.function_3).performClick();
        FunctionActivity card = StandIn.open(main, FunctionActivity.class);
        StandIn.waitFor(() -> !card.isShowningDialog());
        return card;
    }

    private static TextView slot(FunctionActivity card, int n) {
        LinearLayout rows = card.findViewById(R.id.stampContents);
        // Slot n sits in row (n-1)/5, column (n-1)%5: slot 7 is row 1, column 1; slot 10 is row 1,
        // column 4.
        return (TextView) ((LinearLayout) rows.getChildAt((n - 1) / 5)).getChildAt((n - 1) % 5);
    }

    /** Taps slot n and enters the code; returns what the code dialog said. */
    private static List<String> stamp(FunctionActivity card, int n, String code) {
        slot(card, n).performClick();
        return StandIn.enterText(code);
    }

    private static int stamped(FunctionActivity card) {
        int n = 0;
        // Counts only slots 1 to 10, the size of the card used here.
        for (int i = 1; i <= 10; i++) {
            n += slot(card, i).getText().toString().equals("済") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void theShopsCodeAddsTheStampsUpToTheTappedSlot() throws Exception {
        SalonServer server = StandIn.start("stamp-add");
        // stampCard calls start again with the same id; start reuses the running server, so server
        // still refers to it.
        FunctionActivity card = stampCard("stamp-add");
        assertTrue(StandIn.texts(card.findViewById(R.id.stampEnable)).contains("ご来店1回につきスタンプ1個。10個でヘッドスパ無料クーポンをプレゼント。"));
        // An unstamped slot shows its own number.
        assertEquals("10", slot(card, 10).getText().toString());
        assertEquals(0, stamped(card));
        // the card scans for the shop's beacon; none is in reach, so a tap falls back to the code
        assertTrue(((MisepuriApplication) card.getApplication()).isBeaconSurviceConnected);

        List<String> asked = stamp(card, 3, "5555");
        // Tapping slot 3 with a valid code adds stamps up to that slot: three stamps on the card
        // and three on the server.
        assertTrue(asked.contains(card.getString(R.string.stamp_dialog_content_stamp_no_limit, 3)));
        StandIn.waitFor(() -> stamped(card) == 3);
        assertEquals(3, server.device("stamp-add").getJSONArray("stamps").length());
        // The expiry row appears once the card has stamps.
        assertEquals(View.VISIBLE, card.findViewById(R.id.limitBase).getVisibility());
        assertTrue(((TextView) card.findViewById(R.id.stampLimit)).getText().toString().startsWith("現在の有効期限:"));
    }

    @Test
    public void aWrongCodeOrASecondStampingTheSameDayIsRefused() throws Exception {
        SalonServer server = StandIn.start("stamp-refused");
        FunctionActivity card = stampCard("stamp-refused");
        stamp(card, 1, "1234");
        StandIn.waitFor(() -> StandIn.dialogTexts().contains(card.getString(R.string.stamp_input_wrong_code)));
        // A wrong code stores nothing.
        assertEquals(0, server.device("stamp-refused").getJSONArray("stamps").length());

        // stamped earlier today, at the counter
        StandIn.post("coupon/setStamp", "stamp-refused", "coupon_id", "100", "amount", "1", "coupon_code", "5555");
        // Dismisses the error dialog before the next tap.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        stamp(card, 2, "5555");
        StandIn.waitFor(() -> StandIn.dialogTexts().contains(card.getString(R.string.stamp_input_wrong_day)));
        // The second stamping on the same day is refused, so the count stays at the one posted
        // directly.
        assertEquals(1, server.device("stamp-refused").getJSONArray("stamps").length());
    }

    @Test
    public void aFullCardGivesACouponShownOnTheCouponTab() {
        FunctionActivity card = stampCard("stamp-full");
        stamp(card, 10, "5555");
        // Filling slot 10 completes the card, and the dialog names one coupon earned.
        StandIn.waitFor(() -> StandIn.dialogTexts().contains(card.getString(R.string.get_coupon, 1)));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        MainActivity main = StandIn.open(card, MainActivity.class);
        View tab = StandIn.tab(main, 1);
        StandIn.waitFor(() -> tab.findViewById(R.id.couponBase).getVisibility() == View.VISIBLE);
        ViewPager pager = tab.findViewById(R.id.couponViewPager);
        // The coupon tab then holds four pages, and the last one shows the stamp reward.
        assertEquals(4, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        assertTrue(StandIn.texts(pager).contains("スタンプ特典"));
    }

    @Test
    public void aCardWithoutExpiryLoadsWithoutALimit() throws Exception {
        StandIn.start("stamp-no-expiry");
        JSONObject data = StandIn.data();
        data.getJSONObject("stamp_card").put("is_due_date", 0);
        // startOn serves the changed data (is_due_date 0) and repoints salonapps.server away from
        // the server that start launched.
        SalonServer noExpiry = StandIn.startOn(data);
        try {
            MainActivity main = StandIn.launchMain();
            main.findViewById(R.id.function_3).performClick();
            FunctionActivity card = StandIn.open(main, FunctionActivity.class);
            // the answer's limit_date is null
            StandIn.waitFor(() -> !card.isShowningDialog());
            assertEquals(View.VISIBLE, card.findViewById(R.id.stampEnable).getVisibility());
            assertEquals(View.GONE, card.findViewById(R.id.limitBase).getVisibility());
        } finally {
            // Stopped because startOn leaves ownership with the caller; the next start repoints
            // the property.
            noExpiry.stop();
        }
    }

    @Test
    public void leavingTheCardWhileItWaitsForTheBeaconIsNoCrash() throws Exception {
        StandIn.start("stamp-leave");
        MainActivity main = StandIn.launchMain();
        main.findViewById(R.id.function_3).performClick();
        // Built through a controller so the test can drive the card's pause, stop and destroy
        // itself.
        ActivityController<FunctionActivity> controller = Robolectric.buildActivity(FunctionActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        FunctionActivity card = controller.get();
        StandIn.waitFor(() -> !card.isShowningDialog());
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Records crashes from any thread, including a beacon timeout that fires after the card is
        // gone; the old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // a tap waits up to 5 seconds for the shop's beacon; the user goes back before that
            slot(card, 1).performClick();
            PointTest.pressBackKey(card);
            controller.pause().stop().destroy();
            // Sleeps past the 5-second beacon wait; waitFor(() -> true) then idles the main looper
            // so callbacks posted meanwhile run.
            Thread.sleep(5500);
            StandIn.waitFor(() -> true);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Compares with an empty list so a failure prints the crashes it caught.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }
}
